/*
 * Persists user accounts, messages, hosts, file references, settings and lease-style locks in a
 * SQL Server database through a shared connection pool. It also keeps an in-memory cache of live
 * messages together with their element maps. init must run first: it loads the JDBC drivers,
 * creates the pool that every other method borrows from, waits for the server, and then applies
 * each table or column change in turn, logging any step that fails. Most methods borrow a
 * connection, build an SQL string whose quoted values pass through escape, work through an
 * updatable result set, and close the statement and free the connection in finally. Writes and
 * removals of messages notify the registered listeners, and also notify the monitor's host over
 * RMI when that is another engine. As a daemon thread, run periodically deletes this host's
 * messages that are older than a per-user or global age, and clears their RemoteMessages rows.
 */
package net.sylerix.flip.engine;

import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import net.sylerix.flip.engine.rmi.Remote;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Array;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Container;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Envelope;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.MdmlUtil;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Notify;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Product;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Status;
import net.sylerix.mdml.Targets;
import net.sylerix.mdml.UpgradeProgress;
import net.sylerix.mdml.User;
import net.sylerix.mdml.Uuid;
import net.sylerix.util.Dictionary;
import net.sylerix.util.Settings;
import net.sylerix.util.Traceable;

/**
 * The thread body is only the expiry loop in run; all data access goes through static methods and
 * static state, so any thread can use them whether or not this thread has started.
 */
public class DatabaseManager extends Thread implements Traceable
{

	/**
	 * Shared by every method; trace changes its level at run time, which controls how much of the
	 * FINE detail below is written.
	 */
	private static Logger DATABASE = Logger.getLogger("net.sylerix.flip.engine.Database");
	/**
	 * Built on the first getConnection from the preference values and then reused by every later
	 * call. It is reset to null whenever the pool fails to connect, so the next call rebuilds it
	 * from the preferences as they are at that moment.
	 */
	private static String url = null;

	// singleton database manager instance.
	private static DatabaseManager manager;

	// internal cache of all cached messages.
	private static Dictionary cache = new Dictionary();

	// list of listeners.
	private static Vector listeners = new Vector();

	/**
	 * Connection opened by getHostsWithLocks and held, with its exclusive lock on the Hosts table,
	 * until closeHostsLock commits it, closes it and clears this field. removeHost reuses it while
	 * it is set.
	 */
	private static Connection hostsConn = null;

	/**
	 * Created in init; every method below takes connections from it and returns them here, so a
	 * database call made before init reaches a null pool.
	 */
	private static DatabaseConnectionPool dbConnectionPool = null;

	/**
	 * Preference node used for the connection settings, the expiry settings, the per-user expiry
	 * overrides (as child nodes named after the user) and the Parameters created in this class.
	 */
	private final static String prefPath = "/net/sylerix/flip/engine/database";
	private static Preferences preferences = Preferences.systemRoot().node(prefPath);


	/**
	 * Setting that turns on account upgrades in upgradeUser and upgradeAllUsers. If creating it
	 * fails it stays null, and both methods then treat the setting as off.
	 */
	private static Parameter upgradeParam = null;
	/**
	 * Runs once when the class loads, so the setting exists before any account is imported or
	 * upgraded.
	 */
	static
	{
		try
		{
			// The install path comes from the engine's own preference node. The description names
			// the XML/accounts/backup folder under it, which is the folder backupUser writes to
			// when the same preference is set.
			Preferences entwarePrefs = Preferences.systemRoot().node("/net/sylerix/flip/engine");
			String path = entwarePrefs.get("path", "C:\\Program Files\\Sylerix\\FlipFactory") + File.separator + "XML" + File.separator + "accounts" + File.separator + "backup";
			// Replacing forward slashes makes a preference value written with "/" show as a native
			// path on this platform.
			path = path.replace('/', File.separatorChar);

			upgradeParam = new Parameter("Automatic account update", prefPath, "upgrade_user_accounts", "boolean",
					"When enabled, existing and newly imported user accounts created with an older "
							+ "version of FlipFactory will be updated with the latest options/settings. Before the "
							+ "update takes place, a backup of the account will be created under " + path + ".");
		}
		catch (MdmlException e)
		{
			// Only logged, so class loading still succeeds; upgradeParam then stays null.
			DATABASE.log(Level.WARNING, "Couldn't create \"automatic account update\" setting: ", e);
		}
	}

	/****************************************************************************************************************************
	 * getDatabaseManager - Statically get the manager. ****************************************************************************************************************************/
	public static DatabaseManager getDatabaseManager()
	{
		// Lazy creation: the first caller builds the instance, and later callers get the same one.
		// newUser, upgradeUser and upgradeAllUsers read manager directly, so this must have run
		// before any of them.
		if (manager != null)
		{
			return manager;
		}
		manager = new DatabaseManager();
		return manager;
	}

	protected DatabaseManager()
	{
		// The thread name "database" is also the key under which Console stores this object, so
		// the tracer can find it by that name.
		super("database");
		// As a daemon, the endless expiry loop does not keep the JVM alive after the other threads
		// end.
		setDaemon(true);
		Console.put(getName(), this); // for tracing
	}

	/**
	 * Reads the Specification-Version from the package manifest, and falls back to the fixed
	 * string when the class was loaded without one. newUser and upgradeUser stamp this value on
	 * accounts, and upgradeUser compares account versions against it.
	 */
	protected String getVersion()
	{
		Package pack = getClass().getPackage();
		String version = null;
		if (pack != null)
		{
			version = pack.getSpecificationVersion();
		}

		if (version == null)
		{
			version = "6.1";
		}

		return version;
	}

	/****************************************************************************************************************************
	 * static getConnection - Return a JDBC connection object to the opaque message store. NOTE: Caller responsible for freeing
	 * connection. ****************************************************************************************************************************/
	public static Connection getConnection() throws SQLException
	{
		// Shorthand for a non-transactional connection, which nearly every method in this class
		// uses.
		return getConnection(false);
	}

	/****************************************************************************************************************************
	 * static getConnection - Return a JDBC connection object to the opaque message store. NOTE: Caller responsible for freeing
	 * connection. ****************************************************************************************************************************/
	public static Connection getConnection(boolean bTransactional) throws SQLException
	{
		// The URL is assembled only once, and again only after a failed connect has cleared it, so
		// preference changes take effect only after such a failure or a restart.
		if (url == null)
		{
			// System prefences database url and credentials will be
			// stored under "/net/sylerix/flip/engine/database"
			Preferences preferences = Preferences.systemRoot().node(prefPath);
			// Each setting falls back to its default when the preference is missing, for example
			// server localhost, database flip and instance flipinstance.
			String server = preferences.get("server", "localhost");
			String database = preferences.get("database", "flip");
			String user = preferences.get("username", "sa");
			String password = preferences.get("password", "");
			boolean usePort = preferences.getBoolean("useport", false);
			String instance = preferences.get("instance", "flipinstance");
			boolean legacyDriver = preferences.getBoolean("legacy_driver", false);
			boolean bDriveroverride = preferences.getBoolean("driveroverride", false);

			// If migrating scenario when useport is true and 'legacy
			// driver' preference is missing, use the jsqlconnect driver
			if (usePort && (preferences.get("legacy_driver", null) == null))
			{
				// Older configurations that set useport but predate the legacy_driver preference
				// keep using the legacy driver. An explicit legacy_driver=false still selects the
				// newer driver.
				legacyDriver = true;
			}

			// build the connection url
			if (legacyDriver)
			{
				String driver = "jdbc:JSQLConnect";
				int port = getPort(preferences);
				url = driver + "://" + server + ":" + Integer.toString(port) + "/database=" + database + "&user=" + user
						+ "&password=" + password;
				DATABASE.info("Legacy driver " + (legacyDriver ? "enabled" : "disabled") + ", UsePort"
						+ (usePort ? " enabled" : " disabled") + ", Driver=" + driver + ", Instance=" + instance);
			}
			else
			{
				String driver = "jdbc:sqlserver";
				if (usePort)
				{
					int port = getPort(preferences);
					url = driver + "://" + server + "\\" + instance + ":" + port + ";databaseName=" + database + ";user="
							+ user + ";password=" + password;
				}
				else
				{
					url = driver + "://" + server + "\\" + instance + ";databaseName=" + database + ";user=" + user
							+ ";password=" + password;
				}
			}

			// With driveroverride set, the whole URL comes from the "url" preference, so a custom
			// driver loaded in init can be used. When that preference is missing, the no-port form
			// built from the same values is used.
			if (bDriveroverride)
			{
				url = preferences.get("url", "jdbc:sqlserver" + "://" + server + "\\" + instance + ";databaseName="
						+ database + ";user=" + user + ";password=" + password);
			}
			// The regex masks the password value up to the next ; or &, which covers both URL
			// styles before the URL is written to the log.
			DATABASE.info("Connecting with url:" + url.replaceAll("(?i)password=[^;&]*", "password=****"));
		}

		try
		{
			// The pool connects with the cached URL; bTransactional is passed straight through and
			// only getHostsWithLocks sets it.
			return dbConnectionPool.getConnection(url, bTransactional);
		}
		catch (SQLException e)
		{
			// Clearing the cached URL makes the next attempt rebuild it. For example, the retry
			// loop in init then picks up a changed port or changed credentials without a restart.
			url = null;
			throw e;
		}
	}

	/****************************************************************************************************************************
	 * static freeConnection - free JDBC connection to the opaque message store. ****************************************************************************************************************************/
	public static void freeConnection(Connection connection)
	{
		// Every method calls this from finally; this is the only way a borrowed connection goes
		// back to the pool.
		dbConnectionPool.freeConnection(connection);
	}

	// doubles single quotes so the value can be used inside a SQL string literal
	private static String escape(String value)
	{
		// Doubling single quotes keeps a value inside its quoted SQL literal; for example it's
		// becomes it''s. A null value is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	// true if the value is a plain SQL column name
	private static boolean isColumnName(String value)
	{
		// Accepts only a bare identifier. "created" passes, while "created DESC" or anything with
		// spaces or punctuation fails, so ORDER BY receives no extra SQL text.
		return value != null && value.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

	/**
	 * Starts from the stored port (1433 by default). For a local server it replaces that with the
	 * TcpPort value from the Windows registry and saves the new value back. Example: preference
	 * 1433 and registry "1500" give a warning, the preference becomes 1500, and 1500 is returned.
	 */
	public static int getPort(Preferences preferences)
	{
		String server = preferences.get("server", "localhost");
		int port = preferences.getInt("port", 1433);
		try
		{
			// if DB on local machine, get the port from the registry
			if (server.equalsIgnoreCase("localhost") || server.equalsIgnoreCase(InetAddress.getLocalHost().getHostName()))
			{
				RegStringValue value = (RegStringValue) Registry.openSubkey(Registry.HKEY_LOCAL_MACHINE,
						"SOFTWARE\\Microsoft\\Microsoft SQL Server\\FLIPINSTANCE\\MSSQLServer\\SuperSocketNetLib\\Tcp",
						1).getValue("TcpPort");
				// Integer.parseInt throws on a missing or non-numeric registry value; the catch
				// below then keeps the preference port.
				int regPort = Integer.parseInt(value.getData());
				if (regPort != port)
				{
					DATABASE.warning("SQL Server TCP/IP port has changed from: " + Integer.toString(port) + " to: "
							+ Integer.toString(regPort));
					// Saving the port means later calls start from the registry value, and the
					// warning is logged only once per change.
					preferences.putInt("port", regPort);
					port = regPort;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a missing registry key or no registry on this platform, falls
			// back to the stored port instead of stopping the connect.
			DATABASE.log(Level.SEVERE,
					"Error determining local SQL Server TCP/IP port, using: " + Integer.toString(port), e);
		}

		return port;
	}

	/**
	 * Must complete before any other database method runs. A missing required driver, or a server
	 * that never answers within the delay, throws a RuntimeException that stops startup.
	 */
	public void init() throws RuntimeException
	{
		// The "delay" preference (default 60) is both the number of connect attempts and roughly
		// the number of seconds waited, because attempts are one second apart.
		int connectSeconds = preferences.getInt("delay", 60);

		try
		{
			String microsoftSqlDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			// Class.forName registers the driver with DriverManager so the jdbc:sqlserver URLs
			// resolve. This driver and the legacy one below are both required, even when only one
			// is used.
			Class.forName(microsoftSqlDriver);
			DATABASE.info("Loaded Microsoft SQL driver: " + microsoftSqlDriver);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("JDBC Microsoft SQL driver not found", e);
		}

		try
		{
			String oldSqlDriver = "com.jnetdirect.jsql.JSQLDriver";
			Class.forName(oldSqlDriver);
			DATABASE.info("Loaded jnetdirect SQL driver: " + oldSqlDriver);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("JDBC jnetdirect SQL driver not found", e);
		}

		try
		{
			// An optional extra driver class named in the "driver" preference, which pairs with a
			// custom URL chosen through driveroverride. When the class cannot be found, init
			// stops.
			String extraSqlDriver = preferences.get("driver", null);
			if (extraSqlDriver == null)
			{
				DATABASE.info("JDBC extra driver entry not found using defaults");
			}
			else
			{
				Class.forName(extraSqlDriver);
				DATABASE.info("Loaded extra SQL driver: " + extraSqlDriver);
			}
		}
		catch (ClassNotFoundException e)
		{
			String extraSqlDriver = preferences.get("driver", null);
			DATABASE.severe("Tried to load:" + extraSqlDriver + " and failed.");
			throw new RuntimeException("JDBC SQL driver not found", e);
		}

		// new database connection pool using zero-sized pool
		dbConnectionPool = new DatabaseConnectionPool(0);

		// connect to the database, retrying once per second
		Connection connection = null;
		// A single statement is created on the first successful connect and reused for every
		// schema step below, then closed at the end.
		Statement statement = null;
		// Counts the attempts that remain.
		int delay = connectSeconds;
		// Each attempt sleeps first, so even a server that is already up costs one second. With
		// delay 60, the 60th failure brings the counter to 0 and throws, about a minute after init
		// began.
		while (true)
		{
			try
			{
				// wait until the database is ready
				Thread.sleep(1000);
				connection = getConnection();
				statement = connection.createStatement();
				break; // success
			}
			catch (Exception e)
			{
				// Logged only on the first failure, while the counter still equals its start
				// value, so a slow server produces one message and not one per second.
				if (delay == connectSeconds)
				{
					int initialDelay = connectSeconds;
					DATABASE.info("SQL Server not ready, waiting for " + Integer.toString(initialDelay) + " seconds");
				}
				if (--delay <= 0)
				{
					DATABASE.log(Level.SEVERE, "Error connecting to SQL server", e);
					// The last connect error is wrapped, which ends init before the schema work.
					throw new RuntimeException(e);
				}
			}
		}

		Parameter sqlMemorySizeParam = null;
		try
		{
			// Exposed as a setting with a range of 4 to 2048 MB in steps of 4, through the
			// attributes set below.
			sqlMemorySizeParam = new Parameter("SQL Memory Size", prefPath, "memory", "variable",
					"Maximum amount of memory that SQL can use.  Only set higher than default if running SQL on a separate server.");
		}
		catch (MdmlException e)
		{
			DATABASE.log(Level.SEVERE, "Error getting SQL Memory Size: ", e);
		}
		sqlMemorySizeParam.setAttribute("unit", "MB");
		sqlMemorySizeParam.setAttribute("min", "4");
		sqlMemorySizeParam.setAttribute("min-label", "4");
		sqlMemorySizeParam.setAttribute("max", "2048");
		sqlMemorySizeParam.setAttribute("max-label", "2048");
		sqlMemorySizeParam.setAttribute("mod", "4");

		// Read through Settings with 100 MB as the value when none is stored.
		int sqlMemorySize = Settings.getInt(sqlMemorySizeParam, 100);

		// configure SQL to use only the specified amount of max memory
		try
		{
			// sp_configure changes apply to the whole server and are run from master. "show
			// advanced options" must be on before "max server memory" can be set, and RECONFIGURE
			// WITH OVERRIDE applies the value at once. A failure is only logged and startup goes
			// on.
			statement.execute("USE master");
			statement.execute("EXEC sp_configure 'show advanced options', 1 RECONFIGURE");
			String sqlMemorySizeStr = "sp_configure 'max server memory', '" + Integer.toString(sqlMemorySize)
					+ "' RECONFIGURE WITH OVERRIDE";
			statement.execute("EXEC " + sqlMemorySizeStr);
			DATABASE.info("SQL maximum memory pool configured to " + Integer.toString(sqlMemorySize) + " MB");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error configuring SQL memory pool", e);
		}

		// add new columns to the database tables
		String database = preferences.get("database", "flip");

		// Messages table
		try
		{
			// Switches back from master to the message store database named in the preferences;
			// every statement below depends on it. Each of the following try blocks is one schema
			// step. Once a step is in place SQL Server rejects it again, so on later starts these
			// blocks fail and log at FINE.
			statement.execute("USE " + database);
			// Statements grouped in one try run in order and stop at the first failure. A later
			// statement in the group therefore runs only when the earlier ones succeeded, as they
			// did together on the first start.
			statement.execute("ALTER TABLE Messages ADD host VARCHAR(64) NULL");
			statement.execute("ALTER TABLE Messages ADD username VARCHAR(64) NULL");
			statement.execute("ALTER TABLE Messages ADD action VARCHAR(64) NULL");
			// The default constraint on expires must be dropped before the column can be, because
			// SQL Server will not drop a column that still has a default bound to it.
			statement.execute("ALTER TABLE Messages DROP CONSTRAINT DF_Messages_expires");
			statement.execute("ALTER TABLE Messages DROP COLUMN expires");
			DATABASE.info("Updated 'messages' table design");
		}
		catch (Exception e)
		{
			// FINE and not SEVERE, because this failure is expected on every start after the
			// first.
			DATABASE.log(Level.FINE, "Error updating 'messages' table design", e);
		}

		// Messages table
		try
		{
			statement.execute("ALTER TABLE Messages ADD subject VARCHAR(64) NULL");
			DATABASE.info("Updated 'messages' table design");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error updating 'messages' table design", e);
		}

		// Messages table
		try
		{
			statement.execute("ALTER TABLE Messages ADD stripped NTEXT NULL");
			DATABASE.info("Updated 'messages' table design");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error updating 'messages' table design", e);
		}

		// Messages table
		try
		{
			// Widens subject from the 64 characters it was added with, so
			// getStoreMessagesSearchArray and the subject lookups see full subjects.
			statement.execute("ALTER TABLE Messages ALTER COLUMN subject VARCHAR(256) NULL");
			DATABASE.info("Updated 'messages' table design: increase subject field width to 256");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE,
					"Error updating 'messages' table design: failed trying to increase subject field width to 256",
					e);
		}

		// Files table
		try
		{
			// Same order as for Messages: constraint first, then the column, and only then the new
			// size column.
			statement.execute("ALTER TABLE Files DROP CONSTRAINT DF_Files_expires");
			statement.execute("ALTER TABLE Files DROP COLUMN expires");
			statement.execute("ALTER TABLE Files ADD size FLOAT(53) NULL");
			DATABASE.info("Updated 'files' table design");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error updating 'files' table design", e);
		}

		// add the hosts table
		try
		{
			// One row per host name holding its serialized XML; putHost writes it, getHost and
			// getHosts read it, and getHostsWithLocks locks the whole table.
			statement.execute("CREATE TABLE Hosts (host VARCHAR(64) PRIMARY KEY, xml NTEXT NOT NULL)");
			DATABASE.info("Updated 'hosts' table design");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error updating 'hosts' table design", e);
		}

		// add column for time stamp
		// Submit table
		try
		{
			// created defaults to the server time on insert, so Submit rows get a time stamp
			// without the insert in putSubmitMessage naming the column.
			statement.execute("ALTER TABLE Submit ADD created DATETIME NOT NULL DEFAULT (getdate())");
			DATABASE.info("Updated 'submit' table design");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error updating 'submit' table design", e);
		}

		// remove foreign key constraint from Submit table
		try
		{
			// With the foreign key gone, a Submit row no longer needs a matching Users row.
			statement.execute("ALTER TABLE Submit DROP CONSTRAINT FK_Submit_Users");
			DATABASE.info("Updated 'submit' table design");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error updating 'submit' table design", e);
		}

		// allow null "username" in Submit table
		try
		{
			// Submit rows may now carry no user.
			statement.execute("ALTER TABLE Submit ALTER COLUMN username VARCHAR(256) NULL");
			DATABASE.info("Updated 'submit' table design");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error updating 'submit' table design", e);
		}

		// create table for remote messages.
		try
		{
			// Keyed by message uuid. putRemoteMessage inserts or updates rows, and run,
			// removeRemoteMessages and removeRemoteMessage delete them.
			statement
					.execute("CREATE TABLE RemoteMessages (uuid VARCHAR(64) PRIMARY KEY, host VARCHAR(64), xml NTEXT NOT NULL)");
			DATABASE.info("Created 'RemoteMessages' table.");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error creating 'RemoteMessages' table.", e);
		}

		// create table for file recovery control.
		try
		{
			// The key column holds the "monitor-username-factory" string that putFileRecoveryTime
			// and getFileRecoveryTime build; time holds a long.
			statement
					.execute("CREATE TABLE FileRecovery (mon_user_fac VARCHAR(128) PRIMARY KEY, username VARCHAR(64), factory VARCHAR(64), time BIGINT)");
			DATABASE.info("Created 'FileRecovery' table.");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error creating 'FileRecovery' table.", e);
		}

		// add column for monitor to FileRecovery table.
		try
		{
			// The separate monitor column lets updateFileRecoveryTable match rows against the
			// monitors an account still has.
			statement.execute("ALTER TABLE FileRecovery ADD monitor VARCHAR(64)");
			DATABASE.info("Updated 'FileRecovery' table design with 'monitor'.");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error updating 'FileRecovery' table design with 'monitor'", e);
		}

		// add columns for accepted jobs
		try
		{
			// proc_host records which engine has claimed a message and priority orders the queue;
			// getAcceptedMessage and bestCandidate rely on both.
			statement.execute("ALTER TABLE Messages ADD proc_host VARCHAR(64)");
			statement.execute("ALTER TABLE Messages ADD priority INT");
			DATABASE.info("Updated 'messages' table design. Added proc_host & priority columns.");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error updating 'messages' table design", e);
		}

		// create table for settings.
		try
		{
			// One row per registry path holding a serialized Parameter; putSetting,
			// putSettingsArray, getSetting and getSettingsArray use it.
			statement.execute("CREATE TABLE Settings (registry_path VARCHAR(64) PRIMARY KEY, parameter_xml NTEXT NOT NULL)");
			DATABASE.info("Created 'Settings' table.");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error creating 'Settings' table.", e);
		}

		// create tables for Eclipse records.
		try
		{
			// The two record tables have identical columns. getEclipseRecords refills
			// newEclipseRecords on every call and reports copyids missing from oldEclipseRecords,
			// and putEclipseRecords appends to oldEclipseRecords.
			statement
					.execute("CREATE TABLE oldEclipseRecords (copyid VARCHAR(64) , copylength VARCHAR(10), copytitle VARCHAR(64), isciicode VARCHAR(20), spotdatetime DATETIME)");
			DATABASE.info("Created 'oldEclipseRecords' table.");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error creating 'oldEclipse' table.", e);
		}

		try
		{
			statement
					.execute("CREATE TABLE newEclipseRecords (copyid VARCHAR(64) , copylength VARCHAR(10), copytitle VARCHAR(64), isciicode VARCHAR(20), spotdatetime DATETIME)");
			DATABASE.info("Created 'newEclipseRecords' table.");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.FINE, "Error creating 'newEclipse' table.", e);
		}

		// create table for db semaphores.
		try
		{
			// The identity ID gives each take a distinct number, which forms the first half of the
			// token that takeDBSemaphore returns.
			statement
					.execute("CREATE TABLE dbSemaphore (ID int IDENTITY, name VARCHAR(64) , expires DATETIME)");
			DATABASE.info("Created 'dbSemaphore' table.");
		}
		catch (Exception e)
		{
			// The create fails once the table exists.
			DATABASE.log(Level.FINE, "Error creating 'dbSemaphore' table.", e);
			try
			{
				// make sure that this is emptied on a restart
				statement.execute("DELETE FROM dbSemaphore");
			}
			catch (SQLException e1)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
		}

		try
		{
			// The statement is closed before the connection goes back to the pool.
			statement.close();
		}
		catch (SQLException e)
		{
			DATABASE.log(Level.FINE, "Error closing statement.", e);
		}

		dbConnectionPool.freeConnection(connection);
	}

	/****************************************************************************************************************************
	 * as Thread - Message manager thread, periodically expire any persistent data for all users. ****************************************************************************************************************************/
	public void run()
	{
		// Loops forever. Each pass re-reads the cycle time and the expiry age, so a changed
		// setting applies from the next pass. Every error in a pass is caught so that the thread
		// keeps running.
		DATABASE.info("Database manager task started");

		while (true)
		{
			Connection connection = null;
			Statement deleteStatement = null;
			Statement selectStatement = null;
			ResultSet resultset = null;
			try
			{
				Parameter timeParam = null;
				try
				{
					// Minutes between passes, from 1 to 60 with a default of 10.
					timeParam = new Parameter("Expiration Cycle Time", prefPath, "period", "numeric",
							"How frequently expired jobs will be removed from the database.");
				}
				catch (MdmlException e)
				{
					DATABASE.log(Level.SEVERE, "Error getting Expiration Cycle Time: ", e);
				}
				timeParam.setAttribute("min", "1");
				timeParam.setAttribute("max", "60");
				timeParam.setAttribute("unit", "Minutes");

				int minutes = Settings.getInt(timeParam, 10);

				try
				{
					// Global age in days (1 to 60, default 14) after which this host's messages
					// are deleted.
					timeParam = new Parameter("Expiration Frequency", prefPath, "expires", "variable",
							"Frequency with which completed jobs should expire.");
				}
				catch (MdmlException e)
				{
					DATABASE.log(Level.SEVERE, "Error getting DB Expiration Time: ", e);
				}
				timeParam.setAttribute("unit", "Days");
				timeParam.setAttribute("min", "1");
				timeParam.setAttribute("min-label", "1");
				timeParam.setAttribute("max", "60");
				timeParam.setAttribute("max-label", "60");
				timeParam.setAttribute("mod", "1");

				int completedMessageExpireDays = Settings.getInt(timeParam, 14);

				DATABASE.fine("Updating database, next pass in " + Integer.toString(minutes) + " minutes");

				// wait until timer expires
				try
				{
					// The sleep comes before the work, so the first expiry happens one full cycle
					// after start; 10 minutes is 600000 ms. An interrupt only ends the wait early.
					Thread.sleep(minutes * 60 * 1000);
				}
				catch (InterruptedException e)
				{}

				// The cutoff is passed as a date-time literal in this pattern, which SQL Server
				// converts when comparing it with created.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

				Calendar completedMessageCreateCutoff = Calendar.getInstance();
				// Example: 14 days, with now at the 15th of a month at 10:00, gives a cutoff of
				// the 1st at 10:00; older messages are expired.
				completedMessageCreateCutoff.add(Calendar.DATE, -completedMessageExpireDays);
				String completedMessageCutoffString = dateFormat.format(completedMessageCreateCutoff.getTime());

				Host host = Service.getHost();
				connection = getConnection();

				Vector expiredMessageUuids = new Vector();
				selectStatement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);

				// Get list of users
				resultset = selectStatement.executeQuery("SELECT DISTINCT username FROM Messages");
				// Deletion is done per user so that each user's own expiry override applies.
				while (resultset.next())
				{
					String username = resultset.getString("username");

					// A per-user override is read from the child preference node named after the
					// user, key "expires"; -1 means there is none. Example: expires=3 moves that
					// user's cutoff to three days back, while other users keep the global one.
					int completedMessageExpireCompletedDays = Preferences.systemRoot()
							.node(prefPath + "/" + username).getInt("expires", -1);

					String messageCreateCutoffString;
					if (completedMessageExpireCompletedDays == -1)
					{
						messageCreateCutoffString = completedMessageCutoffString;
					}
					else
					{
						Calendar completedUserMessageCreateCutoff = Calendar.getInstance();
						completedUserMessageCreateCutoff.add(Calendar.DATE, -completedMessageExpireCompletedDays);
						messageCreateCutoffString = dateFormat.format(completedUserMessageCreateCutoff.getTime());
					}

					// Get list of messages for user
					deleteStatement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_UPDATABLE);

					// Only rows whose host is this engine are selected, so each engine expires
					// only the messages it recorded. The result set is updatable, so rows can be
					// deleted while walking it.
					ResultSet messageResultSet = deleteStatement
						.executeQuery("SELECT uuid, username, xml FROM Messages WHERE host = '"
								+ escape(host.getName()) + "' AND created < '" + messageCreateCutoffString
								+ "' AND username='" + escape(username) + "'");

					try
					{
						while (messageResultSet.next())
						{
							String messageUuid = messageResultSet.getString("uuid");
							String messageUsername = messageResultSet.getString("username");
							String xml = messageResultSet.getString("xml");
							// The XML is parsed before the row is deleted, so signalListeners
							// still receives the full message and can reach the monitor's host.
							Message message = new Message(xml);

							DATABASE.fine("Message expired for user: " + messageUsername + ", uuid: "
									+ messageUuid);
							// Deletes the current row through the cursor, with no separate DELETE
							// statement.
							messageResultSet.deleteRow();

							// signal receiver that message is being
							// asynchronously removed from the database
							signalListeners(message, messageUuid, messageUsername, null);
							// Collected here, and after all users are done their RemoteMessages
							// rows are cleared in one call.
							expiredMessageUuids.addElement(messageUuid);

						}
					}
					catch (Throwable t)
					{
						// A bad row, such as XML that cannot be parsed, ends the enumeration for
						// this user only; the next user is still processed.
						DATABASE.log(Level.SEVERE, "Failure while enumerating expired messages", t);
					}
					finally
					{
						messageResultSet.close();
					}
				}

				// Runs even when some users failed, so the rows deleted so far still lose their
				// RemoteMessages entries.
				removeRemoteMessages(expiredMessageUuids);
			}
			catch (Throwable e)
			{
				DATABASE.log(Level.SEVERE, "Failed to expire messages", e);
			}
			finally
			{
				try
				{
					if (resultset != null)
					{
						resultset.close();
					}
					if (deleteStatement != null)
					{
						deleteStatement.close();
					}
					if (selectStatement != null)
					{
						selectStatement.close();
					}
					DATABASE.log(Level.FINE, "Closed Statements.");
				}
				catch (SQLException e)
				{
					DATABASE.log(Level.FINE, "Error closing statement.", e);
				}

				// Freed on every pass, so no connection is held during the long sleep.
				dbConnectionPool.freeConnection(connection);
			}
		}
	}

	// delete any messages from the RemoteMessages table.
	public void removeRemoteMessages(Vector uuids)
	{
		// Sends one DELETE per uuid on a single statement and connection. The first failure stops
		// the remaining deletes and is logged; an empty vector runs no SQL.
		DATABASE.fine("Removing " + uuids.size() + " messages from RemoteMessages table.");

		Connection connection = null;
		Statement statement = null;

		try
		{
			connection = getConnection();

			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			for (int i = 0; i < uuids.size(); ++i)
			{
				String uuid = (String) uuids.get(i);

				statement.execute("DELETE FROM RemoteMessages WHERE uuid = '" + escape(uuid) + "'");
			}
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error removing from RemoteMessages table", e);
		}
		finally
		{
			try
			{
				if (statement != null)
				{
					statement.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/**
	 * addListener/removeListener - Add a new message listener to the manager.
	 */
	public static void addListener(Listener listener)
	{
		// Vector calls are synchronized. Adding the same listener twice makes signalListeners call
		// it twice.
		listeners.addElement(listener);
	}

	public static void removeListener(Listener listener)
	{
		// Removes the first matching entry only.
		listeners.removeElement(listener);
	}

	/**
	 * upgradeAllUsers - When necessary, upgrade user accounts
	 */
	public static void upgradeAllUsers()
	{
		// Runs when forced by the force_user_account_upgrade preference or when the upgrade
		// setting is on. All account XML is read first and the connection freed; only then is each
		// account upgraded and written back with putUser.
		if (preferences.getBoolean("force_user_account_upgrade", false)
				|| (upgradeParam != null && Settings.getBoolean(upgradeParam, false)))
		{
			// Reads manager directly, so getDatabaseManager must already have run.
			String currentVersion = manager.getVersion();
			DATABASE.info("Upgrading user accounts to version: '" + currentVersion + "'.");

			Vector userVector = new Vector();
			Connection connection = null;
			Statement Stmt = null;
			try
			{
				connection = getConnection();

				Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ResultSet resultset = Stmt.executeQuery("SELECT xml FROM Users");
				while (resultset.next())
				{
					String xml = resultset.getString("xml");
					User user = new User(xml);
					userVector.addElement(user);
				}
				resultset.close();
			}
			catch (Exception e)
			{
				// If reading stops part-way, the accounts read up to then are still upgraded
				// below.
				DATABASE.log(Level.SEVERE, "Error getting user accounts", e);
			}
			finally
			{
				try
				{
					if (Stmt != null)
					{
						Stmt.close();
					}
				}
				catch (SQLException e)
				{
					DATABASE.log(Level.FINE, "Error closing statement.", e);
				}

				dbConnectionPool.freeConnection(connection);
			}

			// upgradeUser may hand back an account untouched when it is already current. putUser
			// still writes it, and makes a backup only when the stored XML differs.
			for (int i = 0; i < userVector.size(); ++i)
			{
				User user = (User) userVector.get(i);
				user = upgradeUser(user);
				putUser(user);
			}
			DATABASE.info("Updated user accounts.");
		}
		else
		{
			DATABASE.info("Skipping user account update.");
		}
	}

	public static User upgradeUser(User user)
	{
		// Returns the same object it was given, changed in place when an upgrade ran; with neither
		// the setting nor the force flag on, nothing changes.
		if (user == null) return null;

		boolean updateAccounts = false;
		if (upgradeParam != null)
		{
			updateAccounts = Settings.getBoolean(upgradeParam, false);
		}
		boolean forceUpgrade = preferences.getBoolean("force_user_account_upgrade", false);

		if (updateAccounts || forceUpgrade)
		{
			String currentVersion = manager.getVersion();
			String userVersion = user.getVersion();

			// A forced upgrade skips the version check, so even accounts that are already current
			// are processed.
			if (forceUpgrade)
			{
				DATABASE.info("Forcing user update");
			}
			else if (MdmlUtil.compareVersions(userVersion, currentVersion) >= 0)
			{
				// The account version is equal to or newer than this engine's, so nothing is
				// changed.
				return user;
			}

			DATABASE.info("Upgrading user account '" + user.getUserName() + "' from version: '" + userVersion
					+ "' to version: '" + currentVersion + "'.");

			// The server capability supplies the current definition each element is upgraded
			// against.
			Capability serverCapability = Service.getCapability();
			// The new version is stamped before the factory changes. Any failure below does not
			// undo it, because nothing here catches.
			user.setVersion(currentVersion);
			Factory[] factories = user.getFactories();
			// Progress callbacks are not needed here, so each one does nothing.
			UpgradeProgress updateProgress = new UpgradeProgress()
			{
				public void recordChange(String s)
				{}

				public void updateChangeCount(int iCount)
				{}

				public void updateNodeCount(int iCount)
				{}
			};
			for (int i = 0; i < factories.length; i++)
			{
				DATABASE.info("Upgrading factory: " + factories[i].getName());
				// restructureFactory returns the factory that is stored back in the array; the
				// monitors, processes, products and notifies below are read from that returned
				// factory.
				factories[i] = Factory.restructureFactory(factories[i]);
				DATABASE.fine("Factory restructure finished.");

				Monitor[] monitors = factories[i].getMonitors();
				for (Monitor monitor : monitors)
				{
					DATABASE.fine("Upgrading monitor: " + monitor.getName());
					// Monitors and notifies upgrade against the capability's signal list,
					// processes against its sample list, containers against encode, and protocols
					// against source.
					monitor.upgrade(monitor.getEquivelent(serverCapability.getSignal()), updateProgress);
				}

				net.sylerix.mdml.Process[] processors = factories[i].getProcessors();
				for (net.sylerix.mdml.Process processor : processors)
				{
					DATABASE.fine("Upgrading Process/Analyze filter: " + processor.getName());
					processor.upgrade(processor.getEquivelent(serverCapability.getSample()), updateProgress);
				}

				Product[] products = factories[i].getProducts();
				for (Product product : products)
				{
					Container container = product.getContainer();
					// A product with no container skips that step, but its delivery protocols are
					// still upgraded.
					if (container != null)
					{
						DATABASE.fine("Upgrading product: " + container.getName());
						container.upgrade(container.getEquivelent(serverCapability.getEncode()), updateProgress);
					}
					Protocol[] delproto = product.getProtocols();
					for (Protocol proto : delproto)
					{
						DATABASE.fine("Upgrading destination protocol: " + proto.getName());
						proto.upgrade(proto.getEquivelent(serverCapability.getSource()), updateProgress);
					}
				}

				Notify[] notifys = factories[i].getNotifys();
				for (Notify notify : notifys)
				{
					DATABASE.fine("Upgrading notify: " + notify.getName());
					notify.upgrade(notify.getEquivelent(serverCapability.getSignal()), updateProgress);
				}
			}
			DATABASE.info("User account '" + user.getUserName() + "' updated.");
		}

		return user;
	}

	/**
	 * automaticImports - This will check a specific folder for any xml files there and import them. This will only add xml
	 * accounts that do not exist in the database
	 */
	public static void automaticImports()
	{
		// Imports only accounts whose user name is not in the database yet. Each handled file is
		// renamed with a suffix, so it is not picked up again on the next start.
		DATABASE.info("Checking for account XMLs to automatically import.");
		Preferences p = Preferences.systemRoot().node("/net/sylerix/flip/engine");
		String path = "C:\\Program Files\\Sylerix\\FlipFactory";
		if (p != null)
		{
			path = p.get("path", path);
		}
		// The import folder lives under the install path. mkdirs creates it if needed so that
		// there is always a place to drop files.
		path = path + File.separator + "XML" + File.separator + "accounts" + File.separator + "import";
		File dir = new File(path);
		dir.mkdirs();

		File[] files = dir.listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				// The suffix test is case-sensitive, so a file named a.XML is ignored.
				if (name.endsWith(".xml"))
				{
					return true;
				}
				return false;
			}
		});
		// listFiles returns null if the folder cannot be read, for example when mkdirs failed; there
		// is then nothing to import.
		if (files == null) return;
		if (files.length > 0)
		{
			DATABASE.info("Found " + files.length + " files to import.");
		}
		for (File file : files)
		{
			try
			{
				// A file that cannot be parsed as an account throws MdmlException and ends up
				// renamed with "invalid".
				User account = new User(file);
				Account a = account.getAccount();
				String user = "";
				if (a == null)
				{
					DATABASE.warning("An error occured while auto-importing file: " + file.getName()
							+ ": No Account element found.");
					importRename(file, "invalid");
					continue;
				}
				else
				{
					user = a.getUserName();
				}

				// A match on the user name leaves the stored account as it is; the file is only
				// renamed.
				boolean userExists = getUser(user) != null;
				if (userExists)
				{
					DATABASE.info("Skipping " + file.getName() + " Account already exists.");
					importRename(file, "alreadyExists");
					continue;
				}

				DATABASE.info("File accepted: " + file.getName() + " Adding user: " + user);

				// The account is upgraded when the setting allows, and newUser then stamps the
				// current version before inserting it.
				account = upgradeUser(account);
				newUser(account);
				importRename(file, "imported");
			}
			catch (MdmlException e)
			{
				importRename(file, "invalid");
				DATABASE.warning("An error occured while auto-importing file: " + file.getName() + ": " + e.toString());
				continue;
			}
		}
	}

	private static void importRename(File file, String suffix)
	{
		try
		{
			// newUnique picks a name in the same folder built from the file name and the suffix.
			// Deleting it first clears that name, since File.renameTo does not replace an existing
			// file on Windows.
			FileParser newFile = FileParser.newUnique(file.getParent(), file.getName(), suffix);
			newFile.delete();
			file.renameTo(newFile);
		}
		catch (IOException e)
		{}
	}

	/**
	 * getDate - Get the current database date and time.
	 * 
	 * @return a new Date object that equals the current time.
	 */
	public static Date getDate()
	{
		// Uses the database server's clock so that times agree across engines sharing the store.
		// When the query gives no value or throws SQLException, the local clock is used, so this
		// never returns null.
		Connection connection = null;
		Statement Stmt = null;
		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			ResultSet resultset = Stmt.executeQuery("SELECT GETDATE()");
			Date date = null;
			if (resultset.next())
			{
				date = resultset.getTimestamp(1);
			}
			resultset.close();

			if (date == null)
			{
				date = new Date();
			}

			return date;
		}
		catch (SQLException e)
		{
			DATABASE.log(Level.SEVERE, "Error getting current date", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return new Date();
	}

	/**
	 * newUser - Add a new user account to the opaque store.
	 */
	public static void newUser(User user)
	{
		// Reads manager directly, so getDatabaseManager must already have run.
		user.setVersion(manager.getVersion());
		Account account = user.getAccount();

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			// The query has no WHERE clause because the result set only serves as an insert cursor
			// through moveToInsertRow. A rejected insert is logged, and the caller is not told.
			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt
					.executeQuery("SELECT username, password, xml FROM Users");

			resultset.moveToInsertRow();
			resultset.updateString("username", account.getUserName());
			resultset.updateString("password", account.getPassword());
			resultset.updateString("xml", user.serialize());
			resultset.insertRow();
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error adding user: " + account.getUserName(), e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/**
	 * getUser - Get an existing user from the opaque store.
	 */
	public static User getUser(String userName)
	{
		// Returns null for a null name, an unknown name, or any error while reading or parsing.
		if (userName == null)
		{
			return null;
		}

		DATABASE.fine("getUser: " + userName);

		Connection connection = null;
		Statement Stmt = null;
		User user = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			ResultSet resultset = Stmt.executeQuery("SELECT xml FROM Users WHERE username = '" + escape(userName)
					+ "'");
			if (resultset.next())
			{
				String xml = resultset.getString("xml");
				user = new User(xml);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting user: " + userName, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return user;
	}

	/**
	 * putUser - Update an existing user in the opaque store. NOTE! Calling putUser with a non-existent user account could lead to
	 * unexpected results.
	 */
	public static boolean putUser(User user)
	{
		// Only updates an existing row; when no row matches, nothing is written and the method
		// still returns true. It returns false only for a null user or an exception during the
		// update.
		if (user == null)
		{
			return false;
		}

		String userName = user.getAccount().getUserName();
		Connection connection = null;
		Statement Stmt = null;

		DATABASE.fine("putUser: " + userName);

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			DATABASE.fine("putUser: Starting query.");
			ResultSet resultset = Stmt.executeQuery("SELECT xml FROM Users WHERE username = '" + escape(userName)
					+ "'");

			int Count = 0;
			if (resultset.next())
			{
				String xml = resultset.getString("xml");
				String newXml = user.serialize();
				// The stored account is backed up only when the new XML differs from it, so
				// rewriting an unchanged account creates no backup file.
				if (xml != null && !xml.equals(newXml))
				{
					backupUser(new User(xml));
				}
				resultset.updateString("xml", user.serialize());
				resultset.updateRow();
				Count++;
			}
			resultset.close();
			DATABASE.fine("putUser: Updated " + Count + " row(s).");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error updating user: " + userName, e);
			return false;
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		// Runs after the connection is freed. It removes FileRecovery rows for factories or
		// monitors the updated account no longer has.
		updateFileRecoveryTable(user);
		DATABASE.fine("putUser: Updated file recovery table for " + userName);

		return true;
	}

	/**
	 * backupUser - backup the user account that will be changed to a time stamped xml file.
	 */
	public static void backupUser(User user) throws MdmlException
	{
		// The default "C:" is used when the install path preference is missing, which puts backups
		// under C:\XML\accounts\backup.
		Preferences p = Preferences.systemRoot().node("/net/sylerix/flip/engine");
		String path = p.get("path", "C:");
		path = path + File.separator + "XML" + File.separator + "accounts" + File.separator + "backup" + File.separator;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		Calendar cal = Calendar.getInstance();
		String date = dateFormat.format(cal.getTime());

		// The name is the user name plus the current time to the second, in the form
		// user_yyyy-MM-dd_HH.mm.ss.xml.
		String filePath = path + user.getUserName() + "_" + date + ".xml";
		filePath = filePath.replace('/', File.separatorChar);

		// The folder is created before saving so the first backup does not fail on a missing
		// directory.
		File file = new File(path);
		file.mkdirs();

		user.save(filePath);
		DATABASE.info("User account: \"" + user.getUserName() + "\" backed up to " + filePath);
	}

	/**
	 * removeUser - Remove an existing user from the opaque store.
	 */
	public static void removeUser(String userName)
	{
		// Deletes the Users row and then that user's FileRecovery rows. When no row is found, the
		// early return skips the FileRecovery cleanup, though finally still frees the connection.
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt.executeQuery("SELECT * FROM Users WHERE username = '" + escape(userName)
					+ "'");
			if (!resultset.next())
			{
				DATABASE.log(Level.FINE, "Error removing user: '" + userName + "' not found.");
				return;
			}

			resultset.deleteRow();
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error removing user: " + userName, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		removeFileRecoveryTableUser(userName);
	}

	/**
	 * getUserAccounts - Get an array of all user accounts in the opaque store.
	 */
	public static Account[] getUserAccounts()
	{
		// Returns only the Account part of each stored user. The result is an empty array when
		// there are no users, and null on any error.
		Vector accountVector = new Vector();
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			ResultSet resultset = Stmt.executeQuery("SELECT xml FROM Users");
			while (resultset.next())
			{
				String xml = resultset.getString("xml");
				User user = new User(xml);
				Account account = user.getAccount();
				accountVector.addElement(account);
			}
			resultset.close();

			Account[] accounts = new Account[accountVector.size()];
			accountVector.copyInto(accounts);
			return accounts;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting user accounts", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return null;
	}

	/**
	 * registerFile - Notify the opaque store of a new opaque file reference. New files are registered with a reference count of
	 * one and their creation stamp set to the provided time.
	 */
	public static void registerFile(net.sylerix.mdml.File file, Date date)
	{
		// Gives the file a new uuid when it has none, which changes the caller's object. A row is
		// inserted only when the uuid is not already present; an existing row keeps its count and
		// time.
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			String hostname = Service.getHost().getName();
			String path = file.getPath();
			String uuid = file.getUuid();
			if (uuid == null)
			{
				uuid = (new Uuid()).toString();
				file.setUuid(uuid);
			}

			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			// "references" is quoted because REFERENCES is a reserved word in SQL.
			ResultSet resultset = Stmt
					.executeQuery("SELECT uuid, host, path, created, \"references\" FROM Files WHERE uuid = '"
							+ escape(uuid) + "'");
			if (!resultset.next())
			{
				resultset.moveToInsertRow();
				resultset.updateString("uuid", uuid);
				resultset.updateString("host", hostname);
				resultset.updateString("path", file.getPath());
				resultset.updateTimestamp("created", new Timestamp(date.getTime()));
				// A new file starts with a count of one; addFileReference raises it and
				// releaseFile lowers it.
				resultset.updateInt("references", 1);
				resultset.insertRow();
				DATABASE.fine("Registered file: " + path);
			}
			resultset.close();
		}
		catch (SQLException e)
		{
			DATABASE.log(Level.SEVERE, "Error registering file", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/**
	 * addFileReferences - Add opaque file references for the current transaction.
	 */
	public static void addFileReferences(net.sylerix.mdml.File[] files)
	{
		// Each file gets its own connection and update.
		for (int i = 0; i < files.length; i++)
		{
			addFileReference(files[i]);
		}
	}

	/**
	 * addFileReference - Add an opaque file reference for the current transaction. This will increment the reference count for this
	 * file.
	 */
	public static void addFileReference(net.sylerix.mdml.File file)
	{
		// A file without a uuid, or with a uuid that has no row, is skipped quietly.
		String uuid = file.getUuid();
		if (uuid == null) return;

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt
					.executeQuery("SELECT path, \"references\" FROM Files WHERE uuid = '" + escape(uuid) + "'");
			if (resultset.next())
			{
				String path = resultset.getString("path");
				int references = resultset.getInt("references");
				++references;
				resultset.updateInt("references", references);
				resultset.updateRow();
				DATABASE.fine("File reference: " + Integer.toString(references) + ", for: " + path);
			}
			resultset.close();
		}
		catch (SQLException e)
		{
			DATABASE.log(Level.SEVERE, "Error adding file reference", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/**
	 * releaseFiles - Release a set of opaque file references for the current transaction.
	 */
	public static void releaseFiles(net.sylerix.mdml.File[] files)
	{
		for (int i = 0; i < files.length; i++)
		{
			releaseFile(files[i]);
		}
	}

	/**
	 * releaseFile - Release an opaque file reference for the current transaction. This will decrement the reference count and when
	 * the reference count goes to zero, delete the file and its database entry.
	 */
	public static void releaseFile(net.sylerix.mdml.File file)
	{
		// Lowers the count by one and writes it back. At zero the file tree is deleted, and the
		// row as well, but only once the path is gone. Example: a count of 2 becomes 1 and the
		// file stays; a count of 1 becomes 0 and the tree is removed.
		String uuid = file.getUuid();
		if (uuid == null)
		{
			return;
		}

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt
					.executeQuery("SELECT path, \"references\" FROM Files WHERE uuid = '" + escape(uuid) + "'");
			if (resultset.next())
			{
				String path = resultset.getString("path");
				int references = resultset.getInt("references");
				--references;
				resultset.updateInt("references", references);
				resultset.updateRow();

				if (references == 0)
				{
					java.io.File directory = new java.io.File(path);
					boolean removed = true;
					if (directory.exists())
					{
						removed = StorageManager.deleteFileTree(directory);
					}

					// The second exists check also keeps the row, with its count of 0, when
					// deleteFileTree reported success but the path is still there.
					if (removed && !directory.exists())
					{
						resultset.deleteRow();
						DATABASE.fine("File dereferenced: " + path);
					}
					else
					{
						DATABASE.fine("Unable to remove file: " + path);
					}
				}
				else
				{
					DATABASE.fine("File reference: " + Integer.toString(references) + ", for: " + path);
				}
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error releasing file", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/**
	 * removeFile - Remove an opaque file and the associated opaque store. This will remove the file without considering the
	 * reference count. In general, always release, do not remove files.
	 */
	public static void removeFile(net.sylerix.mdml.File file)
	{
		// Ignores the count. The row is deleted when the tree deletion succeeds or the path is
		// already missing; the log line is written either way.
		String uuid = file.getUuid();
		if (uuid == null)
		{
			return;
		}

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt.executeQuery("SELECT path FROM Files WHERE uuid = '" + escape(uuid) + "'");
			if (resultset.next())
			{
				String path = resultset.getString("path");
				java.io.File directory = new java.io.File(path);

				boolean removed = true;
				if (directory.exists())
				{
					removed = StorageManager.deleteFileTree(directory);
				}

				if (removed)
				{
					resultset.deleteRow();
				}

				DATABASE.fine("File removed: " + path);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error removing file", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/****************************************************************************************************************************
	 * getCacheSize - Return the size of the message cache. ****************************************************************************************************************************/
	public static int getCacheSize()
	{
		// Counts the messages currently held in memory; store-only messages are not included.
		return cache.size();
	}

	/**
	 * putCacheMessage - Put/reput a message in the memory cache together with its element map.
	 */
	public static void putCacheMessage(Message message)
	{
		// insure the message has a uuid and message id
		String uuid = message.getUuid();
		// Every cached message needs a uuid, because getCacheMessage and removeCacheMessage find
		// messages by it; the message ID falls back to the same value.
		if (uuid == null)
		{
			uuid = (new Uuid()).toString();
			message.setUuid(uuid);
		}
		if (message.getMessageID() == null)
		{
			message.setMessageID(uuid);
		}

		// get mapping of the message
		Hashtable messageMap = null;
		// Tries up to 15 times, one second apart, so a map that keeps failing delays the caller by
		// about 15 seconds. After that the message is still cached, with a null map.
		for (int i = 0; i < 15; ++i)
		{
			try
			{
				messageMap = message.buildMap();
			}
			catch (Exception e)
			{
				DATABASE.log(Level.SEVERE, "Exception caught creating element map:", e);

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{}

				continue;
			}
			break;
		}

		if (messageMap == null)
		{
			DATABASE.log(Level.FINE, "DatabaseManager.putCacheMessage: map is null.");
		}

		synchronized (cache)
		{
			// Re-putting a message that is already cached replaces its map; only new entries are
			// logged.
			if (!cache.containsKey(message))
			{
				DATABASE.fine("Adding Message to cache: '"
						+ message.getEnvelope().getSubject() + "'");
			}
			cache.put(message, messageMap);
		}
	}

	/**
	 * getMessage - Get a message from whatever cache/store is available. This will first consult the cache and on a miss, gets
	 * the message from the data store.
	 */
	public static Message getMessage(String uuid)
	{
		// Cache first, then the store. A cache hit returns the live cached object, so changes to
		// it should be refiled with putCacheMessage.
		if (uuid == null)
		{
			return null;
		}
		Message message = getCacheMessage(uuid);
		return ((message != null) ? message : getStoreMessage(uuid));
	}

	/**
	 * getMessageStripped - Get a stripped message from whatever cache/store is available. This will first consult the cache and on
	 * a miss, gets the message from the data store.
	 */
	public static String getMessageStripped(String uuid)
	{
		if (uuid == null)
		{
			return null;
		}
		Message message = getCacheMessage(uuid);
		// On a cache hit the full cached message is serialized, not a stripped copy; only the
		// store path returns the stripped form.
		return ((message != null) ? message.serialize() : getStoreMessageStripped(uuid));
	}

	/**
	 * getCacheMessage - Get a message from the in-memory cache. This will lookup by uuid and find a matching message. Returns null
	 * in case of a cache miss. If you plan on changing this message, be sure and use putCacheMessage() to re-file the message
	 * back in the cache.
	 */
	public static Message getCacheMessage(String uuid)
	{
		if (uuid == null)
		{
			return null;
		}

		try
		{
			// Scans every cached message and compares each uuid through Uuid.equals. Any
			// exception, including one from building the Uuid, is logged and the result is null.
			Uuid uuid1 = new Uuid(uuid);
			synchronized (cache)
			{
				for (int i = 0; i < cache.size(); i++)
				{
					Message message = (Message) cache.getKey(i);
					String uuid2 = message.getUuid();
					if (uuid1.equals(uuid2))
					{
						return message;
					}
				}
			}
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting message from cache", e);
		}

		return null;
	}

	/**
	 * getCacheMessageMap - Get a message map from the cache that defines where an element lives within the message file system.
	 * This map should not be changed for any reason.
	 */
	public static Hashtable getCacheMessageMap(Message message)
	{
		DATABASE.fine("Trying to get from cache: '" + message.getEnvelope().getSubject() + "'");
		Hashtable messageMap = null;
		if (message == null)
		{
			DATABASE.log(Level.FINE, "DatabaseManager.getCacheMessageMap: message is null");
		}
		else
		{
			synchronized (cache)
			{
				// The map returned is the cached object itself, so changing it changes the cache
				// for every caller.
				messageMap = (Hashtable) cache.get(message);
				if (messageMap == null)
				{
					DATABASE.log(Level.FINE, "DatabaseManager.getCacheMessageMap: map is null");
				}
			}
		}

		return messageMap;
	}

	/**
	 * getStoreMessage - Get an existing message from the opaque store.
	 */
	public static Message getStoreMessage(String uuid)
	{
		if (uuid == null)
		{
			return null;
		}

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			Message message = null;

			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			// Reads the XML only; the cache is not consulted or filled.
			ResultSet resultset = Stmt.executeQuery("SELECT xml FROM Messages WHERE uuid = '" + escape(uuid) + "'");
			if (resultset.next())
			{
				String xml = resultset.getString("xml");
				message = new Message(xml);
			}
			resultset.close();

			return message;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting message: " + uuid, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return null;
	}

	/**
	 * getStoreMessageStripped - Get a stripped version of an existing message from the Messages table.
	 */
	public static String getStoreMessageStripped(String uuid)
	{
		if (uuid == null)
		{
			return null;
		}

		Connection connection = null;
		Statement Stmt = null;
		try
		{
			String xml = null;
			connection = getConnection();
			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt
					.executeQuery("SELECT xml, stripped FROM Messages WHERE uuid = '" + escape(uuid) + "'");
			if (resultset.next())
			{
				// The stripped column is filled lazily. The first read of a row without it builds
				// the stripped message, writes it back and returns it, and later reads get the
				// stored text.
				xml = resultset.getString("stripped");
				if (xml == null)
				{
					Message message = new Message(resultset.getString("xml"));
					xml = createStrippedMessage(message).serialize();
					resultset.updateString("stripped", xml);
					resultset.updateRow();
				}
			}
			resultset.close();

			return xml;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting message: " + uuid, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return null;
	}

	/**
	 * Builds a small copy that keeps the uuid, subject, monitor name, description and uuid, the
	 * first account's factory name, received date, a cloned status and the host name. Everything
	 * else, such as the parcel, is left out.
	 */
	private static Message createStrippedMessage(Message message) throws Exception
	{
		String uuid = message.getUuid();
		Message strippedMessage = new Message();
		strippedMessage.setUuid(uuid);

		Envelope envelope = strippedMessage.getEnvelope();
		envelope.setSubject(message.getEnvelope().getSubject());

		Monitor monitor = message.getEnvelope().getFrom().getMonitor();
		Monitor strippedMonitor = new Monitor();
		// A missing monitor gives the name "", and then no description or uuid is copied.
		String name = monitor == null ? "" : monitor.getName();
		strippedMonitor.setName(name);
		if (name.length() > 0)
		{
			strippedMonitor.setUserDescription(monitor.getUserDescription());
			String muuid = monitor.getUuid();
			// An empty or missing monitor uuid is replaced with the literal "1".
			if (muuid == null || muuid.length() == 0) muuid = "1";
			strippedMonitor.setUuid(muuid);
		}
		if (monitor != null) envelope.getFrom().setMonitor(strippedMonitor);

		Factory factory = new Factory();
		// Throws when the message has no first account or no factory; every caller catches
		// Exception.
		factory.setName(message.getEnvelope().getTo().getFirstAccount().getFactory().getName());
		envelope.getTo().addAccount().setFactory(factory);

		envelope.setReceivedDate(message.getEnvelope().getReceivedDate());

		Status status = (Status) message.getStatus().cloneElement();
		strippedMessage.appendChild(status);

		Host host = message.getHost();
		if (host != null)
		{
			Host strippedHost = new Host();
			strippedHost.setName(host.getName());
			strippedMessage.setHost(strippedHost);
		}

		return strippedMessage;
	}

	/**
	 * getCacheMessages - Get an array of messages associated to the specified user.
	 */
	public static Message[] getCacheMessages(String filterUsername)
	{
		// Returns null for a null filter. "*" matches every cached message with at least one named
		// account; any other value matches account user names without regard to case.
		if (filterUsername == null)
		{
			return null;
		}

		Vector messageVector = new Vector();

		synchronized (cache)
		{
			for (int i = 0; i < cache.size(); i++)
			{
				Message message = (Message) cache.getKey(i);
				Account[] accounts = message.getEnvelope().getTo().getAccounts();
				for (int k = 0; k < accounts.length; ++k)
				{
					// if wildcard, return everything
					String username = accounts[k].getUserName();
					if (username != null
							&& (filterUsername.equals("*") || username.equalsIgnoreCase(filterUsername)))
					{
						// Each match is replicated before anything is stripped, so the cached
						// original keeps its factories, letter, parcel and render.
						message = message.replicate();
						accounts = message.getEnvelope().getTo().getAccounts();
						for (int j = 0; j < accounts.length; ++j)
						{
							Factory factory = accounts[j].getFactory();
							Element[] elements = factory.getChildElements();
							for (int index = 0; index < elements.length; ++index)
							{
								factory.removeChild(elements[index]);
							}
						}

						message.removeLetter();
						message.removeParcel();
						message.removeRender();

						messageVector.addElement(message);
						// Stops after the first matching account, so each message appears once
						// even when several of its accounts match.
						break;
					}
				}
			}
		}

		Message[] messageArray = new Message[messageVector.size()];
		messageVector.copyInto(messageArray);
		return messageArray;
	}

	/**
	 * getCacheMessages - Get all the messages in the cache.
	 */
	public static Message[] getCacheMessages()
	{
		// Returns the live cached objects, not copies, as of one moment under the cache lock.
		synchronized (cache)
		{
			Message[] messages = new Message[cache.size()];
			for (int i = 0; i < cache.size(); i++)
			{
				messages[i] = (Message) cache.getKey(i);
			}
			return messages;
		}
	}

	/****************************************************************************************************************************
	 * getStoreMessagesArray - Get an array of message uuids, optionally filtered by host, action and user. *
	 * @return an array of messages holding only their uuids. ****************************************************************************************************************************/
	public static Array getStoreMessagesArray(Host host, String action, String username)
	{
		// No time filter and no ordering.
		return getStoreMessagesArray(host, action, username, null, null, false);
	}

	public static Array getStoreMessagesArray(Host host, String action, String username, String timeOffset,
			boolean bDesc)
	{
		// The time offset and sort direction are passed on, ordering by creation time.
		return getStoreMessagesArray(host, action, username, timeOffset, Messages.CREATED, bDesc);
	}

	public static Array getStoreMessagesArray(Host host, String action, String username, String timeOffset,
			String orderBy, boolean bDescending)
	{
		DATABASE.fine("getStoreMessagesArray: " + action + " " + username + " " + timeOffset + " " + orderBy + " "
				+ bDescending);

		// Conditions are added one at a time: the first uses WHERE and later ones use AND, so any
		// combination of host, action, user and time works. Example: host h1 and action accept
		// give "WHERE host = 'h1' AND action = 'accept'".
		String sql = "SELECT uuid FROM Messages";
		if (host != null)
		{
			sql += " WHERE host = '" + escape(host.getName()) + "'";
		}

		if (action != null)
		{
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE action = '" + escape(action) + "'";
			}
			else
			{
				sql += " AND action = '" + escape(action) + "'";
			}
		}

		if (username != null)
		{
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE username = '" + escape(username) + "'";
			}
			else
			{
				sql += " AND username = '" + escape(username) + "'";
			}
		}

		if (timeOffset != null)
		{
			int unformattedSecond = 0;
			try
			{
				// timeOffset is a number of seconds parsed with the default locale's NumberFormat.
				// Example: "3600" keeps messages created in the last hour. An unparseable value or
				// "0" leaves out the time condition.
				unformattedSecond = NumberFormat.getInstance().parse(timeOffset).intValue();
			}
			catch (ParseException e)
			{
				DATABASE.log(Level.WARNING, "Invalid timeOffset parameter to getStoreMessagesArray(): " + timeOffset, e);
			}
			if (unformattedSecond != 0)
			{
				SimpleDateFormat format1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.SECOND, -unformattedSecond);
				timeOffset = format1.format(cal.getTime());

				if (sql.indexOf("WHERE") < 0)
				{
					sql += " WHERE created > '" + timeOffset + "'";
				}
				else
				{
					sql += " AND created > '" + timeOffset + "'";
				}
			}
		}

		if (orderBy != null)
		{
			// Only a bare column name reaches ORDER BY; anything else is logged and the result is
			// left unordered.
			if (isColumnName(orderBy))
			{
				sql += " ORDER BY " + orderBy + (bDescending ? " DESC" : " ASC");
			}
			else
			{
				DATABASE.warning("Invalid orderBy parameter to getStoreMessagesArray(): " + orderBy);
			}
		}

		DATABASE.fine("getStoreMessagesArray: query " + sql);

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			Array array = new Array();

			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The fetch size is a hint for the driver on how many rows to fetch per round trip.
			Stmt.setFetchSize(10);

			ResultSet resultset = Stmt.executeQuery(sql);
			while (resultset.next())
			{
				String uuid = resultset.getString("uuid");
				// Each message element holds only its uuid, so callers load the full messages
				// separately. The result is null on any error.
				Message message = (Message) array.createChild(Message.class, "message");
				message.setUuid(uuid);
			}
			resultset.close();
			return array;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting messages for: " + username, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return null;
	}

	/**
	 * Same filter building as getStoreMessagesArray, plus a LIKE test on subject.
	 */
	public static Array getStoreMessagesSearchArray(Host host, String action, String username, String criteria,
			boolean exactMatch)
	{
		String sql = "SELECT uuid FROM Messages";

		if (host != null)
		{
			sql += " WHERE host = '" + escape(host.getName()) + "'";
		}
		if (action != null)
		{
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE action = '" + escape(action) + "'";
			}
			else
			{
				sql += " AND action = '" + escape(action) + "'";
			}
		}
		if (username != null)
		{
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE username = '" + escape(username) + "'";
			}
			else
			{
				sql += " AND username = '" + escape(username) + "'";
			}
		}
		if (criteria != null)
		{
			// Without exactMatch, the criteria become a substring test; "news" turns into
			// '%news%'. With exactMatch, no wildcards are added, though any % or _ in the criteria
			// still act as LIKE wildcards.
			String wildCard = (exactMatch ? "" : "%");
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE subject LIKE '" + wildCard + escape(criteria) + wildCard + "'";
			}
			else
			{
				sql += " AND subject LIKE '" + wildCard + escape(criteria) + wildCard + "'";
			}
		}

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			Array array = new Array();

			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			Stmt.setFetchSize(10);

			ResultSet resultset = Stmt.executeQuery(sql);
			while (resultset.next())
			{
				String uuid = resultset.getString("uuid");
				Message message = (Message) array.createChild(Message.class, "message");
				message.setUuid(uuid);
			}
			resultset.close();
			return array;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting messages for: " + username, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return null;
	}

	/****************************************************************************************************************************
	 * getStoreMessages - Get an array of all messages for a host with a particular action. *
	 * @return an array of messages associated to this host. ****************************************************************************************************************************/
	public static Message[] getStoreMessages(Host host, String action)
	{
		// No user filter.
		return getStoreMessages(host, action, null);
	}

	/****************************************************************************************************************************
	 * getStoreMessages - Get array of messages for a particular host with a particular action and perhaps a user. *
	 * @return an array of messages associated to this host. ****************************************************************************************************************************/
	public static Message[] getStoreMessages(Host host, String action, String username)
	{
		// Parses the full XML of every match. Parsing stops at the first failure, and whatever was
		// read up to then is returned, so the result is never null.
		String sql = "SELECT xml FROM Messages";

		if (host != null)
		{
			sql += " WHERE host = '" + escape(host.getName()) + "'";
		}
		if (action != null)
		{
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE action = '" + escape(action) + "'";
			}
			else
			{
				sql += " AND action = '" + escape(action) + "'";
			}
		}
		if (username != null)
		{
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE username = '" + escape(username) + "'";
			}
			else
			{
				sql += " AND username = '" + escape(username) + "'";
			}
		}

		Vector messageVector = new Vector();

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			Stmt.setFetchSize(10);

			ResultSet resultset = Stmt.executeQuery(sql);
			while (resultset.next())
			{
				String xml = resultset.getString("xml");
				Message message = new Message(xml);
				messageVector.addElement(message);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting messages", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		Message[] messageArray = new Message[messageVector.size()];
		messageVector.copyInto(messageArray);
		return messageArray;
	}

	/****************************************************************************************************************************
	 * getStoreMessageIdentifiers - Get the message identifiers for all messages. *
	 * @return an array of message identifiers. ****************************************************************************************************************************/
	public static String[] getStoreMessageIdentifiers()
	{
		// No filters: every uuid in the Messages table.
		return getStoreMessageIdentifiers(null, null, null);
	}

	/****************************************************************************************************************************
	 * getStoreMessageIdentifiers - Get the message identifiers for all messages associated to the specified host. The action also
	 * may be specified. *
	 * @return an array of message identifiers. ****************************************************************************************************************************/
	public static String[] getStoreMessageIdentifiers(Host host, String action, String username)
	{
		// The same host, action and user filters as getStoreMessages, but only uuids are read, so
		// nothing is parsed.
		String sql = "SELECT uuid FROM Messages";
		if (host != null)
		{
			sql += " WHERE host = '" + escape(host.getName()) + "'";
		}
		if (action != null)
		{
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE action = '" + escape(action) + "'";
			}
			else
			{
				sql += " AND action = '" + escape(action) + "'";
			}
		}
		if (username != null)
		{
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE username = '" + escape(username) + "'";
			}
			else
			{
				sql += " AND username = '" + escape(username) + "'";
			}
		}

		Vector stringVector = new Vector();

		Connection connection = null;
		Statement Stmt = null;
		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			ResultSet resultset = Stmt.executeQuery(sql);
			while (resultset.next())
			{
				String identifier = resultset.getString("uuid");
				stringVector.addElement(identifier);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting message identifiers", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		String[] identifiers = new String[stringVector.size()];
		stringVector.copyInto(identifiers);
		return identifiers;
	}

	/**
	 * Works in two steps. A single UPDATE first writes this host into proc_host of one unclaimed
	 * accept row; the row is then read back and either kept, by moving it to monitor, or released
	 * by clearing proc_host. Returns the message only when this host keeps it.
	 */
	public static Message getAcceptedMessage()
	{
		String thisHostName = Service.getHost().getName();
		Message acceptedMessage = null;
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			// don't read the message until we have assigned it to us
			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			String update = "UPDATE Messages SET proc_host = '" + escape(thisHostName) + "' WHERE uuid IN ";

			// Lower priority numbers come first, and among equal priorities the oldest created row
			// wins.
			update += "(SELECT TOP 1 uuid FROM Messages WHERE action = 'accept' AND ";
			update += "((proc_host is NULL) OR (proc_host = ''))";
			update += " ORDER BY priority ASC, created ASC)";

			Stmt.execute(update);

			try
			{
				// The statement is closed so that the second query can use an updatable,
				// scrollable one.
				Stmt.close();
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.SEVERE, "Error closing statement.", e);
			}

			// Get all of the 'accept' jobs for this proc_host
			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt
					.executeQuery("SELECT action, proc_host, xml FROM Messages WHERE action = 'accept' AND proc_host = '"
							+ escape(thisHostName) + "'");

			// Only the first matching row is handled per call; it may also be a row claimed by
			// this host in an earlier call.
			if (resultset.next())
			{
				boolean isGoodCandidate = true;
				String xml = resultset.getString("xml");
				acceptedMessage = new Message(xml);
				Monitor monitor = acceptedMessage.getEnvelope().getFrom().getMonitor();
				// A monitor that uses collectives with a non-empty target list allows only the
				// hosts on that list. When this host is not one of them, the row is released.
				if (monitor != null && monitor.supportsCollectives() && monitor.useCollectives())
				{
					Host[] keepHosts = null;
					Targets targets = monitor.getTargets();
					if (targets != null)
					{
						keepHosts = targets.getHosts();
					}
					if (keepHosts != null && keepHosts.length > 0)
					{
						boolean foundHost = false;
						for (int i = 0; i < keepHosts.length; ++i)
						{
							if ((Service.getHost()).equals(keepHosts[i]))
							{
								foundHost = true;
								break;
							}
						}
						if (!foundHost) isGoodCandidate = false;
					}
				}
				if (isGoodCandidate && bestCandidate(acceptedMessage))
				{
					// claim the message for this host
					resultset.updateString("action", "monitor");
					// A message that has no host yet gets this one. That change is on the returned
					// object only; the stored XML is not rewritten here.
					if (acceptedMessage.getHost() == null)
					{
						acceptedMessage.setHost(Service.getHost());
					}
					DATABASE.fine("Found message '" + acceptedMessage.getEnvelope().getSubject()
							+ "' in Accepted state" + " and this host is the best candidate.");
				}
				else
				// don't claim this message. Someone else is more qualified
				{
					// Clearing proc_host makes the row unclaimed again, so the UPDATE on another
					// engine can pick it.
					resultset.updateNull("proc_host");
					DATABASE.fine("Message '" + acceptedMessage.getEnvelope().getSubject()
							+ "' not intended for us or other hosts less busy. Let another host have it.");
					acceptedMessage = null;
				}
				resultset.updateRow();
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting accepted message.", e);
			acceptedMessage = null;
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.SEVERE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return acceptedMessage;
	}

	/**
	 * Returns true when this host should run the message: it already has a host, this host is
	 * idle, this host has the fewest active jobs among the allowed hosts, or an error occurred.
	 */
	protected static boolean bestCandidate(Message acceptedMessage)
	{
		String thisHostName = Service.getHost().getName();
		DATABASE.info("Determine if '" + thisHostName + "' is the best candidate for job: '"
				+ acceptedMessage.getEnvelope().getSubject() + "'.");

		// if this message has been assigned to this host already, this host is a good candidate
		if (acceptedMessage.getHost() != null) { return true; }

		// get the list of all hosts
		Host[] hosts = DatabaseManager.getHosts(null);
		// The candidates start as every row in Hosts; passing null to getHosts excludes only the
		// name "".
		Vector<Host> hostList = new Vector<Host>(Arrays.asList(hosts));

		// if the message has a specific targets list, remove any hosts not on that list
		Monitor monitor = acceptedMessage.getEnvelope().getFrom().getMonitor();
		if (monitor != null && monitor.supportsCollectives() && monitor.useCollectives())
		{
			Host[] keepHosts = null;
			Targets targets = monitor.getTargets();
			if (targets != null)
			{
				keepHosts = targets.getHosts();
			}
			if (keepHosts != null && keepHosts.length > 0)
			{
				for (int i = 0; i < hosts.length; ++i)
				{
					// Hosts not on the monitor's target list are dropped; contains relies on
					// Host.equals.
					if (!Arrays.asList(keepHosts).contains(hosts[i]))
					{
						hostList.remove(hosts[i]);
					}
				}
			}
		}

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			// determine which host is the least busy at this time
			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			String leastBusyHost = null;
			int hostCount = 0;

			// iterate and find least busy host for this message
			for (Host host : hostList)
			{
				String hostName = host.getName();
				// Active jobs are the messages claimed by that host whose action is neither
				// complete nor accept.
				ResultSet resultset = Stmt.executeQuery("SELECT count(*) FROM Messages WHERE proc_host = '"
						+ escape(hostName) + "' AND action <> 'complete' AND action <> 'accept'");
				int hostJobCount = 0;
				if (resultset.next())
				{
					hostJobCount = resultset.getInt(1);
				}
				resultset.close();

				DATABASE.fine("Host '" + hostName + "' has " + hostJobCount + " active jobs.");

				// if this host is idle, take the job
				if (hostName.equalsIgnoreCase(thisHostName) && hostJobCount == 0) { return true; }

				// first host goes in as least busy
				if (leastBusyHost == null)
				{
					leastBusyHost = hostName;
					hostCount = hostJobCount;
				}
				else if (hostJobCount < hostCount)
				{
					// Only a strictly smaller count replaces the current minimum, so on a tie the
					// host listed first wins. Example: A has 3 jobs, B 1 and C 1; with this host C
					// the least busy is B and the result is false.
					hostCount = hostJobCount;
					leastBusyHost = hostName;
				}
			}

			// at this point we have most likely found that another host is more qualified
			if (thisHostName.equalsIgnoreCase(leastBusyHost))
			{
				return true;
			}
			else
			{
				DATABASE.info("Other hosts are less busy... skip job: '"
						+ acceptedMessage.getEnvelope().getSubject() + "'.");
				// Returning false makes getAcceptedMessage clear proc_host so another engine can
				// take the message.
				return false;
			}
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error determining if we're a good candidate: '"
					+ acceptedMessage.getEnvelope().getSubject() + "'.", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		// default to taking the message
		return true;
	}

	/**
	 * putMessage - Put/reput a message into the cache and the opaque store.
	 */
	public static void putMessage(Message message)
	{
		// The cache is updated first; the store write below only updates an existing row.
		putCacheMessage(message);
		putStoreMessage(message);
	}

	public static void putMessage(Host host, String action, Message message)
	{
		putCacheMessage(message);
		// The cache is updated first, then the Messages row is inserted or updated with the given
		// host and action.
		putStoreMessage(host, action, message);
	}

	/**
	 * putStoreMessage - Update an existing message in the opaque store.
	 */
	public static void putStoreMessage(Message message)
	{
		putStoreMessage(message, null);
	}

	/**
	 * putStoreMessage - Update an existing message in the opaque store.
	 */
	public static void putStoreMessage(Message message, Listener omitListener)
	{
		// Updates only an existing row; when the uuid has no row, nothing is stored and no
		// listener is told. omitListener is skipped during signalling, typically so the caller is
		// not notified of its own change.
		String uuid = message.getUuid();
		Account account = message.getEnvelope().getTo().getFirstAccount();
		String username = null;
		if (account != null)
		{
			username = account.getUserName();
		}

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			// try to update existing entry
			ResultSet resultset = Stmt.executeQuery("SELECT username, xml, stripped FROM Messages " +
				"With( Rowlock, Updlock) WHERE uuid = " +
				"'" + escape(uuid) + "'");
			if (resultset.next())
			{
				resultset.updateString("username", username);
				resultset.updateString("xml", message.serialize());
				resultset.updateString("stripped", createStrippedMessage(message).serialize());
				resultset.updateRow();
				resultset.close();
				try
				{
					// The statement is closed and the field nulled before signalling, so the work
					// is already done when listeners run and finally does not close it a second
					// time.
					Stmt.close();
					Stmt = null;
				
					DATABASE.fine("Message updated: " + uuid);
					signalListeners(message, uuid, username, omitListener);
				}
				catch (SQLException e)
				{
					DATABASE.log(Level.FINE, "Error closing statement.", e);
				}
			}
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error storing message: " + uuid, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/**
	 * putStoreMessage - Add or update a message in the opaque store.
	 */
	public static void putStoreMessage(Host host, String action, Message message)
	{
		// Inserts or updates all columns. host records which engine stored the row; proc_host is
		// the message's own host name, or null when it has none.
		String uuid = message.getUuid();
		Envelope envelope = message.getEnvelope();
		Account account = envelope.getTo().getFirstAccount();
		String username = null;
		if (account != null)
		{
			username = account.getUserName();
		}
		String procHost = null;
		Host messageHost = message.getHost();
		if (messageHost != null)
		{
			procHost = messageHost.getName();
		}
		
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt
					.executeQuery("SELECT uuid, host, proc_host, username, action, subject, priority, xml, stripped FROM Messages WHERE uuid = '"
							+ escape(uuid) + "'");
			if (resultset.next())
			{
				resultset.updateString("host", host.getName());
				resultset.updateString("proc_host", procHost);
				resultset.updateString("username", username);
				resultset.updateString("action", action);
				resultset.updateString("subject", envelope.getSubject());
				resultset.updateInt("priority", message.getPriority());
				resultset.updateString("xml", message.serialize());
				resultset.updateString("stripped", createStrippedMessage(message).serialize());
				resultset.updateRow();
				DATABASE.fine("Message updated: " + uuid);
			}
			else
			{
				resultset.moveToInsertRow();
				resultset.updateString("uuid", uuid);
				resultset.updateString("host", host.getName());
				resultset.updateString("proc_host", procHost);
				resultset.updateString("username", username);
				resultset.updateString("action", action);
				resultset.updateString("subject", envelope.getSubject());
				resultset.updateInt("priority", message.getPriority());
				resultset.updateString("xml", message.serialize());
				resultset.updateString("stripped", createStrippedMessage(message).serialize());
				resultset.insertRow();
				DATABASE.fine("Message added: " + uuid);
			}
			resultset.close();

			// Listeners are signalled after both an insert and an update, with no listener
			// omitted.
			signalListeners(message, uuid, username, null);
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error storing message: " + uuid, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/**
	 * removeMessage - Remove an existing message from the opaque store.
	 * 
	 * @return the message that was removed.
	 */
	public static Message removeMessage(String uuid)
	{
		// On a cache hit the message is only tagged with a REMOVE request and returned, while the
		// row stays. On a miss, a message processed by another registered engine is removed there
		// over RMI; otherwise it is deleted from the local store.
		if (uuid == null)
		{
			return null;
		}

		Message message = getCacheMessage(uuid);
		if (message != null)
		{
			message.setObject(new MessageRequest(MessageRequest.REMOVE));
		}
		else
		{
			message = getStoreMessage(uuid);
			Host host = (message == null) ? null : message.getHost();
			// Cleared so that the return value comes either from the remote engine's answer or
			// from the local removal below.
			message = null;

			if (host != null && !host.equals(Service.getHost()))
			{
				// The remote call is made only when that host still has a row in Hosts.
				if (getHost(host.getName()) != null)
				{
					RemoteManager remoteManager = RemoteManager.getRemoteManager();
					if (remoteManager != null)
					{
						Remote remote = remoteManager.getRemote(host);
						if (remote != null)
						{
							DATABASE.fine("Sending REMOVE command to '" + host.getName() + "'.");
							String xml = null;
							try
							{
								xml = remote.sendMessageRequest(uuid, MessageRequest.REMOVE);
							}
							catch (RemoteException e)
							{
								DATABASE.log(Level.SEVERE, "Could not send REMOVE command to '" + host.getName() + "'.", e);
							}

							try
							{
								if (xml != null) message = new Message(xml);
							}
							catch (MdmlException e)
							{
								DATABASE.log(Level.SEVERE, "Could not parse message xml.", e);
							}
						}
					}
				}
			}

			if (message == null)
			{
				// Also reached when the remote call failed or gave nothing, so the row is removed
				// locally instead.
				message = removeStoreMessage(uuid);
			}
		}

		return message;
	}

	/**
	 * removeCacheMessage - Variant of removeMessage() that removes a message from the cache but not from the store.
	 * 
	 * @return the message that was removed.
	 */
	public static Message removeCacheMessage(String uuid)
	{
		// Removes only the first cached message whose uuid matches, and returns it; the store is
		// untouched. Returns null when there is no match or on any error.
		try
		{
			Uuid messageUuid = new Uuid(uuid);
			synchronized (cache)
			{
				for (int i = 0; i < cache.size(); i++)
				{
					Message message = (Message) cache.getKey(i);
					String cacheUuid = message.getUuid();
					if (messageUuid.equals(cacheUuid))
					{
						cache.remove(i);
						DATABASE.fine("Message removed from cache: '"
								+ message.getEnvelope().getSubject() + "'");
						return message;
					}
				}
			}
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error removing message from cache", e);
		}

		return null;
	}

	/**
	 * Removes the entry by the message object itself, without a uuid lookup.
	 */
	public static void removeCacheMessage(Message message)
	{
		synchronized (cache)
		{
			if (cache.containsKey(message))
			{
				cache.remove(message);
				DATABASE.fine("Message removed from cache: '"
						+ message.getEnvelope().getSubject() + "'");
			}
		}
	}

	/**
	 * removeStoreMessage - Remove an existing message from the opaque store.
	 * 
	 * @return the message that was removed.
	 */
	public static Message removeStoreMessage(String uuid)
	{
		// Deletes the row and then every file and rendition the message's contents refer to,
		// without regard to reference counts. It also clears the message's stored files for each
		// named stage and signals listeners. Returns the removed message, or null.
		if (uuid == null)
		{
			return null;
		}

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt.executeQuery("SELECT xml FROM Messages WHERE uuid = '" + escape(uuid) + "'");
			Message message = null;
			if (resultset.next())
			{
				String xml = resultset.getString("xml");
				message = new Message(xml);
				resultset.deleteRow();

				Content[] contents = message.getParcel().getContents();
				for (int i = 0; i < contents.length; i++)
				{
					// remove replication file references
					net.sylerix.mdml.File[] replications = contents[i].getFiles();
					for (int j = 0; j < replications.length; ++j)
					{
						net.sylerix.mdml.File[] renditions = replications[j].getFiles();
						for (int k = 0; k < renditions.length; ++k)
						{
							// Renditions are removed before the replication that holds them.
							removeFile(renditions[k]);
						}
						removeFile(replications[j]);
					}

					StorageManager.cleanStoreFiles(message, "localize");
					StorageManager.cleanStoreFiles(message, "transcode");
					StorageManager.cleanStoreFiles(message, "delivery");
					StorageManager.cleanStoreFiles(message, "notify");
				}

				signalListeners(message, uuid, null, null);

				DATABASE.fine("Message removed from store: " + uuid);
			}
			resultset.close();
			return message;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error removing message: " + uuid, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return null;
	}

	/**
	 * putHost - Insert or update a host.
	 */
	public static void putHost(Host host)
	{
		// Inserts or updates by host name; a host without a name is ignored.
		String hostname = host.getName();
		if (hostname == null)
		{
			return;
		}

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt.executeQuery("SELECT xml, host FROM Hosts WHERE host = '"
					+ escape(hostname) + "'");
			if (resultset.next())
			{
				resultset.updateString("xml", host.serialize());
				resultset.updateRow();
				DATABASE.fine("Host updated: " + hostname);
			}
			else
			{
				resultset.moveToInsertRow();
				resultset.updateString("host", hostname);
				resultset.updateString("xml", host.serialize());
				resultset.insertRow();
				DATABASE.fine("Host added: " + hostname);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error registering host: " + hostname, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/**
	 * removeHost - Remove a host.
	 */
	public static void removeHost(Host host)
	{
		// While getHostsWithLocks holds its exclusive lock on Hosts, a delete on another
		// connection would wait for that lock. The locked connection is therefore reused, and it
		// is freed only when it came from the pool here.
		String hostname = host.getName();

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			if (hostsConn == null)
			{
				connection = getConnection();
			}
			else
			{
				connection = hostsConn;
			}
			Stmt = connection.createStatement();

			Stmt.execute("DELETE FROM Hosts WHERE host = '" + escape(hostname) + "'");

			DATABASE.fine("Host deregistered: " + hostname);
		}
		catch (SQLException e)
		{
			DATABASE.log(Level.SEVERE, "Error deregistering engine: " + hostname, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			if (hostsConn == null)
			{
				dbConnectionPool.freeConnection(connection);
			}
		}
	}

	/**
	 * getHost - Get an existing host from the store.
	 */
	public static Host getHost(String hostname)
	{
		if (hostname == null)
		{
			return null;
		}

		Host host = null;
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			ResultSet resultset = Stmt.executeQuery("SELECT xml FROM Hosts WHERE host = '" + escape(hostname)
					+ "'");
			if (resultset.next())
			{
				String xml = resultset.getString("xml");
				host = new Host(xml);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting host:", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return host;
	}

	/**
	 * getHosts - Get all hosts except the one specified.
	 */
	public static Host[] getHosts(Host exculdeHost)
	{
		// With no host to exclude, the condition host != '' keeps every host with a non-empty
		// name.
		String exculdeHostName = "";
		if (exculdeHost != null)
		{
			exculdeHostName = exculdeHost.getName();
		}

		Vector hostVector = new Vector();
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultset = Stmt.executeQuery("SELECT xml FROM Hosts WHERE host != '"
					+ escape(exculdeHostName) + "'");
			while (resultset.next())
			{
				String xml = resultset.getString("xml");
				Host host = new Host(xml);
				hostVector.addElement(host);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting hosts", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		Host[] hostArray = new Host[hostVector.size()];
		hostVector.copyInto(hostArray);
		return hostArray;
	}

	public static Host[] getHostsWithLocks(Host exculdeHost)
	{
		// Opens a transactional connection with autocommit off and reads Hosts with TABLOCKX and
		// HOLDLOCK. That keeps the whole table exclusively locked until closeHostsLock commits, so
		// other engines wait on Hosts meanwhile. The host argument must be non-null.
		String exculdeHostName = exculdeHost.getName();

		Vector hostVector = new Vector();
		Statement Stmt = null;
		hostsConn = null;

		try
		{
			hostsConn = getConnection(true);
			hostsConn.setAutoCommit(false);

			Stmt = hostsConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultset = Stmt
					.executeQuery("SELECT xml FROM Hosts With( TABLOCKX, holdlock) WHERE host != '"
							+ escape(exculdeHostName) + "'");
			while (resultset.next())
			{
				String xml = resultset.getString("xml");
				Host host = new Host(xml);
				hostVector.addElement(host);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting hosts with locks.", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
		}

		Host[] hostArray = new Host[hostVector.size()];
		hostVector.copyInto(hostArray);
		return hostArray;
	}

	/**
	 * Commits and closes the locked connection, which ends the lock. The connection is closed
	 * directly and not returned to the pool. A second call, or one with no lock held, returns at
	 * once.
	 */
	public static void closeHostsLock()
	{
		// only allow single use of these locks,
		if (hostsConn == null) return;

		try
		{
			hostsConn.commit();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error committing DB changes.", e);
		}

		try
		{
			hostsConn.close();
		}
		catch (SQLException e)
		{
			DATABASE.log(Level.FINE, "Error closing connection.", e);
		}
		hostsConn = null;
	}

	/**
	 * putRemoteMessage - Add a new message to the opaque store for the specified host.
	 */
	public static void putRemoteMessage(String host, Message message)
	{
		// Inserts or updates the RemoteMessages row for the message uuid, storing the host name as
		// given.
		String messageId = message.getUuid();

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt.executeQuery("SELECT * FROM RemoteMessages WHERE uuid = '"
					+ escape(messageId) + "'");
			if (resultset.next())
			{
				// message already in RemoteMessages table. Update with current XML
				resultset.updateString("host", host);
				resultset.updateString("xml", message.serialize());
				resultset.updateRow();
				DATABASE.fine("RemoteMessages table updated for host '" + host + "': " + messageId);
			}
			else
			{
				// message not in RemoteMessages table. Add.
				resultset.moveToInsertRow();
				resultset.updateString("uuid", messageId);
				resultset.updateString("host", host);
				resultset.updateString("xml", message.serialize());
				resultset.insertRow();
				DATABASE.fine("Message added to RemoteMessages table for host '" + host + "': " + messageId);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error adding Message to RemoteMessages table for host '" + host
					+ "' : " + messageId, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}
	
	/**
	 * putFileRecoveryTime - Update an existing entry (or add a new one) to the FileRecovery table.
	 */
	public static void putFileRecoveryTime(String monitor, Account account, long time)
	{
		// Every part of the key must be present and non-empty, or nothing is stored. The key joins
		// monitor, user and factory with "-", for example "m1-u1-f1".
		if (monitor == null || monitor.length() == 0) return;
		if (account == null) return;
		String username = account.getUserName();
		if (username == null || username.length() == 0) return;
		Factory factory = account.getFactory();
		if (factory == null) return;
		String factoryName = factory.getName();
		if (factoryName == null || factoryName.length() == 0) return;
		
		String key = monitor + "-" + username + "-" + factoryName;
		
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			
			ResultSet resultset = Stmt.executeQuery("SELECT * FROM FileRecovery WHERE mon_user_fac = '"
														+ escape(key) + "'");
			if (resultset.next())
			{
				// entry already in FileRecovery table. Update time only.
				resultset.updateLong("time", time);
				resultset.updateRow();
				DATABASE.fine("FileRecovery table updated for '" + key + "', time = " + time);
			}
			else
			{
				// entry not in FileRecovery table. Add.
				resultset.moveToInsertRow();
				resultset.updateString("mon_user_fac", key);
				resultset.updateString("monitor", monitor);
				resultset.updateString("username", username);
				resultset.updateString("factory", factoryName);
				resultset.updateLong("time", time);
				resultset.insertRow();
				DATABASE.fine("Time (" + time + ") added to FileRecovery table for '" + key + "'.");
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error adding Time to FileRecovery table for '" + key + "': ", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
		
		return;
	}
	
	/**
	 * getFileRecoveryTime - Get the time from the FileRecovery table.
	 */
	public static long getFileRecoveryTime(String monitor, Account account)
	{
		// Returns 0 when the account or its factory is missing. Note the argument order of the
		// method it calls: username, factory, then monitor.
		long time = 0;
		if (account == null) return time;
		String username = account.getUserName();
		Factory factory = account.getFactory();
		if (factory == null) return time;
		String factoryName = factory.getName();
		
		return getFileRecoveryTime(username, factoryName, monitor);
	}
	
	/**
	 * getFileRecoveryTime - Get the time from the FileRecovery table.
	 */
	public static long getFileRecoveryTime(String username, String factoryName, String monitor)
	{
		long time = 0;
		if (username == null || username.length() == 0) return time;
		if (factoryName == null || factoryName.length() == 0) return time;
		if (monitor == null || monitor.length() == 0) return time;
		
		// Built exactly as in putFileRecoveryTime, so a stored time is found again. A missing row
		// or an error gives 0.
		String key = monitor + "-" + username + "-" + factoryName;

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt.executeQuery("SELECT time FROM FileRecovery WHERE mon_user_fac = '"
														+ escape(key) + "'");
			if (resultset.next())
			{
				// entry already in FileRecovery table. Read it.
				time = resultset.getLong("time");
				DATABASE.fine("Time (" + time + ") retrieved from FileRecovery table for '" + key + "'.");
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting Time from FileRecovery table for '" + key + "': ", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return time;
	}
	
	/**
	 * updateFileRecoveryTable - cleans out non-existent user/factory/monitors from the FileRecovery table.
	 */
	private static void updateFileRecoveryTable(User user)
	{
		// Loads every factory and monitor pair stored for the user, compares them with the
		// factories and monitors the account has now, and deletes the pairs that no longer exist.
		// Example: a row for f1/m2, while f1 now has only m1, is deleted.
		if (user == null) return;
		Account account = user.getAccount();
		if (account == null) return;
		String username = account.getUserName();
		if (username == null || username.length() == 0) return;

		DATABASE.fine("updateFileRecoveryTable for user: " + username);
		
		// get FileRecovery entries for this username
		Connection connection = null;
		try
		{
			connection = getConnection();
		
			Statement Stmt = null;
			Vector storedFactories = new Vector();
			Vector storedMonitors = new Vector();
			
			try
			{
				Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				ResultSet resultset = Stmt.executeQuery("SELECT factory, monitor FROM FileRecovery WHERE username = '"
															+ escape(username) + "'");
				while (resultset.next())
				{
					String factory = resultset.getString("factory");
					String monitor = resultset.getString("monitor");
					storedFactories.addElement(factory);
					storedMonitors.addElement(monitor);
				}
				resultset.close();
			}
			catch (Exception e)
			{
				DATABASE.log(Level.SEVERE, "Error getting FileRecovery table entries for Username '" + username + "': ", e);
				// Returning here still frees the connection through the outer finally.
				return;
			}
			finally
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			
			// get the factory names and their monitors
			if (storedFactories.size() == 0) return;
			
			// monitors holds one list of names per factory, at the same index as that factory's
			// name in factoryNames.
			Factory[] factories = user.getFactories();
			Vector factoryNames = new Vector();
			Vector monitors = new Vector();
			Vector monitorNames;
			for (int i = 0; i < factories.length; ++i)
			{
				factoryNames.add(factories[i].getName());
				Monitor[] monitorArr = factories[i].getMonitors();
				monitorNames = new Vector();
				for (int j = 0; j < monitorArr.length; ++j)
					monitorNames.add(monitorArr[j].getName());
				monitors.add(monitorNames);
			}
			
			// compare the stored factory/monitor with what the user has
			Vector stored = new Vector();
			for (int i = 0; i < storedFactories.size(); ++i)
			{
				// indexOf finds the first factory with that name, so a duplicate factory name is
				// checked against the first one's monitors.
				int index = factoryNames.indexOf((String)storedFactories.get(i));
				if (index == -1)
				{
					stored.add(new Boolean(false));
				}
				else
				{
					Vector monitorVector = (Vector)monitors.get(index);
					if (monitorVector.contains((String)storedMonitors.get(i)))
						stored.add(new Boolean(true));
					else
					{
						stored.add(new Boolean(false));
					}
				}
			}
			
			// remove the unmatched factory/monitor entries from the FileRecovery table.
			for (int i = 0; i < stored.size(); ++i)
			{
				// stored lines up with storedFactories and storedMonitors by index.
				if (!((Boolean)stored.get(i)).booleanValue())
				{
					String factory = (String)storedFactories.get(i);
					String monitor = (String)storedMonitors.get(i);
					try
					{
						Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
						// Deletes by user, factory and monitor, which removes every row with that
						// pair, duplicates included.
						Stmt.execute("DELETE FROM FileRecovery WHERE username = '" + escape(username) + "' AND factory = '" + escape(factory) + "' AND monitor = '" + escape(monitor) + "'");
						DATABASE.fine("Table entry removed for '" + username + "', '" + factory + "', '" + monitor + "'.");
					}
					catch (Exception e)
					{
						DATABASE.log(Level.SEVERE, "Error deleting entry from FileRecovery table for '" + username + "', '" + factory + "', '" + monitor + "'.", e);
					}
					if (Stmt != null)
					{
						Stmt.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting DB Connection for '" + username + "': ", e);
		}
		finally
		{
			dbConnectionPool.freeConnection(connection);
		}
	}
	
	private static void removeFileRecoveryTableUser(String username)
	{
		// Removes every FileRecovery row of the user; called by removeUser after the account is
		// deleted.
		if (username == null || username.length() == 0) return;

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();
			Stmt = connection.createStatement();
			Stmt.execute("DELETE FROM FileRecovery WHERE username = '" + escape(username) + "'");
			DATABASE.fine("Table entries for '" + username + "' removed.");
		}
		catch (SQLException e)
		{
			DATABASE.log(Level.SEVERE, "Error deleting user '" + username + "' from FileRecovery table: ", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
		
		return;
	}
	
	/**
	 * getTakeoverMessages - Get an array of the messages in the Messages table that are in progress on the given host.
	 */
	public static Message[] getTakeoverMessages(String hostName)
	{
		// Returns the messages the given host has claimed that are still in progress, that is
		// neither complete nor accept. The result is never null; it is empty on error.
		Vector messageVector = new Vector();

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			DATABASE.fine("Getting takeover messages from Messages table for Host '" + hostName + "'.");
			
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultset = Stmt.executeQuery("SELECT xml FROM Messages WHERE ((action != 'complete') AND (action != 'accept')) AND "
														+ "proc_host = '" + escape(hostName) + "'");
			while (resultset.next())
			{
				String xml = resultset.getString("xml");
				Message message = new Message(xml);
				messageVector.addElement(message);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting host '" + hostName + "' messages from Messages table: ", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		Message[] messageArray = new Message[messageVector.size()];
		messageVector.copyInto(messageArray);
		return messageArray;
	}
	
	/**
	 * getRemoteMessage - Get a message from the RemoteMessages table.
	 */
	public static Message getRemoteMessage(String uuid)
	{
		// Returns null for a null uuid, a uuid with no row, or any error.
		if (uuid == null)
		{
			return null;
		}

		Message message = null;
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			DATABASE.fine("Getting Message " + uuid + " from RemoteMessages table.");
			
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultset = Stmt.executeQuery("SELECT xml FROM RemoteMessages WHERE uuid = '"
														+ escape(uuid) + "'");
			if (resultset.next())
			{
				String xml = resultset.getString("xml");
				message = new Message(xml);
			}
			resultset.close();
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting Message '" + uuid + "' from RemoteMessages table: ", e);
			return null;
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return message;
	}
	
	public static void removeRemoteMessage(Message message)
	{
		// Messages without a uuid are ignored.
		if (message == null) return;
		String uuid = message.getUuid();
		if (uuid == null) return;

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			Stmt.execute("DELETE FROM RemoteMessages WHERE uuid = '" + escape(uuid) + "'");

			DATABASE.fine("Removed '" + message.getEnvelope().getSubject() + "' from RemoteMessages table.");
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error removing message from RemoteMessages table: " + uuid, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return;
	}
	
	/**
	 * putSetting - Add an entry to the Settings table in the opaque store.
	 */
	public static boolean putSetting(String registryPath, Parameter parameter)
	{
		// Inserts or updates the row keyed by registryPath. Returns true on success, and false for
		// null arguments or on any error.
		if (registryPath == null) return false;
		if (parameter == null) return false;

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt.executeQuery("SELECT registry_path, parameter_xml FROM Settings WHERE registry_path = '"
														+ escape(registryPath) + "'");
					
			if (resultset.next())
			{
				resultset.updateString("parameter_xml", parameter.serialize());
				resultset.updateRow();
				DATABASE.fine("Settings table updated for '" + registryPath + "'.");
			}
			else
			{
				resultset.moveToInsertRow();
				resultset.updateString("registry_path", registryPath);
				resultset.updateString("parameter_xml", parameter.serialize());
				resultset.insertRow();
				DATABASE.fine("Entry added to Settings table updated for '" + registryPath + "'.");
			}
			resultset.close();
			return true;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error adding entry to Settings table for '" + registryPath + "'.", e);
			return false;
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/**
	 * putSettingsArray - Update the Settings table entries using the provided array.
	 */
	public static boolean putSettingsArray(Array settingsArray)
	{
		if (settingsArray == null) return false;
		
		// Only rows that already exist are updated. A row matches a parameter when its
		// registry_path equals path + "/" + key, for example "/a/b" and "period" give
		// "/a/b/period". Parameters without a row are not inserted.
		Element[] elements = settingsArray.getElements(Parameter.class);

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt.executeQuery("SELECT registry_path, parameter_xml FROM Settings ORDER BY registry_path");
					
			while (resultset.next())
			{
				// Every row is checked against every parameter, so the work grows with rows times
				// parameters.
				for (int i = 0; i < elements.length; ++i)
				{
					Parameter param = (Parameter) elements[i];
					String key = param.getPath() + "/" + param.getKey();
					if (key.equals(resultset.getString("registry_path")))
					{
						resultset.updateString("parameter_xml", param.serialize());
						resultset.updateRow();
					}
				}
			}
			DATABASE.fine("Settings table updated in bulk.");
			resultset.close();
			return true;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error updating Settings table. ", e);
			return false;
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}
	
	/**
	 * getSetting - Get an entry from the Settings table.
	 */
	public static Parameter getSetting(String registryPath)
	{
		// Returns null when the path has no row, or on any error.
		if (registryPath == null) return null;
		
		Parameter parameter = null;
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultset = Stmt.executeQuery("SELECT parameter_xml FROM Settings WHERE registry_path = '"
														+ escape(registryPath) + "'");
			if (resultset.next())
			{
				String xml = resultset.getString("parameter_xml");
				parameter = new Parameter(xml);
			}
			resultset.close();
			return parameter;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting entry from Settings table for '" + registryPath + "'.", e);
			return null;
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}
	}

	/**
	 * getSettingsArray - Get an array containing all the FlipFactory global settings.
	 */
	public static Array getSettingsArray()
	{
		// Returns every stored Parameter ordered by registry path, or null on any error.
		DATABASE.fine("Getting FlipFactory global Settings.");
		
		Connection connection = null;
		Statement Stmt = null;
		
		try
		{
			Array array = new Array();
			
			connection = getConnection();
			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultset = Stmt.executeQuery("SELECT parameter_xml FROM Settings ORDER BY registry_path");
			while (resultset.next())
			{
				String xml = resultset.getString("parameter_xml");
				Parameter parameter = new Parameter(xml);
				array.addElement(parameter);
			}
			resultset.close();
			return array;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting Settings.", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return null;
	}

	/**
	 * signalListeners - This signals listeners and enables Listeners on other engines.
	 */
	public static void signalListeners(Message message, String uuid, String user, Listener listener)
			throws RemoteException
	{
		// Local listeners are called first, each except the one given; the comparison is by
		// reference.
		Enumeration enums = listeners.elements();
		while (enums.hasMoreElements())
		{
			DATABASE.fine("Updating local listeners for username '" + user + "'.");
			Listener listener2 = (Listener) enums.nextElement();
			if (listener2 != listener)
			{
				// Runs on the caller's thread. A runtime exception from a listener skips the
				// remaining listeners and the remote signal, and reaches the caller.
				listener2.storeChanged(uuid, user);
			}
		}

		if (message == null) return;
		// signal listener on remote engine.
		Monitor monitor = message.getEnvelope().getFrom().getMonitor();
		Host host = monitor == null ? null : monitor.getHost();

		// dead host or not engine host
		if (host == null) return;

		// signal remote host
		if (host.equals(Service.getHost())) return;

		String hostname = host.getName();
		try
		{
			RemoteManager remoteManager = RemoteManager.getRemoteManager();
			if (remoteManager == null)
			{
				DATABASE.log(Level.SEVERE, "No Remote Manager.");
				return;
			}

			Remote remote = remoteManager.getRemote(host);
			if (remote == null)
			{
				DATABASE.log(Level.WARNING, "Unable to signal remote host '" + hostname + "'.");
				return;
			}
			
			DATABASE.fine("Signaling user '" + user + "' remote listeners on host '" + hostname + "'.");
			// Errors here are logged, not thrown, so a remote engine that cannot be reached does
			// not fail the local store operation.
			remote.signalListeners(uuid, user);
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error signaling listeners on remote engine: " + hostname, e);
		}
	}

	/**
	 * trace - Enable PRINT tracing to the database tracer.
	 * 
	 * @param level the high/low threshold for which tracing is enabled.
	 */
	public void trace(Level level, PrintWriter printer)
	{
		// A null level makes the logger inherit. The loop then walks up the parents to find the
		// level actually in force, for example INFO from the root, and reports it.
		Logger logger = DATABASE;
		logger.setLevel(level);
		while (level == null)
		{
			level = logger.getLevel();
			if (level == null) logger = logger.getParent();
			if (logger == null) break;
		}
		printer.println("database trace level changed to: " + (level == null ? "unknown" : level.toString()));
	}

	/**
	 * getDatabaseSize - Sees how large the database is relative to the max allowed size.
	 */
	public static String getDatabaseSize()
	{
		// Returns "" unless the server's edition is a desktop or express one; the size limit used
		// depends on the version prefix and the edition. On any error the result is also "".
		Connection connection = null;
		Statement Stmt = null;
		String perc = "";

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultset = Stmt
					.executeQuery("SELECT CAST(SERVERPROPERTY('productversion') AS VARCHAR) , CAST(SERVERPROPERTY('edition') AS VARCHAR)");
			String version = null;
			String edition = null;
			double usedBytes = 0;
			int isExpress = 0;
			if (resultset.next())
			{
				version = resultset.getString(1);
				edition = resultset.getString(2);
				isExpress = edition.indexOf("Desktop Engine");
				if (isExpress < 0) isExpress = edition.indexOf("Express Edition");
			}
			resultset.close();

			if (isExpress >= 0)
			{
				double maxDbSize;
				if (version.startsWith("8") && edition.startsWith("Desktop")) maxDbSize = 2.0E10;
				else if (version.startsWith("9")
						&& (edition.startsWith("Desktop") || edition.startsWith("Express"))) maxDbSize = 4.0E10;
				else maxDbSize = 1.0E13;
				double curPerc = usedBytes * 1.0E6 / maxDbSize;
				if (curPerc > .8) perc = Double.toString(curPerc * 100) + "%";
			}
		}
		catch (Exception e)
		{
			DATABASE.log(Level.WARNING, "Error retrieving database size information.", e);
			perc = "";
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{}
			dbConnectionPool.freeConnection(connection);
		}

		return perc;
	}

	/**
	 * Empties newEclipseRecords, copies the input rows into it, and returns the new rows whose
	 * copyid is not in oldEclipseRecords, one per distinct row and ordered by spot time. Rows that
	 * fail to insert are skipped; any other failure returns null.
	 */
	public static ResultSet getEclipseRecords(ResultSet inResult)
	{
		Connection connection = null;
		Statement Stmt = null;
		String query = "";

		ResultSet resultSet = null;
		try
		{
			connection = getConnection();
			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			Stmt.executeUpdate("DELETE FROM newEclipseRecords");
			if (Stmt != null) Stmt.close();

			while (inResult.next())
			{
				try
				{
					String copyId = inResult.getString("copyid");
					String copyTitle = inResult.getString("copytitle");
					String copyLength = Integer.toString(inResult.getInt("copylength"));
					String isciicode = inResult.getString("isciicode");
					if (isciicode == null)
					{
						// if null, extract from copytitle
						isciicode = copyTitle;
						// A missing code is taken from the first word of the title, so "ABC123
						// Spring promo" gives "ABC123". A title with no space, or one starting
						// with a space, is used whole.
						int index = isciicode.indexOf(" ");
						if (index > 0) isciicode = isciicode.substring(0, index);
					}
					// getDate returns a java.sql.Date, whose toString is yyyy-mm-dd, so the time
					// of day is not stored.
					String datetime = inResult.getDate("spotdatetime").toString();
					inResult.getDate("spotdatetime");
					String update = "insert into newEclipseRecords "
							+ "(copyid, copylength, copytitle, isciicode, spotdatetime) "
							+ "values('"
							+ escape(copyId)
							+ "','"
							+ copyLength
							+ "','"
							+ escape(copyTitle)
							+ "','"
							+ escape(isciicode)
							+ "','"
							+ datetime + "')";

					Stmt = connection.createStatement();
					Stmt.executeUpdate(update);
				}
				catch (SQLException e)
				{
					e.getMessage();
				}
			}
			if (Stmt != null) Stmt.close();

			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The result lists new records whose copyid is not yet in oldEclipseRecords, ordered
			// by spot time. The caller gets a copy, read after the connection has gone back to
			// the pool.
			query = "SELECT DISTINCT(copyid), copylength, copytitle, isciicode, spotdatetime from newEclipseRecords where copyid not in(SELECT copyid from oldEclipseRecords) order by spotdatetime";
			CachedRowSet records = RowSetProvider.newFactory().createCachedRowSet();
			// The cached row set holds all rows in memory, so the caller can read and rewind it
			// after the connection is back in the pool.
			records.populate(Stmt.executeQuery(query));
			resultSet = records;
		}
		catch (Exception e)
		{}
		finally
		{
			dbConnectionPool.freeConnection(connection);
		}
		return resultSet;
	}

	/**
	 * putEclipseRecords - inserts the records of the result set into the oldEclipseRecords table. Old records, that have
	 * spotdatetime < cutoff, are removed.
	 * 
	 * @param inResult
	 * @param cutoff
	 * @return true.
	 */
	public static boolean putEclipseRecords(ResultSet inResult, String cutoff)
	{
		// Deletes old records whose spot time is before the cutoff, then rewinds the input and
		// inserts every row. The input must allow beforeFirst, as the cached row set from
		// getEclipseRecords does. Always returns true, even when steps fail.
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();

			String del_update = "DELETE from oldEclipseRecords WHERE spotdatetime < " + "'" + escape(cutoff) + "'";
			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			Stmt.executeUpdate(del_update);

			inResult.beforeFirst();
			while (inResult.next())
			{
				try
				{
					String copyId = inResult.getString("copyid");
					String copyTitle = inResult.getString("copytitle");
					String copyLength = inResult.getString("copylength");
					String isciicode = inResult.getString("isciicode");
					String datetime = inResult.getDate("spotdatetime").toString();

					String insertUpdate = "insert into oldEclipseRecords "
							+ "(copyid, copylength, copytitle, isciicode, spotdatetime) "
							+ "values('"
							+ escape(copyId)
							+ "','"
							+ escape(copyLength)
							+ "','"
							+ escape(copyTitle)
							+ "','"
							+ escape(isciicode)
							+ "','"
							+ datetime + "')";

					Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					Stmt.executeUpdate(insertUpdate);

				}
				catch (SQLException e)
				{}
			}
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{}
			dbConnectionPool.freeConnection(connection);
		}
		return true;
	}

	/**
	 * getDBSemaphoreCount - Get the current semaphore count. Expired semaphores are released.
	 */
	public static synchronized int getDBSemaphoreCount(String name)
	{
		// synchronized only serializes callers in this JVM; other engines coordinate through the
		// table itself.
		Connection connection = null;
		Statement Stmt = null;
		int count = 0;
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());

		try
		{
			connection = getConnection();
			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet resultset = Stmt.executeQuery("SELECT count(*) AS EXPR1 FROM dbSemaphore WHERE name = " +
				"'" + escape(name) + "'");
			// A count above zero is checked for expiry. When the first row found has expired,
			// every row with the name is deleted and 0 is returned. Example: a lease that expired
			// at 10:00, checked at 10:01, frees the name.
			if (resultset.first())
			{
				count = resultset.getInt("EXPR1");
				if (count > 0)
				{
					resultset = Stmt.executeQuery("SELECT expires FROM dbSemaphore WHERE name = " +
							"'" + escape(name) + "'");
					if (resultset.first())
					{
						Timestamp expiredTime = resultset.getTimestamp("expires");
						if (expiredTime.compareTo(currentTime) < 0)
						{
							giveDBSemaphore(name, 0);
							count = 0;
						}
					}
				}
			}
		}
		catch (SQLException e)
		{
			e.getMessage();
		}
		catch (Throwable e)
		{}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{}
			dbConnectionPool.freeConnection(connection);
		}

		return count;
	}

	/**
	 * DBSemaphore methods.
	 * 
	 * @param name :Semophore name.
	 * @param leaseTime :unused, the lease is 15 minutes from now.
	 * @return the identifier of the lock, an ID:expires combo that is used to renew a lease.
	 */
	public static synchronized String takeDBSemaphore(String name, int leaseTime)
	{

		// Always inserts a new row expiring 15 minutes ahead (900000 ms); whether someone else
		// already holds the name is left to getDBSemaphoreCount. Returns "ID:expires", or null on
		// failure.
		String id = null;
		Connection connection = null;
		Statement Stmt = null;

		long minTime = (long) (15 * 60 * 1000); // 15 min semaphore wait time
		try
		{
			connection = getConnection();
			Timestamp currentTime = new Timestamp(System.currentTimeMillis());
			long expiredTime = currentTime.getTime() + minTime;
			Timestamp expTime = new Timestamp(expiredTime);

			// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.f form, which serves both as the
			// inserted literal and as the key for reading the row back.
			String insert = "insert into dbSemaphore (name, expires) values(" + "'" + escape(name) + "','" + expTime + "')";
			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			Stmt.executeUpdate(insert);

			// The row is read back by name and exact expiry to get the identity ID assigned to
			// this insert.
			String update = "SELECT ID, name, expires FROM dbSemaphore" + " WHERE name = " + "'" + escape(name) + "'" +
				" AND expires = " + "'" + expTime + "'";
			ResultSet resultset = Stmt.executeQuery(update);
			if (resultset.first())
			{
				String intID = resultset.getString("ID");
				Timestamp expires = Timestamp.valueOf(resultset.getString("expires"));
				id = intID + ":" + expires.toString();
			}
		}
		catch (SQLException e)
		{
			e.getMessage();
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{}
			dbConnectionPool.freeConnection(connection);
		}
		return id;
	}

	/**
	 * giveSemaphore - This will give or in other words, "unlock" all semaphores with the given name.
	 * 
	 * @param name The name of the semaphore.
	 * @param leaseTime unused
	 */
	public static void giveDBSemaphore(String name, int leaseTime)
	{
		// Deletes every row with the name, so all holders are released, not only the caller.
		Connection connection = null;
		Statement Stmt = null;

		try
		{
			connection = getConnection();
			String query = "DELETE FROM dbSemaphore where name = " + "'" + escape(name) + "'";
			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			Stmt.executeQuery(query);
		}
		catch (SQLException e)
		{}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{}
			dbConnectionPool.freeConnection(connection);
		}

	}

	/**
	 * giveSemaphore - This will give or in other words, try to "unlock" a semaphore. Allows for deletion of the semaphore if one
	 * has it.
	 * 
	 * @param wantID ID of the locked semaphore.
	 */
	public static void giveDBSemaphore(String wantID)
	{
		Connection connection = null;
		Statement Stmt = null;
		// The token must contain a colon; the part before the first one is the row ID, as returned
		// by takeDBSemaphore.
		int colonPos = wantID.indexOf(":");
		String nameID = wantID.substring(0, colonPos);
		try
		{
			connection = getConnection();
			String query = "DELETE FROM dbSemaphore WHERE id = " + "'" + escape(nameID) + "'";
			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			Stmt.executeQuery(query);
		}
		catch (SQLException e)
		{}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{}
			dbConnectionPool.freeConnection(connection);
		}

	}

	/**
	 * updateDBSemaphoreLease - Extends the lease of a semaphore by 2 minutes.
	 * 
	 * @param wantID identifier returned by takeDBSemaphore
	 * @return the renewed identifier, or an empty string.
	 */
	public static String updateDBSemaphoreLease(String wantID)
	{

		Connection connection = null;

		Statement Stmt = null;
		// The token is split at the first colon, because the timestamp holds colons of its own.
		// For example, in "12:2024-01-01 10:00:00.0" the ID is "12" and the expiry is
		// "2024-01-01 10:00:00.0".
		int colonPos = wantID.indexOf(":");
		String nameID = wantID.substring(0, colonPos);
		String expDate = wantID.substring(colonPos + 1);
		String id = "";

		// The new expiry is the expiry in the token plus 2 minutes (120000 ms), not the current
		// time plus 2 minutes. A token ending 10:00:00.0 gives 10:02:00.0.
		Timestamp expires = Timestamp.valueOf(expDate);
		long minTime = (long) (2 * 60 * 1000); // 120 sec semaphore wait time
		long expiredTime = expires.getTime() + minTime;
		Timestamp newExpires = new Timestamp(expiredTime);
		try
		{
			connection = getConnection();
			String query = "UPDATE dbSemaphore SET expires = " + "'" + newExpires + "' WHERE id = " + "'" + escape(nameID)
					+ "'";
			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet resultset = Stmt.executeQuery(query);
			if (resultset.first())
			{
				String intID = resultset.getString("ID");
				Timestamp certExpires = Timestamp.valueOf(resultset.getString("expires"));
				id = intID + ":" + certExpires.toString();
			}
		}
		catch (SQLException e)
		{}
		catch (Throwable e)
		{}
		finally
		{
			dbConnectionPool.freeConnection(connection);
		}
		// Stays "" when the call fails or when no renewed row is read back.
		return id;
	}

	/**
	 * putSubmitMessage - Add a non_engine message to the database with user's host.
	 */
	public static boolean putSubmitMessage(Message message, String userHost)
	{
		// Stores the message in Messages under this host with an empty action first. It then
		// inserts or updates the Submit row, whose host column holds the user's host, or NULL.
		// Returns true only when the Submit step succeeds.
		String uuid = message.getUuid();

		Connection connection = null;
		Statement Stmt = null;

		// Put or update the message in the Messages table
		putStoreMessage(Service.getHost(), "", message);

		try
		{
			connection = getConnection();

			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet resultset = Stmt.executeQuery("SELECT uuid, host FROM Submit WHERE uuid = '" +
					escape(uuid) + "'");
			if (resultset.next())
			{
				resultset.updateString("uuid", uuid);
				if (userHost == null)
				{
					resultset.updateNull("host");
				}
				else
				{
					resultset.updateString("host", userHost);
				}
				resultset.updateRow();
				DATABASE.fine("Submit Table updated: " + message.getEnvelope().getSubject());
			}
			else
			{
				resultset.moveToInsertRow();
				resultset.updateString("uuid", uuid);
				if (userHost == null)
				{
					resultset.updateNull("host");
				}
				else
				{
					resultset.updateString("host", userHost);
				}
				resultset.insertRow();
				DATABASE.fine("Added to Submit Table: " + message.getEnvelope().getSubject());
			}
			resultset.close();
			try
			{
				Stmt.close();
				Stmt = null;
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			return true;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error updating Submit Table: " + uuid, e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return false;
	}

	public static Array getSubjects(String username, String action)
	{
		DATABASE.fine("getSubjects: action = '" + (action == null ? "null" : action)
				+ "', username = '" + (username == null ? "null" : username) + "'");

		// No host filter here, unlike the other message queries.
		String sql = "SELECT subject FROM Messages";
		if (action != null)
		{
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE action = '" + escape(action) + "'";
			}
			else
			{
				sql += " AND action = '" + escape(action) + "'";
			}
		}

		if (username != null)
		{
			if (sql.indexOf("WHERE") < 0)
			{
				sql += " WHERE username = '" + escape(username) + "'";
			}
			else
			{
				sql += " AND username = '" + escape(username) + "'";
			}
		}
		// Sorting by subject puts equal subjects next to each other, which the duplicate check
		// below relies on.
		sql += " ORDER BY subject ASC, created DESC";

		DATABASE.fine("getSubjects: query " + sql);

		Connection connection = null;
		Statement Stmt = null;

		try
		{
			Array array = new Array();

			connection = getConnection();
			Stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			ResultSet resultset = Stmt.executeQuery(sql);
			String lastSubject = null;
			while (resultset.next())
			{
				String subject = resultset.getString("subject");

				// next unique subject
				if (subject != null && !subject.equalsIgnoreCase(lastSubject))
				{
					lastSubject = subject;
					Element element = array.createChild(Element.class, "element");
					element.setText(subject);
				}
			}
			resultset.close();
			return array;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting subjects for: "
					+ (username == null ? "null" : username), e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return null;
	}

	public static String getMessageStrippedBySubject(String subject, String username)
	{
		if (subject == null)
		{
			return null;
		}

		Connection connection = null;
		Statement Stmt = null;
		try
		{
			String xml = null;
			connection = getConnection();
			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			// TOP 1 with ORDER BY created DESC picks the newest message with this subject,
			// optionally only for the given user.
			String query = "SELECT TOP 1 xml, stripped, uuid FROM Messages WHERE subject = '" + escape(subject) +
				"'";
			if (username != null)
			{
				query += " AND username = '" + escape(username) + "'";
			}
			query += " ORDER BY created DESC";
			ResultSet resultset = Stmt.executeQuery(query);
			if (resultset.next())
			{
				// A cached copy wins and is serialized in full. Otherwise the stripped column is
				// used, and it is filled and written back the first time it is missing.
				Message message = getCacheMessage(resultset.getString("uuid"));
				if (message == null)
				{
					xml = resultset.getString("stripped");
					if (xml == null)
					{
						Message message2 = new Message(resultset.getString("xml"));
						xml = createStrippedMessage(message2).serialize();
						resultset.updateString("stripped", xml);
						resultset.updateRow();
					}
				}
				else
				{
					xml = message.serialize();
				}
			}
			resultset.close();

			return xml;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting message by subject: '" + subject + "'", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return null;
	}

	public static String getMessageBySubject(String subject, String username)
	{
		if (subject == null)
		{
			return null;
		}

		Connection connection = null;
		Statement Stmt = null;
		try
		{
			String xml = null;
			connection = getConnection();
			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Same newest-row choice as getMessageStrippedBySubject, but it returns the full
			// stored XML, or the cached message when there is one.
			String query = "SELECT TOP 1 xml, uuid FROM Messages WHERE subject = '" + escape(subject) + "'";
			if (username != null)
			{
				query += " AND username = '" + escape(username) + "'";
			}
			query += " ORDER BY created DESC";
			ResultSet resultset = Stmt.executeQuery(query);
			if (resultset.next())
			{
				Message message = getCacheMessage(resultset.getString("uuid"));
				if (message == null)
				{
					xml = resultset.getString("xml");
				}
				else
				{
					xml = message.serialize();
				}
			}
			resultset.close();

			return xml;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting message by subject: '" + subject + "'", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return null;
	}

	public static boolean subjectExists(String subject, String username)
	{
		if (subject == null)
		{
			return false;
		}

		Connection connection = null;
		Statement Stmt = null;
		try
		{
			connection = getConnection();
			Stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Counts the matching rows; on any error the result is false.
			String query = "SELECT COUNT(*) FROM Messages WHERE subject = '" + escape(subject) + "'";
			if (username != null)
			{
				query += " AND username = '" + escape(username) + "'";
			}
			ResultSet resultset = Stmt.executeQuery(query);
			boolean exists = false;
			if (resultset.next() && resultset.getInt(1) > 0)
			{
				exists = true;
			}
			resultset.close();

			return exists;
		}
		catch (Exception e)
		{
			DATABASE.log(Level.SEVERE, "Error getting message by subject: '" + subject + "'", e);
		}
		finally
		{
			try
			{
				if (Stmt != null)
				{
					Stmt.close();
				}
			}
			catch (SQLException e)
			{
				DATABASE.log(Level.FINE, "Error closing statement.", e);
			}
			dbConnectionPool.freeConnection(connection);
		}

		return false;
	}

	/**
	 * This will be used to indicate that a message store has changed. The message uid is provided that implicitly identifies the
	 * message that has been stored.
	 */
	public interface Listener
	{
		/**
		 * Called with the uuid of the changed message and the user it belongs to. The user is null
		 * when a message is removed through removeStoreMessage.
		 */
		public void storeChanged(String uuid, String user);
	}

	/**
	 * Column names of the Messages table.
	 */
	public static interface Messages
	{
		public static String HOST = "host";

		public static String ACTION = "action";

		public static String USERNAME = "username";

		/**
		 * Used by getStoreMessagesArray as the default sort column; it is a plain identifier, so
		 * it passes isColumnName.
		 */
		public static String CREATED = "created";

		public static String SUBJECT = "subject";
	}

}
