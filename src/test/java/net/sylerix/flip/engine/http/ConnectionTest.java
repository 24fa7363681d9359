/*
 * Starts one http.Server for the whole class on a free local port, configured through system
 * preferences under a temporary directory, and drives it with HttpURLConnection and a raw socket.
 * start() writes a web folder holding an 11-byte text file and a File servlet properties file
 * whose default names that file. It stores port, limit 2 and both paths as preferences, registers
 * Echo, starts the server and waits for it to accept connections. The tests check file replies,
 * sessions keyed by the Session-ID header, error status lines, raw request parsing and that the
 * worker pool ends full again. All of them share the static server and port and the sessions the
 * server keeps.
 */
package net.sylerix.flip.engine.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sylerix.flip.engine.Service;
import net.sylerix.mdml.Host;

/**
 * Requests and replies through Connection against a running http.Server: the default File
 * servlet, and a test servlet registered ahead of it that echoes what it was sent.
 */
public class ConnectionTest
{
    private static Server server;
    private static int port;

    /** Echoes method, parameter a, body and a per-session request count; ?fail=text sends an error. */
    public static class Echo extends HttpServlet
    {
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            // A failing request returns before the session is touched, so it never raises any
            // session's count.
            if (request.getParameter("fail") != null)
            {
                response.sendError(500, request.getParameter("fail"));
                return;
            }
            HttpSession session = request.getSession();
            Integer count = (Integer)session.getValue("count");
            // The first request of a session finds no count and stores 1, and each later request
            // with the same session adds one.
            count = Integer.valueOf(count == null ? 1 : count.intValue() + 1);
            session.putValue("count", count);
            // For a GET with no body, read returns an empty string, which is why the expected GET
            // replies end in "body=".
            String text = request.getMethod() + " a=" + request.getParameter("a") + " count=" + count + " body=" + read(request.getInputStream());
            response.getOutputStream().write(text.getBytes("UTF-8"));
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        File dir = Files.createTempDirectory("http").toFile();
        // the JDK takes a preferences root only when its .systemPrefs folder exists
        if (System.getProperty("java.util.prefs.systemRoot") == null)
        {
            // Only set when the JVM was started without a preferences root, so a root given on the
            // command line is kept.
            System.setProperty("java.util.prefs.systemRoot", new File(dir, "prefs").getPath());
        }
        new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs();
        File web = new File(dir, "web");
        File servlets = new File(dir, "servlets");
        web.mkdir();
        servlets.mkdir();
        Files.write(new File(web, "hello.txt").toPath(), "hello world".getBytes("UTF-8"));
        File properties = new File(servlets, "net/sylerix/flip/engine/http/servlets/File.properties");
        properties.getParentFile().mkdirs();
        // With default=hello.txt, a request for "/" is served the same file, which
        // filesComeWithTheirLength checks.
        Files.write(properties.toPath(), "default=hello.txt\n".getBytes("UTF-8"));

        // Binding to port 0 lets the system pick a free port, and the socket is closed at once so
        // the server can bind that port itself.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        Preferences prefs = Preferences.systemRoot().node("/net/sylerix/flip/engine/http");
        prefs.putInt("port", port);
        // A limit of 2 is what the pool dump in rawRequestsAreParsedAndPermitsGivenBack reports as
        // capacity(2).
        prefs.putInt("limit", 2);
        prefs.put("path", web.getPath());
        prefs.node("servlets").put("path", servlets.getPath());

        // Server.run publishes its port on this host
        Field host = Service.class.getDeclaredField("host");
        host.setAccessible(true);
        // Only set while the field is still null, so a host already present in this JVM is kept.
        if (host.get(null) == null) host.set(null, new Host());

        server = new Server(new Hashtable());
        // The catch-all "*" entry is taken out here and put back after "/echo" is added, keeping
        // the File servlet registered last.
        ServletConfig file = (ServletConfig)server.getRegistry().remove("*");
        ServletConfig echo = new ServletConfig(server, new Echo(), null);
        // The echo config is built and its servlet initialised by hand, because it is added to the
        // registry by hand rather than through the servlets path.
        echo.getServlet().init(echo);
        server.getRegistry().put("/echo", echo);
        server.getRegistry().put("*", file);
        server.start();

        // Tries at most 100 times, 100 ms apart (about ten seconds), until a TCP connect succeeds;
        // if it never does, the tests still run and fail on their first request.
        for (int i = 0; i < 100 && !connects(); i++) Thread.sleep(100);
    }

    @Test
    public void filesComeWithTheirLength() throws IOException
    {
        for (String path : new String[] { "/hello.txt", "/" })
        {
            HttpURLConnection connection = open(path, null);
            // Both "/hello.txt" and "/" resolve to the same file, so each pass expects the 11
            // bytes of "hello world".
            assertEquals(200, connection.getResponseCode());
            assertEquals(11, connection.getContentLength());
            assertEquals("text/plain; charset=iso-8859-1", connection.getContentType());
            assertEquals("hello world", read(connection.getInputStream()));
        }
        HttpURLConnection missing = open("/missing.txt", null);
        assertEquals(404, missing.getResponseCode());
        // getContentLength gives -1 when the reply has no Content-Length header, so the 404 must
        // be sent without one.
        assertEquals(-1, missing.getContentLength());
    }

    @Test
    public void sessionsFollowTheSessionIdHeader() throws IOException
    {
        assertEquals("GET a=1 count=1 body=", read(open("/echo?a=1", "one").getInputStream()));
        assertEquals("GET a=1 count=2 body=", read(open("/echo?a=1", "one").getInputStream()));
        // A different Session-ID gets its own session, whose count starts again at 1.
        assertEquals("GET a=1 count=1 body=", read(open("/echo?a=1", "two").getInputStream()));
        // without the header every request has a new session
        assertEquals("GET a=x y count=1 body=", read(open("/echo?a=x%20y", null).getInputStream()));
        // The second identical request without the header still counts 1, and the %20 in the query
        // reaches the servlet decoded to a space.
        assertEquals("GET a=x y count=1 body=", read(open("/echo?a=x%20y", null).getInputStream()));

        // The server keeps its sessions under the Session-ID value, so the one named "one" holds
        // the count of 2 left by the two requests above.
        HttpSession one = (HttpSession)server.getSessions().get("one");
        assertNotNull(one);
        assertEquals(Integer.valueOf(2), one.getValue("count"));
    }

    @Test
    public void errorsCarryTheirMessageInTheStatusLine() throws IOException
    {
        HttpURLConnection connection = open("/echo?fail=Job%20not%20found", null);
        assertEquals(500, connection.getResponseCode());
        // The text given to sendError comes back as the reason phrase of the status line, with the
        // %20 of the query decoded.
        assertEquals("Job not found", connection.getResponseMessage());
        // As with the 404, the error reply carries no Content-Length header.
        assertEquals(-1, connection.getContentLength());
    }

    @Test
    public void rawRequestsAreParsedAndPermitsGivenBack() throws Exception
    {
        // the client appends some values unencoded, spaces included
        Socket socket = new Socket("localhost", port);
        OutputStream out = socket.getOutputStream();
        // The body "<x/>" is 4 bytes, matching Content-Length; a raw socket is used so that the
        // space in the query reaches the server exactly as written.
        out.write("POST /echo?a=b c HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: 4\r\n\r\n<x/>".getBytes("ISO-8859-1"));
        out.flush();
        // read returns only once the server closes the connection, which this HTTP/1.0 exchange
        // relies on.
        String reply = read(socket.getInputStream());
        socket.close();
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
        // 28 is the length of the echo text: "POST" is 4, " a=b c" is 6, " count=1" is 8 and "
        // body=<x/>" is 10.
        assertTrue(reply, reply.contains("\r\nContent-Length: 28\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\nPOST a=b c count=1 body=<x/>"));

        String pool = "";
        // The permit may come back after the client has already read the reply, so the pool dump
        // is polled up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && !pool.contains("current(2)"); i++)
        {
            Thread.sleep(100);
            StringWriter text = new StringWriter();
            server.print(new PrintWriter(text, true));
            pool = text.toString();
        }
        // With limit 2, both permits are back when current equals capacity.
        assertTrue(pool, pool.contains("current(2) capacity(2)"));
    }

    private static HttpURLConnection open(String path, String session) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL("http", "localhost", port, path).openConnection();
        // Keeps every request going to the server instead of being answered from a cache.
        connection.setUseCaches(false);
        // Nothing is sent yet; the request goes out on the first getResponseCode or getInputStream
        // call.
        if (session != null) connection.setRequestProperty("Session-ID", session);
        return connection;
    }

    private static boolean connects()
    {
        try
        {
            // Any completed connect counts as up, and the probe socket is closed straight away.
            new Socket("localhost", port).close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Loops until read returns -1 at end of stream; the stream is closed afterwards.
        for (int count = in.read(buffer); count > 0; count = in.read(buffer))
        {
            data.write(buffer, 0, count);
        }
        in.close();
        // Decodes as UTF-8 whatever charset the reply names; the replies tested here are plain
        // ASCII.
        return new String(data.toByteArray(), "UTF-8");
    }
}
