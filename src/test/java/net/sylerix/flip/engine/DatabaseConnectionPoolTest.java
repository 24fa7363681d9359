package net.sylerix.flip.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connection pool, and the SQL Server stand-in (H2 behind the engine's JSQLConnect URL) on the
 * statements DatabaseManager and StorageManager send.
 */
public class DatabaseConnectionPoolTest
{
	private static final String URL = "jdbc:JSQLConnect://127.0.0.1:1433/database=mem:pooltest&user=sa&password=";

	@BeforeClass
	public static void createSchema() throws Exception
	{
		Class.forName("com.jnetdirect.jsql.JSQLDriver");
		InputStream in = DatabaseConnectionPool.class.getResourceAsStream("schema.sql");
		String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
		in.close();
		Connection connection = new DatabaseConnectionPool(0).getConnection(URL, false);
		Statement statement = connection.createStatement();
		for (String sql : schema.split(";"))
		{
			if (sql.trim().length() > 0)
			{
				statement.execute(sql);
			}
		}
		statement.execute("CREATE TABLE dbSemaphore (ID int IDENTITY, name VARCHAR(64) , expires DATETIME)");
		connection.close();
	}

	@Test
	public void poolReusesUpToItsSizeAndClosesTheRest() throws SQLException
	{
		DatabaseConnectionPool unpooled = new DatabaseConnectionPool(0);
		Connection connection = unpooled.getConnection(URL, false);
		unpooled.freeConnection(connection);
		assertTrue(connection.isClosed());
		unpooled.freeConnection(null);

		DatabaseConnectionPool pool = new DatabaseConnectionPool(1);
		Connection first = pool.getConnection(URL, false);
		Connection second = pool.getConnection(URL, false);
		pool.freeConnection(first);
		pool.freeConnection(second);
		assertFalse(first.isClosed());
		assertTrue(second.isClosed());
		Connection transactional = pool.getConnection(URL, true);
		assertNotSame(first, transactional);
		transactional.close();
		assertSame(first, pool.getConnection(URL, false));
	}

	@Test
	public void standInTakesTheEnginesSqlServerStatements() throws SQLException
	{
		Connection connection = new DatabaseConnectionPool(0).getConnection(URL, false);
		Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		statement.execute("USE master");

		// newUser, then putUser's key-less updatable select
		ResultSet rs = statement.executeQuery("SELECT username, password, xml FROM Users");
		rs.moveToInsertRow();
		rs.updateString("username", "bob");
		rs.updateString("password", "x");
		rs.updateString("xml", "<user/>");
		rs.insertRow();
		rs = statement.executeQuery("SELECT xml FROM Users WHERE username = 'bob'");
		assertTrue(rs.next());
		rs.updateString("xml", "<user version=\"6.1\"/>");
		rs.updateRow();
		rs = statement.executeQuery("SELECT xml FROM Users");
		assertTrue(rs.next());
		assertEquals("<user version=\"6.1\"/>", rs.getString(1));

		// a job's row, dated by the database, expired through a MM/dd/yyyy literal
		statement.execute("INSERT INTO Messages (uuid, host, username, xml) VALUES ('m1', 'vm', 'bob', '<message/>')");
		rs = statement.executeQuery("SELECT uuid, username, xml FROM Messages WHERE host = 'vm' AND created < '12/31/2999 00:00:00' AND username='bob'");
		assertTrue(rs.next());
		rs.deleteRow();

		// StorageManager: date strings as parameters and an alias in single quotes
		statement.execute("INSERT INTO Files (uuid, host, path, [references]) VALUES ('f1', 'vm', '/media/a', 0)");
		PreparedStatement prepared = connection.prepareStatement("SELECT COUNT(*) as 'Not Expired Yet' FROM Files WHERE host = ? AND path = ? AND created > ?");
		prepared.setString(1, "vm");
		prepared.setString(2, "/media/a");
		prepared.setString(3, "01/31/2000 10:00:00");
		rs = prepared.executeQuery();
		assertTrue(rs.next());
		assertEquals(1, rs.getInt("Not Expired Yet"));
		prepared = connection.prepareStatement("SELECT path FROM Files WHERE [references]=0 AND host = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		prepared.setString(1, "vm");
		rs = prepared.executeQuery();
		assertTrue(rs.next());
		rs.deleteRow();

		// giveDBSemaphore: DML through executeQuery runs, then reports no result set
		statement.execute("INSERT INTO dbSemaphore (name, expires) VALUES ('lock', '2030-01-01 00:00:00')");
		try
		{
			statement.executeQuery("DELETE FROM dbSemaphore where name = 'lock'");
			fail("DML gave a result set");
		}
		catch (SQLException expected)
		{
		}
		rs = statement.executeQuery("SELECT COUNT(*) FROM dbSemaphore");
		assertTrue(rs.next());
		assertEquals(0, rs.getInt(1));
		connection.close();
	}
}
