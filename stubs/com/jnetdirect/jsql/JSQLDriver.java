/*
 * Stand-in for the JSQLConnect SQL Server JDBC driver (com.jnetdirect.jsql.JSQLDriver), which
 * cannot be had here. It takes the engine's own "jdbc:JSQLConnect://server:port/database=..."
 * URL and hands it on to an H2 database in MS SQL Server mode: the database value names the
 * H2 database, "mem:name" for an in-memory one, otherwise a file path (relative to the working
 * directory). Server and port are not used. SqlShim covers the T-SQL that H2 refuses.
 */
package com.jnetdirect.jsql;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class JSQLDriver implements Driver
{
	private static final String PREFIX = "jdbc:JSQLConnect:";

	static
	{
		try
		{
			DriverManager.registerDriver(new JSQLDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}

		// "//server:port/database=flip&user=sa&password=" -- options follow the first '/' after the server
		Properties options = new Properties();
		if (info != null)
		{
			options.putAll(info);
		}
		String rest = url.substring(PREFIX.length());
		int slash = rest.indexOf('/', rest.startsWith("//") ? 2 : 0);
		StringTokenizer tokens = new StringTokenizer(slash < 0 ? "" : rest.substring(slash + 1), "&");
		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			int equals = token.indexOf('=');
			if (equals > 0)
			{
				options.setProperty(token.substring(0, equals).toLowerCase(), token.substring(equals + 1));
			}
		}

		String database = options.getProperty("database", "flip");
		String name = database.startsWith("mem:") ? database : new File(database).getAbsolutePath();
		String h2 = "jdbc:h2:" + name + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

		return SqlShim.wrap(DriverManager.getConnection(h2, options.getProperty("user", "sa"), options.getProperty("password", "")));
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
