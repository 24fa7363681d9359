/*
 * Reads a request in a fixed order: the request line, the headers up to the first blank line, then
 * exactly Content-Length body bytes, so nothing of a following request is consumed. Parameters are
 * filled once in the constructor, query string first and form body second, and the accessors only
 * read the tables built there. Session lookups and creation lock the server's session table, which
 * Connection.touch also locks when it drops idle sessions. The body is kept as bytes, and
 * getInputStream and getReader serve it from memory.
 */
package net.sylerix.flip.engine.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.Principal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * One HTTP request read from a socket: the request line, the headers and a body of
 * Content-Length bytes. Parameters come from the query string and from a form-encoded body.
 * Sessions are kept in the server's session table under the value of the Session-ID header;
 * there are no cookies.
 */
public class Request implements HttpServletRequest
{
    /**
     * Tried in this order by getDateHeader; the first format that parses the value wins.
     */
    private static final String[] dateFormats = {
        "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };

    private Server server;
    private Socket socket;
    private String method;
    private String uri;
    /**
     * Null when the target has no '?', empty when it ends with one.
     */
    private String query;
    /**
     * Stays "HTTP/0.9" when the request line has no last word starting with "HTTP/".
     */
    private String protocol;
    // Header names are kept lower case; each name maps to a Vector of its values.
    private Hashtable headers = new Hashtable();
    /**
     * Each header name once, in the case and order of its first appearance.
     */
    private Vector headerNames = new Vector();
    /**
     * Maps a decoded name to its values in arrival order, query values ahead of body values.
     */
    private Hashtable parameters = new Hashtable();
    private Vector parameterNames = new Vector();
    private Hashtable attributes = new Hashtable();
    /**
     * Empty when Content-Length is absent, not a number or not positive.
     */
    private byte[] body;
    /**
     * When set, it takes precedence over the charset in Content-Type.
     */
    private String encoding = null;
    /**
     * Set by getReader; from then on getInputStream, and so a second getReader, throws.
     */
    private boolean streamed = false;

    /**
     * Reads the whole request. A request line that is not "METHOD URI [PROTOCOL]" throws
     * IOException. The URI may hold unencoded spaces, so the method is the first word and the
     * protocol the last one when it starts with "HTTP/".
     */
    public Request(Server server, Socket socket, InputStream in) throws IOException
    {
        this.server = server;
        this.socket = socket;

        String line = readLine(in);
        // Blank lines ahead of the request line are skipped.
        while (line != null && line.length() == 0)
        {
            line = readLine(in);
        }
        if (line == null) throw new IOException("connection closed before the request line");

        // Example: "GET /a b.html HTTP/1.1" gives first 3 and last 13, so the target is "/a
        // b.html"; "GET /x" gives first = last = 3, so the protocol stays HTTP/0.9.
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        if (first < 0) throw new IOException("bad request line: " + line);

        method = line.substring(0, first);
        protocol = "HTTP/0.9";
        String target = line.substring(first + 1);
        if (last > first && line.substring(last + 1).startsWith("HTTP/"))
        {
            protocol = line.substring(last + 1);
            target = line.substring(first + 1, last);
        }
        // Removes surplus spaces left when the words are separated by more than one.
        target = target.trim();

        // Only the first '?' splits; any later '?' stays in the query.
        int q = target.indexOf('?');
        uri = (q < 0) ? target : target.substring(0, q);
        query = (q < 0) ? null : target.substring(q + 1);

        for (line = readLine(in); line != null && line.length() > 0; line = readLine(in))
        {
            int colon = line.indexOf(':');
            // Lines without a colon, or starting with one, are skipped.
            if (colon <= 0) continue;
            String name = line.substring(0, colon).trim();
            // The lower-case key makes every header lookup case-insensitive.
            String key = name.toLowerCase();
            Vector values = (Vector)headers.get(key);
            if (values == null)
            {
                values = new Vector();
                headers.put(key, values);
                headerNames.addElement(name);
            }
            values.addElement(line.substring(colon + 1).trim());
        }

        // A length of -1 or below lets the loop read nothing.
        int length = getContentLength();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int offset = 0; offset < length; )
        {
            // Reads at most what is left, e.g. 10000 bytes come as 4096, 4096 and 1808 at most.
            int count = in.read(chunk, 0, Math.min(chunk.length, length - offset));
            if (count < 0) throw new IOException("connection closed inside the request body");
            received.write(chunk, 0, count);
            offset += count;
        }
        body = received.toByteArray();

        // Query first, so for a name in both the query value is values[0] and getParameter returns
        // it.
        parse(query);
        String type = getContentType();
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
        {
            // Latin-1 maps each byte to one char, so percent escapes reach decode() intact and are
            // read there as UTF-8.
            parse(new String(body, "ISO-8859-1"));
        }
    }

    /**
     * Reads one header line as Latin-1, without its CR LF; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer buffer = new StringBuffer();
        int c = in.read();
        // Null only when the stream ends before any byte; a last line without LF is still
        // returned.
        if (c < 0) return null;
        while (c >= 0 && c != '\n')
        {
            // Every CR is dropped, not only the one before LF.
            if (c != '\r') buffer.append((char)c);
            c = in.read();
        }
        return buffer.toString();
    }

    /**
     * Splits "a=1&b=2". Values the client appends unencoded are taken as they are wherever they
     * do not decode.
     */
    private void parse(String text)
    {
        if (text == null) return;

        // split drops trailing empty pieces; empty pieces from "&&" are skipped below.
        String[] pairs = text.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            if (pairs[i].length() == 0) continue;
            // "flag" gives the value ""; "a=1=2" gives "1=2".
            int eq = pairs[i].indexOf('=');
            String name = decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq));
            String value = decode(eq < 0 ? "" : pairs[i].substring(eq + 1));

            String[] values = (String[])parameters.get(name);
            // Grows the array by one per repeat, e.g. "a=1&a=2" ends as {"1","2"}.
            String[] more = new String[values == null ? 1 : values.length + 1];
            if (values == null)
            {
                parameterNames.addElement(name);
            }
            else
            {
                System.arraycopy(values, 0, more, 0, values.length);
            }
            more[more.length - 1] = value;
            parameters.put(name, more);
        }
    }

    private static String decode(String text)
    {
        try
        {
            // Also turns '+' into a space.
            return java.net.URLDecoder.decode(text, "UTF-8");
        }
        catch (IllegalArgumentException e)
        {
            // A '%' that does not start an escape, as in an unencoded value.
            return text;
        }
        catch (UnsupportedEncodingException e)
        {
            return text;
        }
    }

    // HttpServletRequest

    public String getAuthType()
    {
        return null;
    }

    public Cookie[] getCookies()
    {
        return null;
    }

    /**
     * Returns -1 when the header is absent; a value in none of the HTTP date formats throws
     * IllegalArgumentException.
     */
    public long getDateHeader(String name)
    {
        String value = getHeader(name);
        if (value == null) return -1;

        for (int i = 0; i < dateFormats.length; i++)
        {
            SimpleDateFormat format = new SimpleDateFormat(dateFormats[i], Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // With a ParsePosition a mismatch returns null instead of throwing, and text after a
            // matched date is ignored.
            java.util.Date date = format.parse(value, new ParsePosition(0));
            if (date != null) return date.getTime();
        }
        throw new IllegalArgumentException(value);
    }

    public String getHeader(String name)
    {
        Vector values = (Vector)headers.get(name.toLowerCase());
        // For a repeated header only the first value is returned.
        return (values == null) ? null : (String)values.firstElement();
    }

    public Enumeration getHeaders(String name)
    {
        Vector values = (Vector)headers.get(name.toLowerCase());
        return (values == null) ? new Vector().elements() : values.elements();
    }

    public Enumeration getHeaderNames()
    {
        return headerNames.elements();
    }

    public int getIntHeader(String name)
    {
        String value = getHeader(name);
        // A value that is not an integer throws NumberFormatException.
        return (value == null) ? -1 : Integer.parseInt(value);
    }

    public String getMethod()
    {
        return method;
    }

    public String getPathInfo()
    {
        return null;
    }

    public String getPathTranslated()
    {
        return null;
    }

    public String getContextPath()
    {
        return "";
    }

    public String getQueryString()
    {
        return query;
    }

    public String getRemoteUser()
    {
        return null;
    }

    public boolean isUserInRole(String role)
    {
        return false;
    }

    public Principal getUserPrincipal()
    {
        return null;
    }

    public String getRequestedSessionId()
    {
        // The id comes only from this header, never from a cookie or the URL.
        return getHeader("Session-ID");
    }

    public String getRequestURI()
    {
        return uri;
    }

    public StringBuffer getRequestURL()
    {
        // The port is the socket's local port, not one given in the Host header.
        return new StringBuffer("http://" + getServerName() + ":" + getServerPort() + uri);
    }

    public String getServletPath()
    {
        // The whole URI, matching Connection's registry lookup by full request URI.
        return uri;
    }

    /**
     * The session is the one stored under the Session-ID header. Without that header a new
     * session is made for this request only, since no later request can name it.
     */
    public HttpSession getSession(boolean create)
    {
        String id = getRequestedSessionId();

        if (id == null) return create ? new Session(null) : null;

        net.sylerix.util.Dictionary sessions = server.getSessions();
        // Locked like Connection.touch, so an id is never added while idle sessions are being
        // removed.
        synchronized (sessions)
        {
            Session session = (Session)sessions.get(id);
            if (session == null && create)
            {
                session = new Session(id);
                sessions.put(id, session);
            }
            return session;
        }
    }

    public HttpSession getSession()
    {
        return getSession(true);
    }

    public boolean isRequestedSessionIdValid()
    {
        return getSession(false) != null;
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        return false;
    }

    public boolean isRequestedSessionIdFromURL()
    {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl()
    {
        return false;
    }

    // ServletRequest

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames()
    {
        return attributes.keys();
    }

    public String getCharacterEncoding()
    {
        if (encoding != null) return encoding;

        String type = getContentType();
        if (type == null) return null;
        int i = type.toLowerCase().indexOf("charset=");
        // Example: 'text/plain; charset="UTF-8"' yields "UTF-8" once the quotes become spaces and
        // are trimmed.
        return (i < 0) ? null : type.substring(i + 8).replace('"', ' ').trim();
    }

    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
    {
        "".getBytes(encoding);
        // Reached only when getBytes accepted the name; an unknown one throws and leaves the old
        // encoding.
        this.encoding = encoding;
    }

    public int getContentLength()
    {
        String value = getHeader("Content-Length");
        if (value == null) return -1;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            // A value that is not a number counts as absent.
            return -1;
        }
    }

    public String getContentType()
    {
        return getHeader("Content-Type");
    }

    /**
     * The body, already read; getInputStream and getReader may not both be used.
     */
    public ServletInputStream getInputStream() throws IOException
    {
        if (streamed) throw new IllegalStateException("getReader has been called");

        // Each call starts a new stream at the first body byte.
        final InputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            public int read() throws IOException
            {
                return in.read();
            }

            public int read(byte[] buffer, int offset, int length) throws IOException
            {
                return in.read(buffer, offset, length);
            }
        };
    }

    public BufferedReader getReader() throws IOException
    {
        ServletInputStream in = getInputStream();
        // Set only after getInputStream succeeded, so a failed call leaves getInputStream usable.
        streamed = true;
        String charset = getCharacterEncoding();
        // Without a charset the body is read as Latin-1.
        return new BufferedReader(new InputStreamReader(in, charset == null ? "ISO-8859-1" : charset));
    }

    public String getParameter(String name)
    {
        String[] values = (String[])parameters.get(name);
        return (values == null) ? null : values[0];
    }

    public Enumeration getParameterNames()
    {
        return parameterNames.elements();
    }

    public String[] getParameterValues(String name)
    {
        return (String[])parameters.get(name);
    }

    public Map getParameterMap()
    {
        return Collections.unmodifiableMap(parameters);
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getScheme()
    {
        return "http";
    }

    /**
     * The name from the Host header, without its port, or the local address the request came in
     * on.
     */
    public String getServerName()
    {
        String host = getHeader("Host");
        if (host == null || host.length() == 0) return socket.getLocalAddress().getHostAddress();

        int colon = host.lastIndexOf(':');
        // "host:8080" gives "host" and "[::1]:8080" gives "[::1]"; in "[::1]" the last colon lies
        // before ']', so it is kept whole.
        return (colon > 0 && host.indexOf(']') < colon) ? host.substring(0, colon) : host;
    }

    public int getServerPort()
    {
        return socket.getLocalPort();
    }

    public String getRemoteAddr()
    {
        return socket.getInetAddress().getHostAddress();
    }

    /**
     * The address, as the servlet API allows, so no name lookup delays the request.
     */
    public String getRemoteHost()
    {
        return getRemoteAddr();
    }

    public void setAttribute(String name, Object value)
    {
        // A null value removes the attribute.
        if (value == null)
        {
            attributes.remove(name);
        }
        else
        {
            attributes.put(name, value);
        }
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    public Locale getLocale()
    {
        // Accept-Language is not consulted; both locale methods give the default locale.
        return Locale.getDefault();
    }

    public Enumeration getLocales()
    {
        Vector locales = new Vector();
        locales.addElement(Locale.getDefault());
        return locales.elements();
    }

    public boolean isSecure()
    {
        return false;
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        return null;
    }

    public String getRealPath(String path)
    {
        // Resolved by the server.
        return server.getRealPath(path);
    }
}
