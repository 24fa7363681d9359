/*
 * Drives an engine's console over TCP from tests that run in name order, so the shared engine and
 * console session carry state from one test to the next. For example, d_ imports the tester
 * account that f_ names, and z_ stops the engine last. Setup starts the engine under a temporary
 * folder and logs in once. Each test then sends command lines with send or answer and matches the
 * text read back up to the next prompt. h_quit starts a second engine in a sibling folder, whose
 * console port comes from the per-home map that start fills and connect reads.
 */
package net.sylerix.flip.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The console jobs, run the way an operator runs them: the engine is started as its own program
 * (Service) in a temporary folder with a fresh preferences root, and each command goes through a
 * connection to its console port. The engine's controlled stop ends the run; quit gets an engine
 * of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleTest
{
	/**
	 * Temporary root holding both engine homes and the import and export files; removed after the
	 * class.
	 */
	private static File dir;
	/**
	 * The first engine. z_stop expects it to exit by itself, and tear-down kills it if it is still
	 * running.
	 */
	private static Process engine;
	/**
	 * Logged-in session shared by the tests, opened once in setup.
	 */
	private static Socket console;
	/**
	 * Console port that start picked for each engine home, looked up by connect; File keys compare
	 * by path.
	 */
	private static Map<File, Integer> consolePorts = new HashMap<File, Integer>();

	@BeforeClass
	public static void startEngine() throws Exception
	{
		dir = Files.createTempDirectory("console").toFile();
		engine = start(new File(dir, "engine"));
		console = connect(new File(dir, "engine"));
	}

	@AfterClass
	public static void stopEngine() throws Exception
	{
		if (engine != null)
		{
			// destroyForcibly covers runs where z_stop failed or never ran; waitFor ensures the
			// process has ended before its folder is removed.
			engine.destroyForcibly().waitFor();
		}
		delete(dir);
	}

	private static void delete(File file)
	{
		// Depth first: children go before their folder, since File.delete does nothing to a
		// non-empty directory. listFiles gives null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		file.delete();
	}

	@Test
	public void a_help() throws IOException
	{
		String help = send(console, "help");
		// The tabs are part of the match, so the help table's layout is checked as well as its
		// words.
		assertTrue(help, help.contains("submit\t\tsubmit an MDML Message"));
		assertTrue(help, help.contains("stop\t\tinitiates a controlled shutdown"));
		assertTrue(send(console, "help export").contains("export {username} {filename}"));
		assertTrue(send(console, "hello").contains("'hello' is not a recognized command"));
	}

	@Test
	public void b_list() throws IOException
	{
		String list = send(console, "list");
		for (String name : new String[] { "database", "storage", "monitor", "localize", "transcode", "notify", "http" })
		{
			// Each name must sit on a line of its own, so a name found only inside another word
			// does not pass.
			assertTrue(list, list.contains("\n" + name + "\n"));
		}
	}

	@Test
	public void c_printAndTrace() throws IOException
	{
		assertTrue(send(console, "print transcode").contains("messages transcoded: 0"));
		assertTrue(send(console, "trace monitor FINE").contains("monitor trace level changed to: FINE"));
		// Reading the level back through print shows the change was kept, not just echoed.
		assertTrue(send(console, "print monitor").contains("monitor trace level is: FINE"));
	}

	@Test
	public void d_importAndExport() throws IOException
	{
		File in = write("tester.xml", "<user><account username=\"tester\" personal=\"Tester\"/></user>");
		File out = new File(dir, "exported.xml");
		// A successful import answers with the bare prompt, hence the exact match.
		assertEquals("->", send(console, "import " + in.getPath()));
		assertTrue(send(console, "export nobody " + out.getPath()).contains("Can't find account: nobody"));
		// This reply is not checked; the exported file is read back instead.
		send(console, "export tester " + out.getPath());
		String exported = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(exported, exported.contains("username=\"tester\""));
	}

	@Test
	public void f_garbageUsersIsci() throws IOException
	{
		// Only fixed phrases are matched, as the figures and user lists differ between runs.
		assertTrue(send(console, "garbage").contains(" bytes free of "));
		assertTrue(send(console, "users").contains("Users currently logged in:"));
		assertTrue(send(console, "isci dub tester").contains("List of ISCIs will be displayed momentarily..."));
	}

	@Test
	public void g_logout() throws Exception
	{
		// A separate session, so logging out leaves the shared console open for the tests that
		// follow.
		Socket session = connect(new File(dir, "engine"));
		assertTrue(send(session, "logout").contains("exiting console..."));
		// -1 means the engine closed the connection after logout.
		assertEquals(-1, session.getInputStream().read());
	}

	@Test
	public void h_quit() throws Exception
	{
		// quit gets its own engine because z_stop still needs the first one.
		File other = new File(dir, "other");
		Process process = start(other);
		try
		{
			Socket session = connect(other);
			assertTrue(send(session, "quit").endsWith("(Y/N)?"));
			// Answering n cancels and gives the prompt back, so quit has to be sent again.
			assertTrue(answer(session, 'n').endsWith("->"));
			send(session, "quit");
			assertTrue(answer(session, 'y').contains("service terminated"));
			assertTrue(process.waitFor(30, TimeUnit.SECONDS));
			// quit ends the engine with exit code 1, where the controlled stop in z_stop gives 0.
			assertEquals(1, process.exitValue());
		}
		finally
		{
			process.destroyForcibly();
		}
	}

	@Test
	public void z_stop() throws Exception
	{
		// Named z_ so that NAME_ASCENDING runs it last; no engine is left for other tests after
		// it.
		assertTrue(send(console, "stop").endsWith("(Y/N)?"));
		assertTrue(answer(console, 'y').contains("service stopped"));
		assertTrue(engine.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, engine.exitValue());
	}

	private static Process start(File home) throws Exception
	{
		File servlets = new File(home, "target/servlets");
		new File(home, "target/plugins").mkdirs();
		// the File servlet's properties, under the name http.Server reads
		new File(servlets, "net/sylerix/flip/engine/http/servlets").mkdirs();
		Files.write(new File(servlets, "net/sylerix/flip/engine/http/servlets/File.properties").toPath(), "default=index.html\n".getBytes("UTF-8"));

		// Each engine gets its own free console, http and remote ports, so two engines can run at
		// once. Only the console port is kept, since the tests use nothing else.
		int port = EngineProcess.freePort();
		consolePorts.put(home, Integer.valueOf(port));
		return EngineProcess.start(home,
			"/net/sylerix/flip/engine/console", "port", Integer.toString(port),
			"/net/sylerix/flip/engine/http", "port", Integer.toString(EngineProcess.freePort()),
			"/net/sylerix/flip/engine/remote", "port", Integer.toString(EngineProcess.freePort()),
			"/net/sylerix/flip/engine/database", "delay", "5");
	}

	// Waits for the engine's console and logs in.
	private static Socket connect(File home) throws Exception
	{
		// Up to 600 tries 100 ms apart, about a minute, while the engine starts. Refused
		// connections and read failures retry, but a wrong greeting fails at once because an
		// AssertionError is not caught.
		int port = consolePorts.get(home).intValue();
		for (int i = 0; i < 600; i++)
		{
			try
			{
				Socket socket = new Socket("localhost", port);
				// The 30 second read timeout turns a silent engine into an IOException instead of
				// a hang.
				socket.setSoTimeout(30000);
				String greeting = read(socket);
				assertTrue(greeting, greeting.startsWith("Console ready"));
				return socket;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		// engine.log is where EngineProcess appends the engine's output.
		throw new IOException("no console; see " + new File(home, "engine.log"));
	}

	// Sends a command line and returns the console's reply up to its next prompt (or the end).
	private static String send(Socket socket, String line) throws IOException
	{
		OutputStream out = socket.getOutputStream();
		// ISO-8859-1 encodes each char as one byte, matching read's byte-to-char cast.
		out.write((line + "\n").getBytes("ISO-8859-1"));
		out.flush();
		return read(socket);
	}

	// Answers a (Y/N) question with one character, the way the console reads it.
	private static String answer(Socket socket, char c) throws IOException
	{
		socket.getOutputStream().write(c);
		socket.getOutputStream().flush();
		return read(socket);
	}

	private static String read(Socket socket) throws IOException
	{
		InputStream in = socket.getInputStream();
		StringBuilder reply = new StringBuilder();
		// Reads one byte at a time and stops right after "->" or "(Y/N)?", so the next reply
		// starts clean. For example, "Console ready\n->" ends at its '>'. At end of stream it
		// returns whatever it has, which may be empty.
		for (int c = in.read(); c >= 0; c = in.read())
		{
			reply.append((char) c);
			String text = reply.toString();
			if (text.endsWith("->") || text.endsWith("(Y/N)?"))
			{
				break;
			}
		}
		return reply.toString();
	}

	private static File write(String name, String text) throws IOException
	{
		// The file is created in dir, and an earlier file of the same name is overwritten.
		File file = new File(dir, name);
		OutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}
}
