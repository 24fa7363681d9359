/*
 * Starts the engine as a separate process in a temporary home, with the Procedure servlet, its
 * properties and the Pipeline transport class copied into the folders under target that the engine
 * loads from. It then calls /Procedure methods, mostly through HttpServletClient and, where the
 * client would show a dialog, through raw HTTP. startEngine polls until a capability request
 * succeeds. All tests share the static url and home and run against that one engine, so the
 * accounts, jobs and preferences they create stay for the tests that follow. failsWith checks the
 * servlet's error form: status 500, no Content-Length, and the message as the status line's
 * reason.
 */
package net.sylerix.flip.engine.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.UUID;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sylerix.flip.engine.EngineProcess;
import net.sylerix.flip.engine.http.servlets.Procedure;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.User;
import net.sylerix.ui.HttpServletClient;
import net.sylerix.ui.ProtocolFileSystemView;
import net.sylerix.util.StringEncrypt;

/**
 * The /Procedure calls the client makes, through HttpServletClient, against the engine started
 * as its own program (Service) in a temporary folder, with the Procedure servlet found in its
 * servlet folder and the Pipeline transport in its plug-in folder.
 */
public class ProcedureTest
{
    /**
     * Process handle for stopEngine; stays null when startEngine throws before the process is
     * started.
     */
    private static Process engine;
    /**
     * Root URL of the engine's HTTP port. Every client call and every failsWith request is built
     * from it.
     */
    private static URL url;
    /**
     * Temporary engine home. jobStatusFiles reads the generated files under it, remoteFiles
     * creates a browse folder in it, and a startup failure points to engine.log in it.
     */
    private static File home;

    @BeforeClass
    public static void startEngine() throws Exception
    {
        home = Files.createTempDirectory("procedure").toFile();
        File servlets = new File(home, "target/servlets/net/sylerix/flip/engine/http/servlets");
        servlets.mkdirs();
        File transport = new File(home, "target/plugins/net/sylerix/flip/engine/plugin/transport");
        transport.mkdirs();
        // The leading slash makes this an absolute classpath name. The other three names have
        // none, so they resolve against the package of Procedure, the class copy() loads them
        // through.
        copy("/net/sylerix/flip/engine/plugin/transport/PipelineDestination.class", new File(transport, "PipelineDestination.class"));
        copy("Procedure.class", new File(servlets, "Procedure.class"));
        copy("Procedure.properties", new File(servlets, "Procedure.properties"));
        copy("File.properties", new File(servlets, "File.properties"));

        // Each listener gets its own freePort call, so HTTP, console and remote do not share a
        // port.
        int port = EngineProcess.freePort();
        engine = EngineProcess.start(home,
            "/net/sylerix/flip/engine/http", "port", Integer.toString(port),
            "/net/sylerix/flip/engine/console", "port", Integer.toString(EngineProcess.freePort()),
            "/net/sylerix/flip/engine/remote", "port", Integer.toString(EngineProcess.freePort()),
            "/net/sylerix/flip/engine/monitor", "cycle", "1");

        url = new URL("http://localhost:" + port + "/");
        // Up to 600 tries 100 ms apart, about 60 s. An IOException means the engine is not
        // answering yet. Any other exception ends the setup at once.
        for (int i = 0; i < 600; i++)
        {
            try
            {
                HttpServletClient.getCapability(null, url);
                return;
            }
            catch (IOException e)
            {
                Thread.sleep(100);
            }
        }
        // Reached only when all 600 attempts threw.
        fail("no engine; see " + new File(home, "engine.log"));
    }

    @AfterClass
    public static void stopEngine() throws Exception
    {
        // waitFor blocks until the process has exited.
        if (engine != null) engine.destroyForcibly().waitFor();
    }


    @Test
    public void accountsAndSessions() throws Exception
    {
        Account alice = account("alice", "secret");
        HttpServletClient.newAccount(url, alice);
        // A raw POST of the same serialized account. The second creation must be refused with this
        // exact reason.
        failsWith("Account already exists: alice", "newAccount", alice.serialize());
        boolean listed = false;
        for (Element account : HttpServletClient.getAccounts(url))
        {
            // The |= keeps the flag once any listed account matches. The cast assumes getAccounts
            // returns Account elements.
            listed |= "alice".equals(((Account)account).getUserName());
        }
        assertTrue(listed);

        // verify takes the plain password and reports a mismatch as false, while login reports it
        // as an IOException carrying the servlet's message.
        assertTrue(HttpServletClient.verify(url, "alice", "secret"));
        assertFalse(HttpServletClient.verify(url, "alice", "wrong"));
        try
        {
            HttpServletClient.login(url, alice, "wrong");
            fail();
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid password for user: alice"));
        }

        HttpServletClient.login(url, alice, "secret");
        // With no user name given, getUser returns the user of the login just made.
        User user = HttpServletClient.getUser(null, url);
        assertEquals("alice", user.getUserName());
        // HttpServletClient.removeAccount shows a modal dialog on refusal, so this one goes direct
        failsWith("User may be currently logged in: alice", "removeAccount", alice.serialize());

        // Logging out first is required: removeAccount is refused while the user may be logged in,
        // as checked just above.
        HttpServletClient.logout(url, user);
        HttpServletClient.removeAccount(null, url, alice);
        try
        {
            // Once the account is removed, a lookup by name fails with the servlet's message.
            HttpServletClient.getUser(null, url, "alice");
            fail();
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown user: alice"));
        }
    }

    @Test
    public void adminPasswordStaysOutOfTheRequestLine() throws Exception
    {
        // Port 0 lets the system pick any free port. This socket stands in for the engine for
        // exactly one request.
        final ServerSocket peer = new ServerSocket(0);
        // A one-element array lets the anonymous thread hand the request line back. reply.join()
        // below makes the write visible to this thread.
        final String[] requestLine = new String[1];
        Thread reply = new Thread()
        {
            public void run()
            {
                try (Socket socket = peer.accept())
                {
                    // ISO-8859-1 maps each byte to one char, so the request line and headers are
                    // read byte for byte.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    requestLine[0] = in.readLine();
                    long length = 0;
                    // Headers end at the first empty line, or at end of stream.
                    for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine())
                    {
                        // The prefix "content-length:" is 15 chars. For "Content-Length: 42",
                        // substring(15) gives " 42", which trims and parses to 42.
                        if (header.toLowerCase().startsWith("content-length:")) length = Long.parseLong(header.substring(15).trim());
                    }
                    // Drains the request body so the reply comes after the whole request has been
                    // read.
                    in.skip(length);
                    // The body "true" is exactly the 4 bytes the header announces. validateAdmin
                    // must read it as a successful validation for the assertTrue below to pass.
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\ntrue".getBytes("ISO-8859-1"));
                }
                catch (IOException e)
                {
                }
            }
        };
        reply.start();
        assertTrue(HttpServletClient.validateAdmin(new URL("http://localhost:" + peer.getLocalPort() + "/"), "administrator", "admin"));
        reply.join();
        peer.close();
        // The request line holds method, path and query string, so the password must travel in the
        // headers or the body.
        assertFalse(requestLine[0], requestLine[0].contains("password"));
    }

    @Test
    public void jobStatusFiles() throws Exception
    {
        // the engine's start placed both templates; each account gets its filled-in copies
        Account dave = account("dave", "pw");
        dave.setPersonal("Dave Example");
        dave.setType("readonly");
        // A null result means the files were created.
        assertNull(HttpServletClient.createUserJobStatusFiles(null, url, dave));
        // The JNLP file is written under the home's data/jetty/webapps/FlipFactory, named after
        // the user name.
        String jnlp = new String(Files.readAllBytes(new File(home, "data/jetty/webapps/FlipFactory/dave.jnlp").toPath()), "UTF-8");
        // The JNLP must carry the personal name in its title, the user name, the password in
        // StringEncrypt's encoded form, and a true argument.
        assertTrue(jnlp, jnlp.contains("Jobs of Dave Example") && jnlp.contains("<argument>dave</argument>")
            && jnlp.contains("<argument>" + StringEncrypt.obfuscate("pw") + "</argument>") && jnlp.contains("<argument>true</argument>"));
        // The engine's own HTTP server serves the user's HTML page. The \A delimiter makes Scanner
        // return the whole stream as one token.
        String html = new Scanner(new URL(url, "/dave.html").openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("/FlipFactory/dave.jnlp"));

        // an account imported without a password or personal name logs in with an empty password
        Account eve = new Account();
        eve.setUserName("eve");
        assertNull(HttpServletClient.createUserJobStatusFiles(null, url, eve));
        jnlp = new String(Files.readAllBytes(new File(home, "data/jetty/webapps/FlipFactory/eve.jnlp").toPath()), "UTF-8");
        // The exact newline and indent prove that the empty password argument directly follows the
        // user name argument.
        assertTrue(jnlp, jnlp.contains("Jobs of eve") && jnlp.contains("<argument>eve</argument>\n    <argument></argument>"));
    }

    @Test
    public void jobs() throws Exception
    {
        HttpServletClient.newAccount(url, account("bob", "pw"));
        // A braced, upper-case random UUID, so jobs from earlier runs never match.
        String uuid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
        Message job = new Message("<message uuid=\"" + uuid + "\"><envelope subject=\"clip\">"
            + "<from><monitor name=\"Submit\" check-local-paths=\"false\"/></from>"
            + "<to><account username=\"bob\"><factory name=\"f\"/></account></to></envelope></message>");

        // With true as the last argument a list is returned even when it has not changed.
        assertNotNull(HttpServletClient.getStoreMessages(url, "bob", "bob", true));
        HttpServletClient.submitMessage(url, job);
        assertEquals("clip", HttpServletClient.getMessage(null, url, uuid).getEnvelope().getSubject());

        // the list of completed jobs comes again once the job completes, and not while nothing changes
        Element[] completed = new Element[0];
        // Polls up to 600 times, 100 ms apart. The loop keeps the last non-null list, because a
        // false call returns null when nothing changed since the previous call.
        for (int i = 0; i < 600 && !contains(completed, uuid); i++)
        {
            Thread.sleep(100);
            Element[] list = HttpServletClient.getStoreMessages(url, "bob", "bob", false);
            if (list != null) completed = list;
        }
        assertTrue(contains(completed, uuid));
        // Called right after the list was returned with no further change, so it comes back null.
        assertNull(HttpServletClient.getStoreMessages(url, "bob", "bob", false));
        // The search text "cli" is only part of the subject "clip" and still finds the job.
        assertTrue(contains(HttpServletClient.getStoreMessagesSearchList(url, "bob", "bob", "cli", false), uuid));
        // The stripped form still carries the status with its complete action.
        assertNotNull(HttpServletClient.getMessageStripped(null, url, uuid).getStatus().getAction("complete"));

        Message full = HttpServletClient.getMessage(null, url, uuid);
        full.getEnvelope().setSubject("renamed");
        HttpServletClient.updateMessage(url, full);
        assertEquals("renamed", HttpServletClient.getMessage(null, url, uuid).getEnvelope().getSubject());

        HttpServletClient.removeMessage(url, uuid);
        // After removal, a raw getMessage reports the missing job in the status line.
        failsWith("Job not found: " + uuid, "getMessage&uuid=" + uuid, null);
    }

    @Test
    public void settings() throws Exception
    {
        Element[] settings = HttpServletClient.getSystemSettings(null, url);
        // setting() throws AssertionError when no top-level element has this name.
        Parameter port = setting(settings, "Outgoing SMTP Port");
        // The setting shows the stored preference, falling back to 25.
        assertEquals(HttpServletClient.getPref(url, "/net/sylerix/flip/engine/smtp", "port_outgoing", "25"), port.getValue());
        // as the client's numeric editor sends it; the engine reads it with getInt
        port.setValue("2525.0");
        // The password is a child parameter of the authentication setting, not a top-level
        // setting.
        setting(settings, "Outgoing SMTP Host Requires Authentication").getParameter("password").setValue("secret");
        HttpServletClient.putSystemSettings(null, url, settings);

        // The engine stores the decimal text "2525.0" as the integer 2525.
        assertEquals("2525", HttpServletClient.getPref(url, "/net/sylerix/flip/engine/smtp", "port_outgoing", null));
        // The preference holds the password in StringEncrypt's encrypted form, and decrypting it
        // gives back the plain value.
        assertEquals("secret", StringEncrypt.decrypt(HttpServletClient.getPref(url, "/net/sylerix/flip/engine/smtp", "password", null)));
        // settings left as they were are not written
        assertEquals("none", HttpServletClient.getPref(url, "/net/sylerix/flip/engine/users/administrator", "email", "none"));

        HttpServletClient.putPref(url, "/net/sylerix/ui/users/bob", "refresh_cycle", "30");
        // The default 15 is not returned because the value was just stored.
        assertEquals("30", HttpServletClient.getPref(url, "/net/sylerix/ui/users/bob", "refresh_cycle", "15"));
        // Without a path parameter, getPref fails with the missing parameter named.
        failsWith("Missing parameter: path", "getPref&key=refresh_cycle", null);

        assertNotNull(HttpServletClient.getAdvancedSystemSettings(null, url));
        assertFalse(HttpServletClient.isFeatureLicensed(url, "FAILOVER_FLIP"));
    }

    @Test
    public void remoteFiles() throws Exception
    {
        // the client browses a protocol of the capability: Pipeline, whose roots are the capture
        // devices Bonjour finds
        Protocol pipeline = null;
        // Keeps the last protocol whose type is Pipeline.
        for (Protocol protocol : HttpServletClient.getCapability(null, url).getDestination().getProtocols())
        {
            if (protocol.isType("Pipeline")) pipeline = protocol;
        }
        // Eight characters of a random UUID make each run's device name unique, so no registration
        // from another run can match.
        String device = "procedure-" + UUID.randomUUID().toString().substring(0, 8);
        // JmDNS bound to the loopback address, with the device name as the instance name.
        JmDNS mdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), device);
        try
        {
            // Advertises an _rtsp._tcp service named after the device. The Pipeline protocol is
            // expected to list it as a root.
            mdns.registerService(ServiceInfo.create("_rtsp._tcp.local.", device, 554, 0, 0, Collections.singletonMap("s", "I")));
            ProtocolFileSystemView view = null;
            File root = null;
            // Up to 200 tries, 100 ms apart, with a fresh view each pass until a root named after
            // the device appears.
            for (int i = 0; i < 200 && root == null; i++)
            {
                Thread.sleep(100);
                view = new ProtocolFileSystemView(url, pipeline);
                for (File file : view.getRoots())
                {
                    // Roots are named by the device name followed by a slash.
                    if (file.getPath().equals(device + "/")) root = file;
                }
            }
            assertNotNull(root);
            assertNotNull(view.getHomeDirectory());
            File[] formats = view.getFiles(root, false);
            // Six entries under the device, the first named DV, and the view must report that
            // entry as not existing.
            assertEquals(6, formats.length);
            assertEquals(device + "/DV", formats[0].getPath());
            assertFalse(view.exists(formats[0].getPath()));
        }
        finally
        {
            // Closing in finally ends the JmDNS instance and its registration even when an
            // assertion above fails.
            mdns.close();
        }

        // the local file protocol the client falls back to is the engine's own disk
        File folder = new File(home, "browse");
        new File(folder, "sub").mkdirs();
        // Three zero bytes, so the length check below expects 3.
        Files.write(new File(folder, "clip.mov").toPath(), new byte[3]);
        ProtocolFileSystemView local = new ProtocolFileSystemView(url, null);
        // The first root matches this JVM's first file system root, for example "/" on Unix.
        assertEquals(File.listRoots()[0].getPath(), local.getRoots()[0].getPath());
        assertEquals(System.getProperty("user.home"), local.getHomeDirectory().getPath());
        File[] children = local.getFiles(new File(folder.getPath()), false);
        // Sorting by path puts clip.mov before sub, since "c" sorts before "s".
        Arrays.sort(children);
        assertEquals(2, children.length);
        assertEquals(new File(folder, "clip.mov").getPath(), children[0].getPath());
        assertEquals(3, children[0].length());
        assertTrue(children[1].isDirectory());
        assertTrue(local.exists(children[0].getPath()));
        File none = new File(folder, "none");
        assertFalse(local.exists(none.getPath()));
        // A missing folder yields an empty array, and the servlet's message is kept in
        // getResponseMessage.
        assertEquals(0, local.getFiles(none, false).length);
        assertEquals("Not a folder: " + none.getPath(), local.getResponseMessage());
    }

    @Test
    public void systemInfo() throws Exception
    {
        // About reads the engine's version and its flip servers
        Capability capability = HttpServletClient.getCapability(null, url);
        // The private named net.sylerix carries the version and one child private per flip server.
        Private engine = capability.getPrivate("net.sylerix");
        assertNotNull(engine.getParameter("version"));
        assertEquals("localhost", engine.getPrivate("net.sylerix.flip.server.localhost").getParameterValue("server"));
        assertTrue(capability.getEncode().getContainers().length > 0);

        String name = HttpServletClient.getHost(null, url);
        Host host = null;
        for (Element element : HttpServletClient.getHosts(null, url))
        {
            // Keeps the host whose name matches the one getHost reports.
            if (name.equals(element.getName())) host = (Host)element;
        }
        assertNotNull(name, host);
        // The host's setup records the engine's HTTP port under "http".
        assertEquals(Integer.toString(url.getPort()), host.getSetup().getParameterValue("http"));

        // carol never had refresh_cycle set, so the default comes back.
        assertEquals("15", HttpServletClient.getPref(url, "/net/sylerix/ui/users/carol", "refresh_cycle", "15"));
        // A path with an empty segment is rejected, even with a value in the body.
        failsWith("Invalid preference: /a//b key", "putPref&path=/a//b&key=key", "1");

        assertTrue(HttpServletClient.getInetAddress(null, url, "localhost").isLoopbackAddress());
        // the client shows an unknown host's text in a dialog, so that one goes direct
        HttpURLConnection connection = (HttpURLConnection)new URL(url, "/Procedure?method=getInetAddress&hostname=%5B::1").openConnection();
        assertEquals("Unknown host: [::1", new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        // Leaving out hostname is a 500 error instead.
        failsWith("Missing parameter: hostname", "getInetAddress", null);

        try
        {
            // The client surfaces the missing pipeline as an IOException carrying the servlet's
            // message.
            HttpServletClient.getPipelineHostname(url, "absent");
            fail();
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Pipeline not found: absent"));
        }
        failsWith("Pipeline not found: absent", "getPipelineStatus&name=absent", null);
    }

    /**
     * Builds an account whose password is stored in StringEncrypt's encoded form, while verify and
     * login take the plain text.
     */
    private static Account account(String name, String password) throws Exception
    {
        Account account = new Account();
        account.setUserName(name);
        account.setPassword(StringEncrypt.obfuscate(password));
        return account;
    }

    /**
     * Returns the first top-level setting with the name, cast to Parameter. Nested parameters are
     * not searched.
     */
    private static Parameter setting(Element[] settings, String name)
    {
        for (Element setting : settings)
        {
            if (name.equals(setting.getName())) return (Parameter)setting;
        }
        throw new AssertionError("no setting " + name);
    }

    /**
     * Linear search by uuid. An empty array gives false.
     */
    private static boolean contains(Element[] messages, String uuid)
    {
        for (Element message : messages)
        {
            if (uuid.equals(message.getUuid())) return true;
        }
        return false;
    }

    /** A failed call: no Content-Length, and the message in the status line. */
    private static void failsWith(String message, String method, String body) throws IOException
    {
        // method may carry further query parameters, as in "getMessage&uuid=...". With a body,
        // HttpURLConnection sends a POST; otherwise it sends a GET.
        HttpURLConnection connection = (HttpURLConnection)new URL(url, "/Procedure?method=" + method).openConnection();
        if (body != null)
        {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        assertEquals(500, connection.getResponseCode());
        // -1 means the response has no Content-Length header.
        assertEquals(-1, connection.getContentLength());
        // The expected message must equal the status line's reason exactly.
        assertEquals(message, connection.getResponseMessage());
    }

    private static void copy(String resource, File to) throws IOException
    {
        // Relative names resolve in Procedure's package, net/sylerix/flip/engine/http/servlets.
        InputStream in = Procedure.class.getResourceAsStream(resource);
        Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
    }

}
