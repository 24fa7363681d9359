package net.sylerix.flip.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out JDBC connections for a database URL and keeps up to {@code size} freed connections
 * open for reuse. A pool of size 0 opens a connection for every request and closes it when it is
 * freed. Transactional connections are always new and never pooled; their callers close them.
 */
class DatabaseConnectionPool
{
	private static Logger DATABASE = Logger.getLogger("net.sylerix.flip.engine.Database");

	private final int size;

	// freed connections kept open, and the URL of every poolable connection handed out or kept
	private final Vector idle = new Vector();
	private final Hashtable urls = new Hashtable();

	DatabaseConnectionPool(int size)
	{
		this.size = size;
	}

	/**
	 * A non-transactional request reuses an idle connection for the same URL; otherwise a new one
	 * is opened.
	 */
	synchronized Connection getConnection(String url, boolean transactional) throws SQLException
	{
		if (!transactional)
		{
			// Walking backwards reuses the most recently freed connection and keeps indexes valid
			// while removing.
			for (int i = idle.size() - 1; i >= 0; i--)
			{
				Connection connection = (Connection) idle.elementAt(i);
				if (url.equals(urls.get(connection)))
				{
					idle.removeElementAt(i);
					if (!connection.isClosed())
					{
						return connection;
					}
					// A connection that closed while idle is forgotten, and the search goes on.
					urls.remove(connection);
				}
			}
		}

		Connection connection = DriverManager.getConnection(url);
		// Only connections recorded here can go back to the idle list; the rest are closed when
		// freed.
		if (size > 0 && !transactional)
		{
			urls.put(connection, url);
		}
		return connection;
	}

	synchronized void freeConnection(Connection connection)
	{
		// callers free in finally blocks, also when getConnection failed
		if (connection == null || idle.contains(connection))
		{
			return;
		}
		try
		{
			// Kept only when recorded as poolable, there is room and it is still open; anything
			// else is closed.
			if (urls.containsKey(connection) && idle.size() < size && !connection.isClosed())
			{
				// A connection left inside a transaction is rolled back, so the next user does not
				// inherit its uncommitted work.
				if (!connection.getAutoCommit())
				{
					connection.rollback();
					connection.setAutoCommit(true);
				}
				idle.addElement(connection);
				return;
			}
			urls.remove(connection);
			connection.close();
		}
		catch (SQLException e)
		{
			urls.remove(connection);
			DATABASE.log(Level.FINE, "Error closing connection.", e);
		}
	}
}
