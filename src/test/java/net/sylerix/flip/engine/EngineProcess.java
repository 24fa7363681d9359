package net.sylerix.flip.engine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Starts the engine (Service) as its own program in a folder, the way the tests run it: a fresh
 * preferences root in that folder holding the shipped settings with the given values, mDNS and
 * RMI on loopback, and the engine's output appended to engine.log there.
 */
public class EngineProcess
{
	/**
	 * Prepares an engine's preferences root: the shipped settings with the given values, e.g.
	 * "/net/sylerix/flip/engine/http port 9000". Runs in its own JVM, started with the root.
	 */
	public static void main(String[] args) throws Exception
	{
		// The shipped settings are loaded first, so the given values override them.
		Service.loadSettings();
		// Arguments are read in threes (node, key, value), and one or two left over are ignored.
		// With 7 arguments, i is 0 and 3, and args[6] is skipped.
		for (int i = 0; i + 2 < args.length; i += 3)
		{
			Preferences.systemRoot().node(args[i]).put(args[i + 1], args[i + 2]);
		}
		// Writes the root to disk before this JVM exits, so the engine started next reads the
		// values.
		Preferences.systemRoot().flush();
	}

	/** Starts Service in home with the shipped settings and the given "node key value"s. */
	public static Process start(File home, String... settings) throws Exception
	{
		// a preferences root without its ".systemPrefs" folder is replaced by one under java.home
		new File(home, "prefs/.systemPrefs").mkdirs();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String root = "-Djava.util.prefs.systemRoot=" + new File(home, "prefs").getAbsolutePath();
		String classpath = System.getProperty("java.class.path");
		List<String> command = new ArrayList<String>(Arrays.asList(java, root, "-cp", classpath, EngineProcess.class.getName()));
		command.addAll(Arrays.asList(settings));
		// The settings step must exit 0 before the engine is started on the same root.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());

		// The engine runs in home, so its relative paths land there. Its output and errors share
		// engine.log, which is appended to across restarts.
		return new ProcessBuilder(java, root, "-Djava.rmi.server.hostname=127.0.0.1", "-Dnet.mdns.interface=127.0.0.1",
			"-cp", classpath, Service.class.getName()).directory(home).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "engine.log"))).start();
	}

	public static int freePort() throws IOException
	{
		// Port 0 asks the system for any free port. It is closed again so the engine can bind it;
		// it is known free only at the moment of the check.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
