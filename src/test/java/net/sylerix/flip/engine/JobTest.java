/*
 * Runs the job tests against one engine whose state carries from test to test in name order. Setup
 * imports the tester account with three factories and submits five jobs at once, and a_ to f_ only
 * wait to see where each one ended. Jobs are found by fixed uuids built from two-hex-digit ids and
 * polled over http until a complete or transcode action appears. g_ stops the engine while jobs
 * wait, h_ restarts it, quits mid-work and restarts again, and i_ restarts with zero expiry, so
 * each later test relies on the engine the one before left. GreenMail and an in-process HttpServer
 * receive the mail and the Florical requests that the tests inspect.
 */
package net.sylerix.flip.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import net.sylerix.mdml.Action;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Status;
import net.sylerix.ui.HttpServletClient;

/**
 * Jobs run end to end through the engine started as its own program (Service), the way ConsoleTest
 * starts it: they come in by the client's submitMessage, RMI, the console's submit and the
 * Pipeline EDL monitor, and go monitor, localize, transcode (the transcoder stand-in copies the
 * source), notify (Mail to a local SMTP server, MdmlFile to a folder) and complete. Then the stage
 * rules over restarts: a controlled stop, recovery after a quit, and the expiry and storage
 * clean-up passes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobTest
{
	/**
	 * The uuid given to the Florical notify in the flo factory.
	 */
	private static final String FLORICAL = "{4EDA51A2-D361-4f2b-BBB1-B3DB22F5EB76}";

	private static File dir;
	/**
	 * The engine's home; engine.log is written here.
	 */
	private static File home;
	/**
	 * Folder the MdmlFile notify writes into; it is given as that notify's path.
	 */
	private static File out;
	/**
	 * Source file of most jobs; outputs are compared with its length.
	 */
	private static File clip;
	private static Process engine;
	/**
	 * Both are replaced on each start, so the tests always hold the running engine and a logged-in
	 * console.
	 */
	private static Socket console;
	private static URL url;
	/**
	 * Chosen once in setup and reused by every start, so the URL, RMI name, mail server and
	 * Florical setup stay valid across restarts.
	 */
	private static int consolePort, httpPort, rmiPort, smtpPort, floricalPort;
	private static GreenMail mail;
	private static HttpServer florical;
	/**
	 * Request bodies received at /florical, in arrival order; e_ expects exactly one.
	 */
	private static List<String> transfers = new ArrayList<String>();

	@BeforeClass
	public static void startEngine() throws Exception
	{
		dir = Files.createTempDirectory("job").toFile();
		home = new File(dir, "engine");
		out = new File(dir, "out");
		out.mkdirs();
		clip = write(new File(dir, "clip.mov"), "not really a movie, just bytes to copy");
		// Placed in the folder that the edl factory's Pipeline EDL monitor pulls from.
		write(new File(dir, "edl/list.edl"), "TITLE: list\n\n001  AX  V  C  00:00:00:00 00:00:10:00 01:00:00:00 01:00:10:00\n");

		consolePort = EngineProcess.freePort();
		httpPort = EngineProcess.freePort();
		rmiPort = EngineProcess.freePort();
		smtpPort = EngineProcess.freePort();
		url = new URL("http://localhost:" + httpPort + "/");
		// Listens on loopback at smtpPort, which start passes to the engine as its outgoing SMTP
		// port.
		mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
		mail.start();

		// the Florical peer takes the monitor stage's transfer request and accepts it
		florical = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Bound to port 0, so the system picks a free one; it is read back here and written into
		// the flo factory's setup.
		floricalPort = florical.getAddress().getPort();
		florical.createContext("/florical", exchange -> {
			// The body is recorded before replying, so e_ can read it once E1 completes.
			transfers.add(new String(readAll(exchange.getRequestBody()), "UTF-8"));
			byte[] reply = "<commandrequest><response><status>accepted</status><message>queued</message></response></commandrequest>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		florical.start();

		// Must come before the import, which goes through the console that start opens.
		start();
		// Factory f has the HD product with MdmlFile and Mail notifies, flo has HD with the
		// Florical notify, and edl has a Pipeline EDL monitor on dir/edl that accepts * but
		// rejects *.done.
		File user = write(new File(dir, "tester.xml"), "<user><account username=\"tester\" personal=\"Tester\" address=\"tester@localhost\"/>"
			+ "<factory name=\"f\">" + PRODUCT
			+ "<notify name=\"MdmlFile Sample\" uuid=\"{A44ABDC3-1DA6-4151-BDFF-F46AB34534B1}\"><setup><path>" + out.getPath() + "</path>"
			+ "<keyframes>true</keyframes><fileNameIsUUID>true</fileNameIsUUID></setup></notify>"
			+ "<notify name=\"Mail\" uuid=\"{60C2489E-4631-4030-907B-21EA763DDFA0}\"><setup><address/><priority>20</priority>"
			+ "<mediafiles>false</mediafiles><metadata>true</metadata><smtp>false<host/></smtp></setup></notify></factory>"
			+ "<factory name=\"flo\">" + PRODUCT + "<notify name=\"Florical\" uuid=\"" + FLORICAL + "\"><setup><host>localhost</host>"
			+ "<port>" + floricalPort + "</port><method>/florical</method></setup></notify></factory>"
			+ "<factory name=\"edl\"><monitor name=\"Pipeline EDL\" uuid=\"{14EEC080-C81B-11DB-8314-0800200C9A66}\" type=\"account\">"
			+ "<protocol name=\"Pipeline EDL Windows Networking\" type=\"net\"><connection type=\"pull\"><path>" + new File(dir, "edl").getPath()
			+ "</path></connection></protocol><setup><pipeline_path>P1/dev</pipeline_path><accept>*</accept><reject>*.done</reject>"
			+ "<rename>done</rename></setup></monitor>" + PRODUCT + "</factory></user>");
		// A successful import answers with the bare prompt.
		assertEquals("->", send(console, "import " + user.getPath()));

		// every door and stage at once; the tests below look at where each job ends
		HttpServletClient.submitMessage(url, new Message(job("A1", "by client", "f", file(clip))));
		((net.sylerix.flip.engine.rmi.Remote) Naming.lookup("//localhost:" + rmiPort + "/FlipEngine"))
			.submitMessage(job("B1", "by rmi", "f", file(clip)));
		// F1 points at a file that does not exist, for d_.
		HttpServletClient.submitMessage(url, new Message(job("F1", "missing source", "f", file(new File(dir, "nosuch.mov")))));
		// E1 goes to flo and carries labels; e_ looks for the isci value ABCD1234 in the transfer
		// request.
		HttpServletClient.submitMessage(url, new Message(job("E1", "florical", "flo", file(clip)
			+ "<label uuid=\"{09657B42-86F4-40af-A608-239B218651EB}\"><isci>ABCD1234</isci><duration>00:00:30:00@25</duration></label>"
			+ "<label uuid=\"{6ED441E8-F73B-428b-B30A-C718666EC199}\"><house>H-42</house></label>"
			+ "<label uuid=\"{DED3C9D7-7BF4-40cf-A3E6-473742A8757E}\"><editor><start>00:00:01:00@25</start></editor></label>")));
		// C1 names its source by a Pipeline protocol path, not a local file, for f_.
		HttpServletClient.submitMessage(url, new Message(job("C1", "pipeline", "f", "<file name=\"clipP\" path=\"P1/dev\" version=\"original\">"
			+ "<protocol name=\"Pipeline\" type=\"Pipeline\"><connection type=\"pull\"><path>P1</path></connection></protocol></file>")));
	}

	@AfterClass
	public static void stopEngine() throws Exception
	{
		if (engine != null)
		{
			// Each resource is checked for null because setup may have failed part way.
			engine.destroyForcibly().waitFor();
		}
		if (mail != null)
		{
			mail.stop();
		}
		if (florical != null)
		{
			florical.stop(0);
		}
		delete(dir);
	}

	@Test
	public void a_clientAndRmiDoors() throws Exception
	{
		for (String id : new String[] { "A1", "B1" })
		{
			Message message = complete(id);
			assertEquals(0, message.getStatus().getFailures().length);
			// The first file of the first content is the transcoded output.
			net.sylerix.mdml.File output = message.getParcel().getContents()[0].getFiles()[0];
			assertEquals("clipHD.mov", output.getName());
			// Matching the source length shows the file was copied through.
			assertEquals(clip.length(), new File(output.getPath()).length());
			// the File servlet serves it under its volume and store, capitals kept
			File stored = new File(output.getPath());
			assertEquals(clip.length(), readAll(new URL(url, "default/media/" + stored.getParentFile().getName() + "/" + stored.getName()).openStream()).length);
			// With fileNameIsUUID set, the MdmlFile notify is expected to write <uuid>.xml into
			// out.
			assertTrue(new File(out, uuid(id) + ".xml").exists());
		}
		// The job subjects come back as the mail subjects.
		assertTrue(subjects().containsAll(Arrays.asList("by client", "by rmi")));
		String store = Arrays.toString(serialize(HttpServletClient.getStoreMessages(url, null, "tester", true)));
		assertTrue(store, store.contains(uuid("A1")) && store.contains(uuid("B1")));
		// A1 is in the store but no longer in the cache.
		assertFalse(Arrays.toString(serialize(HttpServletClient.getCacheMessages(url, "tester"))).contains(uuid("A1")));
	}

	@Test
	public void b_consoleDoor() throws Exception
	{
		// the console puts the job in the database (Messages and Submit), the Database monitor runs it
		File job = write(new File(dir, "job.xml"), job("D1", "by console", "f", file(clip)));
		assertTrue(send(console, "submit " + job.getPath()).contains("Accepted MDML Message into database."));
		// The Database monitor picks the job up, so it must complete like the others.
		assertEquals(0, complete("D1").getStatus().getFailures().length);
		assertTrue(new File(out, uuid("D1") + ".xml").exists());
		File bad = write(new File(dir, "bad.xml"), "<message><envelope/></message>");
		// An envelope with no subject is rejected at submit.
		assertTrue(send(console, "submit " + bad.getPath()).contains("missing 'subject' attribute"));
	}

	@Test
	public void c_pipelineEdlDoorStopsAtItsLicence() throws Exception
	{
		String monitors = "";
		// Up to 100 polls 200 ms apart, about 20 seconds, which leaves room for several of the
		// monitor's 5 second cycles.
		for (int i = 0; i < 100 && !monitors.contains("Missing license"); i++)
		{
			Thread.sleep(200);
			monitors = Arrays.toString(serialize(HttpServletClient.getAccountMonitors(url, "localhost", httpPort)));
		}
		assertTrue(monitors, monitors.contains("Missing license"));
		// list.edl is still in place, so the monitor did not take the file.
		assertTrue(new File(dir, "edl/list.edl").exists());
	}

	@Test
	public void d_failedSource() throws Exception
	{
		// F1 still reaches complete, carrying a failure that names the missing file.
		Message message = complete("F1");
		assertTrue(message.getStatus().getLatestFailure().getDetail().contains("nosuch.mov"));
		MimeMessage sent = mail("missing source");
		// Found by its subject, the job's "missing source".
		assertTrue(GreenMailUtil.getBody(sent).contains("failed"));
	}

	@Test
	public void e_floricalTransferRequest() throws Exception
	{
		String content = complete("E1").getParcel().getContents()[0].serialize();
		// Exactly one request, from E1 alone.
		assertEquals(1, transfers.size());
		assertTrue(transfers.get(0).contains("ABCD1234"));
		// Takes the text of the first transferid element in the request.
		Matcher id = Pattern.compile("<transferid[^>]*>([^<]*)<").matcher(transfers.get(0));
		assertTrue(id.find());
		// The completed content must hold this uuid and the transfer id sent to the peer.
		assertTrue(content, content.contains("{CE11C7C1-F38B-4986-8D5C-2C925031D015}") && content.contains(id.group(1)));
	}

	@Test
	public void f_localizeThroughTransport() throws Exception
	{
		Status status = complete("C1").getStatus();
		assertEquals(0, status.getFailures().length);
		// The localize action's detail shows the Pipeline source was fetched.
		assertEquals("Localized", status.getAction("localize").getDetail());
	}

	@Test
	public void g_controlledStopKeepsWaitingJobs() throws Exception
	{
		HttpServletClient.submitMessage(url, new Message(job("51", "stopping", "f", file(clip))));
		// 51 is waited on until it is under way, so the stop has work in progress.
		started("51");
		assertTrue(send(console, "stop").endsWith("(Y/N)?"));
		// The y is sent without reading, so the reply can be read up to the progress line.
		console.getOutputStream().write('y');
		assertTrue(read(console, "stopping the service...").contains("stopping the service..."));
		// Gives the stop time to begin before more jobs arrive.
		Thread.sleep(500);
		// the monitor stage has stopped claiming; these wait in the database for the next start
		HttpServletClient.submitMessage(url, new Message(job("09", "priority 9", "f", file(clip)).replace("<message ", "<message priority=\"9\" ")));
		HttpServletClient.submitMessage(url, new Message(job("11", "priority 1", "f", file(clip)).replace("<message ", "<message priority=\"1\" ")));
		// Reads on from the progress line until the stop has finished.
		assertTrue(read(console, "service stopped").contains("service stopped"));
		assertTrue(engine.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, engine.exitValue());
	}

	@Test
	public void h_recoveryAfterQuit() throws Exception
	{
		start();
		// 51, which was running at the stop, must complete after the restart.
		assertEquals(0, complete("51").getStatus().getFailures().length);
		HttpServletClient.submitMessage(url, new Message(job("EC", "recovered", "f", file(clip))));
		started("11");
		started("09");
		started("EC");

		// quit ends the engine while these jobs are being worked on.
		send(console, "quit");
		assertTrue(answer(console, 'y').contains("service terminated"));
		assertTrue(engine.waitFor(30, TimeUnit.SECONDS));
		// After this start the interrupted jobs must still complete, each with a full-length
		// output.
		start();
		for (String id : new String[] { "11", "09", "EC" })
		{
			Message message = complete(id);
			assertEquals(0, message.getStatus().getFailures().length);
			assertEquals(clip.length(), new File(message.getParcel().getContents()[0].getFiles()[0].getPath()).length());
		}
	}

	@Test
	public void i_expiryAndCleanUp() throws Exception
	{
		// A1 output, which the storage pass must remove.
		File output = new File(complete("A1").getParcel().getContents()[0].getFiles()[0].getPath());
		assertTrue(output.exists());
		send(console, "stop");
		assertTrue(answer(console, 'y').contains("service stopped"));
		assertTrue(engine.waitFor(30, TimeUnit.SECONDS));

		// the files expire at once, the storage pass runs at start; the jobs expire on each pass
		start("/net/sylerix/flip/engine/storage/stores/media", "expires", "0",
			"/net/sylerix/flip/engine/database", "period", "0", "/net/sylerix/flip/engine/database/tester", "expires", "0");
		Element[] store = null;
		// Up to 100 polls 100 ms apart; a null store counts as not yet empty.
		for (int i = 0; i < 100 && (store == null || store.length > 0); i++)
		{
			Thread.sleep(100);
			store = HttpServletClient.getStoreMessages(url, null, "tester", true);
		}
		assertEquals(0, store.length);
		assertFalse(output.exists());
	}

	/**
	 * Copy container with extension mov, so clip.mov in product HD comes out as clipHD.mov, as a_
	 * checks.
	 */
	private static final String PRODUCT = "<product name=\"HD\"><container name=\"Copy\" uuid=\"{6BB0B000-83E4-11d3-BC17-00104BF160DB}\">"
		+ "<extension>mov</extension><frame-rate>25</frame-rate></container></product>";

	// ids are two hex digits: A1 client, B1 RMI, C1 pipeline, D1 console, E1 Florical, F1 failed
	// source, 51 stopping, 09 and 11 priority 9 and 1, EC recovered
	private static String uuid(String id)
	{
		// For example, "A1" gives "{00000000-0000-0000-0000-0000000000A1}".
		return "{00000000-0000-0000-0000-0000000000" + id + "}";
	}

	private static String job(String id, String subject, String factory, String files)
	{
		// The subject also becomes the mail subject that the Mail notify sends.
		return "<message uuid=\"" + uuid(id) + "\"><envelope subject=\"" + subject + "\"><from><monitor name=\"JobTest\"/></from>"
			+ "<to><account username=\"tester\"><factory name=\"" + factory + "\"/></account></to></envelope>"
			+ "<parcel><content>" + files + "</content></parcel></message>";
	}

	private static String file(File file)
	{
		return "<file name=\"" + file.getName() + "\" path=\"" + file.getPath() + "\"/>";
	}

	// Waits for the job to end ("complete") and returns it.
	private static Message complete(String id) throws Exception
	{
		// Up to 300 polls 100 ms apart, about 30 seconds; a job counts as ended once a complete
		// action exists, whether or not it failed.
		for (int i = 0; i < 300; i++)
		{
			Message message = HttpServletClient.getMessage(null, url, uuid(id));
			if (message.getStatus().getAction("complete") != null)
			{
				return message;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("job " + id + " did not complete; see " + new File(home, "engine.log"));
	}

	// Waits for the job to reach the transcode stage and returns its first transcode action.
	private static Action started(String id) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			Message message = HttpServletClient.getMessage(null, url, uuid(id));
			// A message the engine does not know yet comes back null and is treated as having no
			// actions.
			Action[] actions = message == null ? new Action[0] : message.getStatus().getActions();
			for (int j = 0; j < actions.length; j++)
			{
				if (actions[j].isType("translate"))
				{
					return actions[j];
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("job " + id + " did not start; see " + new File(home, "engine.log"));
	}

	private static List<String> subjects() throws Exception
	{
		List<String> subjects = new ArrayList<String>();
		for (MimeMessage message : mail.getReceivedMessages())
		{
			subjects.add(message.getSubject());
		}
		return subjects;
	}

	private static MimeMessage mail(String subject) throws Exception
	{
		for (MimeMessage message : mail.getReceivedMessages())
		{
			// Returns the first mail with that subject.
			if (subject.equals(message.getSubject()))
			{
				return message;
			}
		}
		throw new AssertionError("no mail '" + subject + "' in " + subjects());
	}

	private static String[] serialize(Element[] elements)
	{
		String[] text = new String[elements.length];
		for (int i = 0; i < elements.length; i++)
		{
			text[i] = elements[i].serialize();
		}
		return text;
	}

	/**
	 * Starts the engine in its folder with the shipped settings, this run's ports, the built
	 * servlet and plug-in folders and 1 second monitor cycles, plus the given "node key value"s.
	 */
	private static void start(String... settings) throws Exception
	{
		// The folder above Service's code location, so servlets and plugins resolve from the build
		// output.
		File target = new File(Service.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		List<String> command = new ArrayList<String>(Arrays.asList(
			"/net/sylerix/flip/engine/console", "port", Integer.toString(consolePort),
			"/net/sylerix/flip/engine/http", "port", Integer.toString(httpPort),
			"/net/sylerix/flip/engine/remote", "port", Integer.toString(rmiPort),
			"/net/sylerix/flip/engine/smtp", "port_outgoing", Integer.toString(smtpPort),
			"/net/sylerix/flip/engine/http/servlets", "path", new File(target, "servlets").getPath(),
			"/net/sylerix/flip/engine/plugin", "path", new File(target, "plugins").getPath(),
			"/net/sylerix/flip/engine/monitor", "cycle", "1",
			"/net/sylerix/flip/engine/plugin/monitor/pipelineEdl", "cycle", "5",
			"/net/sylerix/flip/engine/plugin/monitor/database", "cycle", "1"));
		// Caller settings go last, so they override the defaults above.
		command.addAll(Arrays.asList(settings));
		engine = EngineProcess.start(home, command.toArray(new String[command.size()]));
		// Up to 600 tries 100 ms apart, about a minute, while the engine starts.
		for (int i = 0; i < 600; i++)
		{
			try
			{
				console = new Socket("localhost", consolePort);
				console.setSoTimeout(30000);
				assertTrue(read(console, "->").startsWith("Console ready"));
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		throw new IOException("no console; see " + new File(home, "engine.log"));
	}

	private static String send(Socket socket, String line) throws IOException
	{
		socket.getOutputStream().write((line + "\n").getBytes("ISO-8859-1"));
		// Stops at the prompt or at a (Y/N) question.
		return read(socket, "->");
	}

	private static String answer(Socket socket, char c) throws IOException
	{
		socket.getOutputStream().write(c);
		return read(socket, "->");
	}

	// Reads the console's reply up to the given text, its next prompt or a question.
	private static String read(Socket socket, String end) throws IOException
	{
		InputStream in = socket.getInputStream();
		StringBuilder reply = new StringBuilder();
		for (int c = in.read(); c >= 0; c = in.read())
		{
			reply.append((char) c);
			String text = reply.toString();
			if (text.endsWith(end) || text.endsWith("->") || text.endsWith("(Y/N)?"))
			{
				break;
			}
		}
		return reply.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads in 4096 byte chunks until read returns a count of zero or less.
		for (int n = in.read(buffer); n > 0; n = in.read(buffer))
		{
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static File write(File file, String text) throws IOException
	{
		// Parent folders are created first, so paths such as edl/list.edl can be written.
		file.getParentFile().mkdirs();
		OutputStream out = new java.io.FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	private static void delete(File file)
	{
		// Children go before their folder, since a directory must be empty to be deleted.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		file.delete();
	}
}
