package net.sylerix.flip.engine.plugin.monitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.DatabaseManager;
import net.sylerix.flip.engine.Service;
import net.sylerix.flip.engine.plugin.Monitor;
import net.sylerix.flip.engine.plugin.PluginContext;
import net.sylerix.flip.engine.plugin.PluginException;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Private;

/**
 * Picks up the jobs put in the database for submission (the console's submit): each row of the
 * Submit table whose host is empty or this engine's names a message already stored in the
 * Messages table. The row is removed and the message submitted like any monitor's job. One thread
 * serves the whole engine; the jobs carry their own accounts and factories, so no account or
 * factory is configured for this monitor.
 */
public class Database extends Thread implements Monitor
{
	private net.sylerix.mdml.Monitor monitor = null;
	private PluginContext context = null;
	private int period;						// Monitor scan cycle
	/**
	 * Set by destroy; run checks it after each sleep and before each job, so a job already being
	 * submitted still finishes.
	 */
	private boolean shutdown = false;	// Monitor invalid state flag
	/**
	 * The scan period is read from this system preferences node. Init clamps the value and writes
	 * it back, so the stored value always lies within the allowed range.
	 */
	private Preferences preferences = Preferences.systemRoot().node("net/sylerix/flip/engine/plugin/monitor/database");

	public Database() {
		super("Database");
	}

	private void log(String message) {
		context.log(message);
	}

	private void log(String message, Throwable throwable) {
		context.log(message, throwable);
	}

	private void debug(String message) {
		context.debug(message);
	}

	/**
	 * Type "engine", not "account": the client offers only account monitors for adding to a
	 * factory, and this one serves every account from the start.
	 */
	public net.sylerix.mdml.Monitor getMonitor()
	{
		try
		{
			monitor = new net.sylerix.mdml.Monitor();
			// A fixed uuid, so this monitor reports the same identity on every start.
			monitor.setUuid("{ACBB55C9-1AC5-4698-8E50-AA4059162FAD}");
			monitor.setName("Database");
			monitor.setType("engine");
			monitor.setDescription("Monitors the database for messages submitted to it, e.g. by the console's submit command.");
			monitor.setSupportsMediaRecovery(false);

			// Private Parameters.
			Private privateParms = monitor.newPrivate("net.sylerix");
			privateParms.addParameter("version", "Version", context.getVersion());
			return monitor;
		} catch (MdmlException e) {
			// A description that cannot be built comes back as null.
			return null;
		}
	}

	public void init(PluginContext context) throws PluginException {
		if (context == null) {
			throw new PluginException("Null context");
		}

		// Store the context
		this.context = context;

		// Configure the monitor, clamped to between 1 second and 24 hours
		period = preferences.getInt("cycle", 5); // 5-second preference
		// A stored 0 becomes 1 and 100000 becomes 86400 (24 hours), which is then written back.
		if (period < 1) {
			period = 1;
		} else if (period > (24 * 60 * 60)) {
			period = (24 * 60 * 60);
		}
		preferences.putInt("cycle", period);

		// Start the monitor thread
		start();
	}

	/**
	 * Every account's factories are offered here, none of them carrying this monitor: there is
	 * nothing to keep per account.
	 */
	public void addAccount(Account account, net.sylerix.mdml.Monitor monitor) throws PluginException {
	}

	public Account[] getAccounts() throws PluginException {
		return new Account[0];
	}

	public net.sylerix.mdml.Monitor getMonitor(Account account) throws PluginException {
		return null;
	}

	public void destroy() {
		shutdown = true;
		interrupt();
		try {
			// Waits at most 60 seconds. After that it returns even if a job is still being
			// submitted.
			join(60000); // 60-second timeout
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		log("Database monitor started.");

		while (true)
		{
			// Wait for the expiration of the period or an interrupt
			try
			{
				// At most 86400 * 1000 = 86,400,000 ms, which fits in an int. Any interrupt ends
				// the wait early; without shutdown set, that only brings the next scan forward.
				sleep(period * 1000);
			} catch (InterruptedException e) { }

			// Check for shutdown
			if (shutdown) {
				log("Database monitor stopping...");
				break;
			}

			// A failed read gives an empty array, so the rows are retried next cycle.
			String[] uuids = getSubmitted(Service.getHost().getName());
			for (int i = 0; i < uuids.length && !shutdown; i++) {
				// The row is removed first: with several engines on one database, only the one
				// whose delete took the row submits the job.
				if (!removeSubmitted(uuids[i])) {
					// Another engine took the row, or the delete failed; either way this engine
					// does not submit it.
					continue;
				}
				Message message = DatabaseManager.getMessage(uuids[i]);
				// The row is already gone, so a missing message is logged once and never retried.
				if (message == null) {
					log("Submitted message not in the database: " + uuids[i]);
					continue;
				}
				debug("run: submitting message " + uuids[i]);
				context.submitMessage(message);
			}
		}
	}

	/**
	 * The uuids of the Submit rows for any host or for the named one, oldest first.
	 */
	private String[] getSubmitted(String host)
	{
		Vector<String> list = new Vector<String>();
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = DatabaseManager.getConnection();
			// A NULL host is any engine's job; rows come oldest first.
			statement = connection.prepareStatement("SELECT uuid FROM Submit WHERE host IS NULL OR host = ? ORDER BY created");
			statement.setString(1, host);
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				list.addElement(result.getString("uuid"));
			}
			result.close();
		} catch (SQLException e) {
			log("Error reading the Submit table", e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				context.debug("Error closing statement.", e);
			}
			DatabaseManager.freeConnection(connection);
		}
		String[] result = new String[list.size()];
		list.copyInto(result);
		return result;
	}

	/**
	 * Removes the Submit row of the message; false when it was not there (any more).
	 */
	private boolean removeSubmitted(String uuid)
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = DatabaseManager.getConnection();
			statement = connection.prepareStatement("DELETE FROM Submit WHERE uuid = ?");
			statement.setString(1, uuid);
			// Only a delete of exactly one row claims the job. With 0 rows, another engine already
			// took it.
			return statement.executeUpdate() == 1;
		} catch (SQLException e) {
			log("Error removing from the Submit table: " + uuid, e);
			return false;
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				context.debug("Error closing statement.", e);
			}
			DatabaseManager.freeConnection(connection);
		}
	}
}
