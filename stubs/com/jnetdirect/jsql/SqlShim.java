/*
 * Part of the stand-in for the JSQLConnect SQL Server JDBC driver: the thinnest layer over an H2
 * connection for the SQL Server statements H2 (MODE=MSSQLServer) refuses. It makes "USE db" a
 * no-op, adds the primary key to the columns of an updatable SELECT (H2 only updates rows whose
 * key is selected), turns MM/dd/yyyy HH:mm:ss date strings into ISO ones, reads a column alias
 * in single quotes as a quoted name, and runs DML handed to executeQuery before failing the
 * way SQL Server does ("no result set").
 */
package com.jnetdirect.jsql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SqlShim implements InvocationHandler
{
	private static final Pattern USE = Pattern.compile("(?is)\\s*USE\\s+\\S+\\s*");
	private static final Pattern DML = Pattern.compile("(?is)\\s*(UPDATE|DELETE|INSERT)\\s.*");
	private static final Pattern SELECT = Pattern.compile("(?is)^\\s*SELECT\\s+(.+?)\\s+FROM\\s+([\\w\\[\\]\"]+)");
	private static final Pattern DATE_LITERAL = Pattern.compile("'(\\d{2})/(\\d{2})/(\\d{4}) (\\d{2}:\\d{2}:\\d{2})'");
	private static final Pattern DATE = Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4}) (\\d{2}:\\d{2}:\\d{2})");
	private static final Pattern ALIAS = Pattern.compile("(?i)\\bAS\\s+'([^']*)'");

	// primary key columns by lower-case table name
	private static final Hashtable keys = new Hashtable();

	private final Object target;
	private final Connection connection;
	private final boolean updatable;

	private SqlShim(Object target, Connection connection, boolean updatable)
	{
		this.target = target;
		this.connection = connection;
		this.updatable = updatable;
	}

	static Connection wrap(Connection connection)
	{
		return (Connection) proxy(Connection.class, new SqlShim(connection, connection, false));
	}

	private static Object proxy(Class type, InvocationHandler handler)
	{
		return Proxy.newProxyInstance(SqlShim.class.getClassLoader(), new Class[] { type }, handler);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		int count = args == null ? 0 : args.length;

		if (name.equals("equals") && count == 1)
		{
			return Boolean.valueOf(proxy == args[0]);
		}
		if (name.equals("hashCode") && count == 0)
		{
			return Integer.valueOf(System.identityHashCode(proxy));
		}

		if (target instanceof Connection)
		{
			if (name.equals("createStatement"))
			{
				boolean concur = count >= 2 && ((Integer) args[1]).intValue() == ResultSet.CONCUR_UPDATABLE;
				return proxy(Statement.class, new SqlShim(call(method, args), connection, concur));
			}
			if (name.equals("prepareStatement"))
			{
				boolean concur = count >= 3 && ((Integer) args[2]).intValue() == ResultSet.CONCUR_UPDATABLE;
				args[0] = rewrite((String) args[0], concur);
				return proxy(PreparedStatement.class, new SqlShim(call(method, args), connection, concur));
			}
			return call(method, args);
		}

		if (target instanceof PreparedStatement)
		{
			if (name.equals("setString") && args[1] != null)
			{
				args[1] = DATE.matcher((String) args[1]).matches() ? iso((String) args[1]) : args[1];
			}
			return call(method, args);
		}

		// a Statement
		if (count > 0 && args[0] instanceof String
			&& (name.equals("execute") || name.equals("executeQuery") || name.equals("executeUpdate") || name.equals("addBatch")))
		{
			String sql = (String) args[0];
			if (USE.matcher(sql).matches())
			{
				// On SQL Server, USE switches the connection's current database; here the
				// statement is not run at all, and execute gives false, executeUpdate 0, and
				// executeQuery or addBatch null, so every later statement still goes to the one H2
				// database that the URL named.
				return name.equals("execute") ? (Object) Boolean.FALSE : name.equals("executeUpdate") ? (Object) Integer.valueOf(0) : null;
			}
			args[0] = rewrite(sql, updatable);
			if (name.equals("executeQuery") && DML.matcher(sql).matches())
			{
				((Statement) target).executeUpdate((String) args[0]);
				throw new SQLException("The executeQuery method must return a result set.");
			}
		}
		return call(method, args);
	}

	private Object call(Method method, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	private String rewrite(String sql, boolean concur) throws SQLException
	{
		Matcher m = DATE_LITERAL.matcher(sql);
		StringBuffer buffer = new StringBuffer();
		while (m.find())
		{
			m.appendReplacement(buffer, "'$3-$1-$2 $4'");
		}
		m.appendTail(buffer);
		sql = ALIAS.matcher(buffer.toString()).replaceAll("AS \"$1\"");

		if (!concur)
		{
			return sql;
		}

		// an updatable SELECT of plain columns gets the table's key columns appended
		m = SELECT.matcher(sql);
		if (!m.find() || m.group(1).indexOf('*') >= 0 || m.group(1).indexOf('(') >= 0)
		{
			return sql;
		}
		Set selected = new HashSet();
		String[] columns = m.group(1).split(",");
		for (int i = 0; i < columns.length; i++)
		{
			selected.add(unquote(columns[i]));
		}
		String[] key = getKey(unquote(m.group(2)));
		StringBuffer extra = new StringBuffer();
		for (int i = 0; i < key.length; i++)
		{
			if (!selected.contains(key[i]))
			{
				extra.append(", ").append(key[i]);
			}
		}
		return sql.substring(0, m.end(1)) + extra + sql.substring(m.end(1));
	}

	private String[] getKey(String table) throws SQLException
	{
		String[] key = (String[]) keys.get(table);
		if (key != null)
		{
			return key;
		}
		Set columns = new HashSet();
		ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, table);
		try
		{
			while (rs.next())
			{
				columns.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
		}
		finally
		{
			rs.close();
		}
		key = (String[]) columns.toArray(new String[columns.size()]);
		if (key.length > 0)
		{
			keys.put(table, key);
		}
		return key;
	}

	private static String unquote(String name)
	{
		return name.trim().replaceAll("[\\[\\]\"]", "").toLowerCase();
	}

	private static String iso(String date)
	{
		return DATE.matcher(date).replaceAll("$3-$1-$2 $4");
	}
}
