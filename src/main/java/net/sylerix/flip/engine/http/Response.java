/*
 * Keeps one HTTP reply in memory and writes it to the connection stream in a single commit step.
 * Status, Content-Type, Content-Length and other headers sit in fields and two parallel vectors
 * until the first commit. After that, the setters do nothing. Body bytes reach the buffer through
 * one ServletOutputStream, or through a PrintWriter wrapped around it. commit drains the buffer
 * when it grows past the buffer size, on flushBuffer, and at finish. The first commit writes the
 * status line and headers; later ones write only body bytes. finish must run after the servlet
 * returns, so the body size can become Content-Length.
 */
package net.sylerix.flip.engine.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The reply to one request. The body is buffered; when the servlet is done the reply goes out
 * with Content-Length set to the body size. A body larger than the buffer is streamed, with the
 * Content-Length the servlet set, if any. An error (sendError) goes out without a body and
 * without Content-Length, its message as the reason phrase of the status line, which is where
 * the client reads it. Every reply closes the connection.
 */
public class Response implements HttpServletResponse
{
    /**
     * The connection stream; reply bytes reach it only through commit.
     */
    private OutputStream out;
    private String protocol;
    private boolean head;
    private int status = SC_OK;
    /**
     * When null, commit takes the reason phrase from reason(status).
     */
    private String message = null;
    /**
     * Set only by sendError; from then on the stream drops body writes and commit writes neither
     * headers nor body.
     */
    private boolean error = false;
    private boolean committed = false;
    /**
     * -1 means no Content-Length header unless finish fills it in from the buffer before the first
     * commit.
     */
    private int length = -1;
    private String type = null;
    // Header names and values in parallel, in the order they were set.
    private Vector names = new Vector();
    private Vector values = new Vector();
    private Locale locale = Locale.getDefault();
    /**
     * The stream commits once the buffer holds strictly more than this many bytes. With 64 KiB, a
     * write that brings it to 65537 bytes sends the head plus those bytes at once.
     */
    private int size = 64 * 1024;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * At most one of stream and writer is handed out; the writer writes through the stream object.
     */
    private ServletOutputStream stream = null;
    private PrintWriter writer = null;
    /**
     * Stops the stream's flush from committing during finish. Without it, writer.flush() would
     * reach flushBuffer and send the head before finish had set Content-Length.
     */
    private boolean finishing = false;

    /**
     * @param head true for a HEAD request, whose reply carries the headers only
     */
    public Response(OutputStream out, String protocol, boolean head)
    {
        this.out = out;
        // Only the exact text "HTTP/1.0" is echoed; any other protocol, such as "HTTP/1.1" or
        // "HTTP/2.0", is answered as HTTP/1.1.
        this.protocol = protocol.equals("HTTP/1.0") ? protocol : "HTTP/1.1";
        this.head = head;
    }

    /**
     * Sends whatever has not gone out yet. Called once the servlet has returned.
     */
    public void finish() throws IOException
    {
        finishing = true;
        // Pushes characters still held by the writer into the buffer so the size measured next
        // covers the whole body.
        if (writer != null) writer.flush();
        // The body size is used only while nothing has gone out, no error was sent and the servlet
        // set no length. For example, 1200 buffered bytes give Content-Length: 1200. A reply
        // already streamed keeps whatever head it was sent with.
        if (!committed && !error && length < 0) length = buffer.size();
        // On a reply already committed, this only writes the remaining buffered bytes.
        commit();
        out.flush();
    }

    /**
     * Writes the status line and the headers, then the buffered body.
     */
    private void commit() throws IOException
    {
        // A later commit writes just the buffered body. After an error, and for HEAD, the bytes
        // are discarded instead.
        if (committed)
        {
            if (!error && !head) buffer.writeTo(out);
            buffer.reset();
            return;
        }
        committed = true;

        // A message given to sendError or setStatus replaces the standard phrase.
        String reason = (message != null) ? message : reason(status);
        StringBuffer text = new StringBuffer();
        // The reason phrase must stay on the status line.
        text.append(protocol + " " + status + " " + reason.replace('\r', ' ').replace('\n', ' ') + "\r\n");
        // An error head carries only the status line and Connection: close; any headers set
        // earlier are left out.
        if (!error)
        {
            if (type != null) text.append("Content-Type: " + type + "\r\n");
            // A length of 0, as sendRedirect sets, still produces the header.
            if (length >= 0) text.append("Content-Length: " + length + "\r\n");
            for (int i = 0; i < names.size(); i++)
            {
                text.append(names.elementAt(i) + ": " + values.elementAt(i) + "\r\n");
            }
        }
        text.append("Connection: close\r\n\r\n");
        // The head is encoded as ISO-8859-1, so String.getBytes turns characters outside that set
        // into '?'.
        out.write(text.toString().getBytes("ISO-8859-1"));

        // A HEAD reply keeps the Content-Length of the body it would have had, but the body itself
        // is dropped.
        if (!error && !head) buffer.writeTo(out);
        buffer.reset();
    }

    /**
     * Codes not listed get a generic phrase. For example, the 302 of sendRedirect goes out as
     * "Status 302".
     */
    private static String reason(int status)
    {
        switch (status)
        {
        case SC_OK: return "OK";
        case SC_NOT_MODIFIED: return "Not Modified";
        case SC_BAD_REQUEST: return "Bad Request";
        case SC_NOT_FOUND: return "Not Found";
        case SC_METHOD_NOT_ALLOWED: return "Method Not Allowed";
        case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
        default: return "Status " + status;
        }
    }

    /**
     * Case-insensitive search for the first header with that name; -1 when there is none.
     */
    private int find(String name)
    {
        for (int i = 0; i < names.size(); i++)
        {
            if (((String)names.elementAt(i)).equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    // HttpServletResponse

    public void addCookie(Cookie cookie)
    {
    }

    /**
     * Content-Type and Content-Length are held in fields, not in the header vectors, so they are
     * checked separately.
     */
    public boolean containsHeader(String name)
    {
        return find(name) >= 0
            || (name.equalsIgnoreCase("Content-Type") && type != null)
            || (name.equalsIgnoreCase("Content-Length") && length >= 0);
    }

    /**
     * No URL rewriting: all four encode methods return the URL unchanged.
     */
    public String encodeURL(String url)
    {
        return url;
    }

    public String encodeRedirectURL(String url)
    {
        return url;
    }

    public String encodeUrl(String url)
    {
        return url;
    }

    public String encodeRedirectUrl(String url)
    {
        return url;
    }

    public void sendError(int status, String message) throws IOException
    {
        // Once the head is out, the status can no longer change.
        if (committed) throw new IllegalStateException("response already committed");

        this.status = status;
        this.message = message;
        error = true;
        // Drops any body already buffered before the error head is written.
        buffer.reset();
        // Commits at once, so the error goes out even if the servlet keeps running and writing
        // afterwards.
        commit();
    }

    public void sendError(int status) throws IOException
    {
        sendError(status, null);
    }

    public void sendRedirect(String location) throws IOException
    {
        if (committed) throw new IllegalStateException("response already committed");

        setHeader("Location", location);
        setStatus(SC_MOVED_TEMPORARILY);
        // Announces an empty body; the Location header and the 302 status are committed
        // immediately.
        length = 0;
        buffer.reset();
        commit();
    }

    public void setDateHeader(String name, long date)
    {
        setHeader(name, format(date));
    }

    public void addDateHeader(String name, long date)
    {
        addHeader(name, format(date));
    }

    /**
     * Formats the time in GMT with English day and month names. A new formatter is built on each
     * call because SimpleDateFormat instances are not thread-safe.
     */
    private static String format(long date)
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(date));
    }

    /**
     * Content-Type and Content-Length set as headers go to their own fields.
     */
    public void setHeader(String name, String value)
    {
        // Ignored once committed, like every other header setter.
        if (committed) return;

        if (name.equalsIgnoreCase("Content-Type"))
        {
            setContentType(value);
            return;
        }
        if (name.equalsIgnoreCase("Content-Length"))
        {
            // Surrounding blanks are trimmed; text that is not an integer throws
            // NumberFormatException from Integer.parseInt.
            setContentLength(Integer.parseInt(value.trim()));
            return;
        }

        // Replaces the value of the first header with that name, case-insensitively, keeping its
        // position; otherwise the header is appended.
        int i = find(name);
        if (i < 0)
        {
            addHeader(name, value);
        }
        else
        {
            values.setElementAt(value, i);
        }
    }

    /**
     * Duplicate names are kept, and each goes out as its own header line.
     */
    public void addHeader(String name, String value)
    {
        if (committed) return;

        names.addElement(name);
        values.addElement(value);
    }

    public void setIntHeader(String name, int value)
    {
        setHeader(name, Integer.toString(value));
    }

    public void addIntHeader(String name, int value)
    {
        addHeader(name, Integer.toString(value));
    }

    public void setStatus(int status)
    {
        setStatus(status, null);
    }

    /**
     * setStatus(int) passes null, which clears any earlier custom reason phrase.
     */
    public void setStatus(int status, String message)
    {
        if (committed) return;

        this.status = status;
        this.message = message;
    }

    // ServletResponse

    public String getCharacterEncoding()
    {
        // Takes everything after "charset=", found case-insensitively, turns quotes into blanks
        // and trims. For example, text/plain; charset="UTF-8" gives UTF-8. Without a charset it is
        // ISO-8859-1.
        if (type != null)
        {
            int i = type.toLowerCase().indexOf("charset=");
            if (i >= 0) return type.substring(i + 8).replace('"', ' ').trim();
        }
        return "ISO-8859-1";
    }

    public ServletOutputStream getOutputStream() throws IOException
    {
        // Once a writer is handed out, the byte stream can no longer be obtained.
        if (writer != null) throw new IllegalStateException("getWriter has been called");

        if (stream == null)
        {
            stream = new ServletOutputStream() {
                public void write(int b) throws IOException
                {
                    // Single bytes go through the array write, so the error and buffer-size checks
                    // apply to them as well.
                    write(new byte[] { (byte)b }, 0, 1);
                }

                public void write(byte[] data, int offset, int count) throws IOException
                {
                    if (error) return;
                    buffer.write(data, offset, count);
                    // The first overflow commits the head with only the length the servlet set, if
                    // any; later overflows stream further body bytes.
                    if (buffer.size() > size) commit();
                }

                public void flush() throws IOException
                {
                    // Flushing from the servlet commits the reply; during finish it does nothing.
                    if (!finishing) flushBuffer();
                }
            };
        }
        return stream;
    }

    public PrintWriter getWriter() throws IOException
    {
        // Repeated calls return the same writer.
        if (writer != null) return writer;
        if (stream != null) throw new IllegalStateException("getOutputStream has been called");

        // The encoding is fixed now; a later setContentType does not change the writer's charset.
        String charset = getCharacterEncoding();
        ServletOutputStream out = getOutputStream();
        stream = null;
        try
        {
            writer = new PrintWriter(new OutputStreamWriter(out, charset));
        }
        catch (UnsupportedEncodingException e)
        {
            // An unknown charset name falls back to ISO-8859-1 instead of failing.
            writer = new PrintWriter(new OutputStreamWriter(out, "ISO-8859-1"));
        }
        return writer;
    }

    public void setContentLength(int length)
    {
        if (committed) return;

        this.length = length;
    }

    public void setContentType(String type)
    {
        if (committed) return;

        this.type = type;
    }

    public void setBufferSize(int size)
    {
        // After a commit the buffer is empty again, so the committed flag is what blocks a change
        // then.
        if (buffer.size() > 0 || committed) throw new IllegalStateException("content has been written");

        this.size = size;
    }

    public int getBufferSize()
    {
        return size;
    }

    public void flushBuffer() throws IOException
    {
        // Commits the head if it has not gone out yet, with no Content-Length unless one was set,
        // then pushes the buffered bytes.
        commit();
        out.flush();
    }

    public void resetBuffer()
    {
        // Clears only the body; status and headers stay.
        if (committed) throw new IllegalStateException("response already committed");

        buffer.reset();
    }

    public boolean isCommitted()
    {
        return committed;
    }

    public void reset()
    {
        // Throws once committed before anything is cleared, because resetBuffer checks first.
        resetBuffer();
        status = SC_OK;
        message = null;
        length = -1;
        type = null;
        names.clear();
        values.clear();
    }

    public void setLocale(Locale locale)
    {
        if (committed) return;

        // The locale is only stored and returned; it affects neither Content-Type nor the
        // encoding.
        this.locale = locale;
    }

    public Locale getLocale()
    {
        return locale;
    }
}
