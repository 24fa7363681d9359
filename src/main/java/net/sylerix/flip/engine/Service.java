package net.sylerix.flip.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.http.Server;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Host;

/**
 * The engine's start. It loads the shipped settings into the system preferences when these hold
 * no engine settings yet, builds this host and the engine-wide capability, starts the database,
 * storage, plug-ins, job stages, HTTP server, RMI interface and Bonjour registration, and then
 * serves the command console on the console port.
 */
public class Service
{
	private static Logger SERVICE = Logger.getLogger("net.sylerix.flip.engine.Service");

	private static Host host;
	private static Capability capability;

	/**
	 * The shutdown request handed down the stage queues, monitor to notify.
	 */
	public static class Stop
	{
	}

	public static Host getHost()
	{
		return host;
	}

	public static Capability getCapability()
	{
		return capability;
	}

	public static void main(String[] args)
	{
		try
		{
			loadSettings();

			host = new Host();
			host.setName(getHostName());
			capability = new Capability("<capability/>");
			// the engine's version; TranscodeManager adds a block per flip server to this one
			capability.newPrivate("net.sylerix").addParameter("version", "Version", getVersion());

			// every setting goes through the database, so it comes first
			DatabaseManager database = DatabaseManager.getDatabaseManager();
			database.init();
			// createTables takes its connection from the database initialised just above, so it
			// must follow init.
			createTables();
			Preferences engine = Preferences.systemRoot().node("/net/sylerix/flip/engine");
			// An unset path gives an empty root, and placeTemplate then places nothing.
			placeTemplate(engine.get("path", ""), "jetty/webapps/FlipFactory", "__user_template__.jnlp");
			placeTemplate(engine.node("http").get("path", ""), "", "__user_template__.html");
			database.start();

			StorageManager storage = StorageManager.getStorageManager();
			storage.init();
			storage.start();

			// the first plug-in manager loads the plug-ins
			NotifyManager notify = NotifyManager.getNotifyManager();
			TransportManager transport = TransportManager.getTransportManager();
			MonitorManager monitor = MonitorManager.getMonitorManager();
			notify.init(capability);
			transport.init(capability);

			// Each manager is initialised after the one it is handed: notify, then transcode,
			// localize and monitor.
			TranscodeManager transcode = TranscodeManager.getTranscodeManager();
			transcode.init(notify, capability);
			LocalizeManager localize = LocalizeManager.getLocalizeManager();
			localize.init(transcode);
			monitor.init(localize, capability);

			// recover() fills bounded queues, so their dispatchers must run first
			notify.start();
			transcode.start();
			localize.start();
			monitor.start();
			notify.recover();
			transcode.recover();
			localize.recover();

			DatabaseManager.upgradeAllUsers();
			DatabaseManager.automaticImports();
			Account[] accounts = DatabaseManager.getUserAccounts();
			for (int i = 0; i < accounts.length; i++)
			{
				monitor.addLocalAccountMonitors(DatabaseManager.getUser(accounts[i].getUserName()));
			}

			// Read here because the same port is announced over Bonjour; the default is 80.
			int port = Preferences.systemRoot().node("/net/sylerix/flip/engine/http").getInt("port", 80);
			try
			{
				Server http = new Server(PluginManager.getAttributes());
				http.start();
				// the host row written by RemoteManager.init must carry the HTTP port
				while (http.isAlive() && host.getSetup().getParameter("http") == null)
				{
					// Polls every 100 ms; if the server thread dies, the loop ends so startup is
					// not held forever.
					Thread.sleep(100);
				}
			}
			catch (IOException e)
			{
				SERVICE.log(Level.SEVERE, "Error creating HTTP server", e);
			}

			RemoteManager remote = RemoteManager.getRemoteManager();
			// Without a remote or Bonjour manager the engine runs without that interface.
			if (remote != null)
			{
				remote.init();
			}

			BonjourManager bonjour = BonjourManager.getBonjourManager();
			if (bonjour != null)
			{
				bonjour.RegisterService(host.getName(), port, getVersion());
				// A browse failure only loses capture-device discovery; the service still starts.
				try
				{
					bonjour.StartBrowse("_rtsp._tcp");
				}
				catch (Exception e)
				{
					SERVICE.log(Level.WARNING, "Error browsing for capture devices", e);
				}
			}

			SERVICE.info("Service started on host " + host.getName());
		}
		catch (Throwable e)
		{
			// Any failure during start, errors included, ends the process with status 1 before the
			// console opens.
			SERVICE.log(Level.SEVERE, "Service failed to start", e);
			System.exit(1);
		}

		// Does not return unless the console socket fails.
		runConsole();
	}

	/**
	 * Imports the shipped settings file unless the system preferences already hold the engine's
	 * settings.
	 */
	static void loadSettings() throws Exception
	{
		// Without its ".systemPrefs" folder a named root is silently replaced by one under java.home.
		String root = System.getProperty("java.util.prefs.systemRoot");
		if (root != null)
		{
			new File(root, ".systemPrefs").mkdirs();
		}
		// Existing settings are never overwritten; only an absent engine node makes a start import
		// the shipped file.
		if (Preferences.systemRoot().nodeExists("/net/sylerix/flip/engine"))
		{
			return;
		}
		InputStream in = Service.class.getResourceAsStream("settings.xml");
		try
		{
			Preferences.importPreferences(in);
		}
		finally
		{
			in.close();
		}
		// Writes the imported nodes to the backing store now rather than at some later sync.
		Preferences.systemRoot().flush();
		SERVICE.info("Loaded the shipped settings");
	}

	private static String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			SERVICE.log(Level.WARNING, "Error getting the host name", e);
			return "localhost";
		}
	}

	/**
	 * Creates each table of the shipped schema that the database does not have yet.
	 */
	private static void createTables() throws IOException, SQLException
	{
		InputStream in = Service.class.getResourceAsStream("schema.sql");
		StringBuffer text = new StringBuffer();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// Only whole lines starting with "--" are dropped; a comment after code stays and
				// must not contain ';'.
				if (!line.trim().startsWith("--"))
				{
					text.append(line).append('\n');
				}
			}
		}
		finally
		{
			in.close();
		}

		Connection connection = null;
		Statement statement = null;
		try
		{
			connection = DatabaseManager.getConnection();
			statement = connection.createStatement();
			// Statements are split at every ';', so no statement may hold one inside a literal.
			String[] statements = text.toString().split(";");
			for (int i = 0; i < statements.length; i++)
			{
				String sql = statements[i].trim();
				if (sql.length() == 0)
				{
					continue;
				}
				// The third word is taken as the table name: "CREATE TABLE jobs (...)" gives
				// "jobs". A statement of fewer than three words throws.
				String table = sql.split("\\s+")[2];
				try
				{
					// Any failure of this probe counts as a missing table; if the CREATE then
					// fails too, startup ends.
					statement.executeQuery("SELECT COUNT(*) FROM " + table).close();
				}
				catch (SQLException missing)
				{
					statement.execute(sql);
					SERVICE.info("Created '" + table + "' table.");
				}
			}
		}
		finally
		{
			if (statement != null)
			{
				statement.close();
			}
			DatabaseManager.freeConnection(connection);
		}
	}

	/**
	 * Places a shipped job-status template in the folder where Util.createUserJobStatusFiles reads
	 * it, unless one is there already.
	 */
	private static void placeTemplate(String root, String folder, String name) throws IOException
	{
		File template = new File(new File(root, folder), name);
		// An existing file is kept, so local edits to the template survive restarts.
		if (root.length() == 0 || template.exists())
		{
			return;
		}
		template.getParentFile().mkdirs();
		InputStream in = Service.class.getResourceAsStream(name);
		try
		{
			Files.copy(in, template.toPath());
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Serves the command console: every connection to the console port gets its own console.
	 */
	private static void runConsole()
	{
		Preferences preferences = Preferences.systemRoot().node("/net/sylerix/flip/engine/console");
		int port = preferences.getInt("port", 9023);
		// Seconds; the default 1800 becomes 1,800,000 ms, after which an idle console read fails.
		int timeout = preferences.getInt("timeout", 1800);
		ServerSocket server = null;
		try
		{
			// the console can stop the engine, so it listens on this machine only
			server = new ServerSocket(port, 50, InetAddress.getByName(null));
			SERVICE.info("Console listening on port " + port);
			for (int count = 1;; count++)
			{
				final Socket socket;
				try
				{
					socket = server.accept();
					socket.setSoTimeout(timeout * 1000);
				}
				catch (IOException e)
				{
					// a failed connection does not end the console; a lasting error is retried each second
					SERVICE.log(Level.WARNING, "Console connection failed", e);
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException x)
					{
					}
					continue;
				}
				// Each session has its own thread, named console.1, console.2 and so on, so an
				// open console does not block accept.
				new Thread("console." + count)
				{
					public void run()
					{
						try
						{
							new Console(new Session(socket)).process();
						}
						catch (IOException e)
						{
							SERVICE.log(Level.WARNING, "Console session failed", e);
						}
						finally
						{
							try
							{
								socket.close();
							}
							catch (IOException e)
							{
							}
						}
					}
				}.start();
			}
		}
		catch (IOException e)
		{
			SERVICE.log(Level.SEVERE, "Console terminated", e);
		}
	}

	/**
	 * Controlled shutdown: a Stop goes down the stage queues behind the jobs already dispatched,
	 * then the plug-ins are destroyed and the RMI interface is withdrawn.
	 */
	private static synchronized void shutdown()
	{
		SERVICE.info("Service stopping");
		try
		{
			MonitorManager monitor = MonitorManager.getMonitorManager();
			// The monitor is closed only after the notify manager's join returns.
			monitor.queue(new Stop());
			NotifyManager.getNotifyManager().join();
			monitor.close();
			RemoteManager remote = RemoteManager.getRemoteManager();
			if (remote != null)
			{
				remote.destroy();
			}
		}
		catch (Throwable e)
		{
			SERVICE.log(Level.SEVERE, "Error stopping the service", e);
		}
		SERVICE.info("Service stopped");
	}

	private static String getVersion()
	{
		Package pkg = Service.class.getPackage();
		String version = null;
		if (pkg != null)
		{
			version = pkg.getSpecificationVersion();
		}
		if (version == null)
		{
			// Fixed fallback when the package carries no specification version.
			version = "6.1";
		}
		return version;
	}

	/**
	 * A console session over a socket connection.
	 */
	private static class Session implements Console.Context
	{
		private final BufferedReader reader;
		private final PrintWriter writer;

		Session(Socket socket) throws IOException
		{
			// Latin-1 maps every byte to one char, so no client input fails to decode.
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			// Auto-flush sends each println to the client at once.
			writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"), true);
		}

		public BufferedReader getReader()
		{
			return reader;
		}

		public PrintWriter getWriter()
		{
			return writer;
		}

		public void exit()
		{
			writer.println();
			writer.println("stopping the service...");
			// exit shuts the stages down before ending with status 0; quit ends with status 1
			// without doing so.
			shutdown();
			writer.println("service stopped");
			System.exit(0);
		}

		public void quit()
		{
			writer.println();
			writer.println("service terminated");
			System.exit(1);
		}
	}
}
