package net.sylerix.flip.engine.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import net.sylerix.util.Dictionary;
import net.sylerix.util.Semaphore;

/**
 * Serves one accepted socket: reads one request, hands it to the servlet registered for the
 * request path and writes the reply. The socket is closed afterwards and the permit the server
 * took for it is given back.
 */
public class Connection extends Thread
{
    private static Logger HTTP = Logger.getLogger("net.sylerix.flip.engine.http.Server");

    // A client that sends nothing for this long is dropped, so it cannot hold a permit.
    private static final int TIMEOUT = 60000;

    private Server server;
    private Socket socket;
    private Semaphore total;

    public Connection(Server server, Socket socket, Semaphore total)
    {
        super("http.connection");

        this.server = server;
        this.socket = socket;
        this.total = total;
    }

    public void run()
    {
        Response response = null;

        try
        {
            // Set before the request is read, so reading the headers is bounded too.
            socket.setSoTimeout(TIMEOUT);

            Request request = new Request(server, socket, new BufferedInputStream(socket.getInputStream()));
            response = new Response(new BufferedOutputStream(socket.getOutputStream()),
                                    request.getProtocol(), request.getMethod().equals("HEAD"));

            HTTP.fine(request.getMethod() + " " + request.getRequestURI() + " from " + request.getRemoteAddr());

            // Expired sessions are purged on every request, before the servlet can look its own
            // up.
            touch(request.getRequestedSessionId());

            // The key is the request path without its query string.
            ServletConfig config = (ServletConfig)server.getRegistry().get(request.getRequestURI());
            if (config == null)
            {
                response.sendError(Response.SC_NOT_FOUND);
            }
            else
            {
                config.getServlet().service(request, response);
            }

            response.finish();
        }
        catch (ServletException e)
        {
            // Servlet and runtime failures get a 500; an IOException only means the connection
            // broke.
            fail(response, e);
        }
        catch (RuntimeException e)
        {
            fail(response, e);
        }
        catch (IOException e)
        {
            HTTP.log(Level.FINE, "Connection error", e);

            // A request that could not be read is answered as a bad one, if the client still
            // listens.
            if (response == null)
            {
                try
                {
                    socket.getOutputStream().write("HTTP/1.0 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                }
                catch (IOException x)
                {
                }
            }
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
            // In finally, so the permit comes back on every exit, failures included.
            total.give();
        }
    }

    /**
     * Drops sessions idle for longer than their inactive interval, then marks the session of
     * this request as accessed.
     */
    private void touch(String id)
    {
        Dictionary sessions = server.getSessions();
        long now = System.currentTimeMillis();

        synchronized (sessions)
        {
            // Walking backwards keeps indexes valid while removing.
            for (int i = sessions.size() - 1; i >= 0; i--)
            {
                Session session = (Session)sessions.getValue(i);
                // The 1000L keeps the product in long; an interval of 1800 s gives 1,800,000 ms.
                if (now - session.getLastAccessedTime() > session.getMaxInactiveInterval() * 1000L)
                {
                    sessions.remove(i);
                }
            }

            Session session = (id == null) ? null : (Session)sessions.get(id);
            if (session != null) session.accessed();
        }
    }

    /**
     * A servlet failure becomes a 500 reply carrying the failure's message, if the reply has not
     * started yet.
     */
    private void fail(Response response, Exception e)
    {
        HTTP.log(Level.SEVERE, "Servlet error", e);

        // Once bytes have gone out the status cannot change, so only the log records the failure.
        if (response == null || response.isCommitted()) return;

        try
        {
            // Drops output buffered but not yet sent, so the error reply is not mixed with partial
            // content.
            response.reset();
            response.sendError(Response.SC_INTERNAL_SERVER_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
            response.finish();
        }
        catch (IOException x)
        {
            HTTP.log(Level.FINE, "Connection error", x);
        }
    }
}
