/*
 * Checks the pool's reuse rule on an in-memory database URL. A size 0 pool closes every freed
 * connection and accepts a null. A size 1 pool keeps the first freed connection, closes the
 * second, and hands the kept one out again for a non-transactional request.
 */
package net.sylerix.flip.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connection pool, on the engine's JSQLConnect URL.
 */
public class DatabaseConnectionPoolTest
{
	private static final String URL = "jdbc:JSQLConnect://127.0.0.1:1433/database=mem:pooltest&user=sa&password=";

	@BeforeClass
	public static void loadDriver() throws Exception
	{
		// Loading the class lets the driver register itself for the URL.
		Class.forName("com.jnetdirect.jsql.JSQLDriver");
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
		// The transactional request must not get the kept connection. It is closed directly, so
		// the pool still holds first for the last check.
		Connection transactional = pool.getConnection(URL, true);
		assertNotSame(first, transactional);
		transactional.close();
		assertSame(first, pool.getConnection(URL, false));
	}
}
