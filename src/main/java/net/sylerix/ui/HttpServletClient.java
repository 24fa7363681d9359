/*
 * Client-side wrappers for remote procedure calls to an HTTP server. Each request method builds a
 * URL from the given server's protocol, host and port, or from an explicit target host, with the
 * path /Procedure and a method query parameter. It opens a URLConnection, in most cases with
 * caching off, optionally sends a Session-ID header and a body, and then reads a response whose
 * length the server must declare. The response bytes are decoded as UTF-8 and turned into MDML
 * objects, strings, numbers or booleans, or read and discarded for write calls; a missing length
 * (-1) mostly goes to ReportError, which shows a non-modal error dialog and then always throws
 * IOException. MalformedURLException and MdmlException are rewrapped as IOException carrying the
 * original toString text, and the synchronized methods share the class lock, so they run one at a
 * time while the unsynchronized ones never wait on it.
 */
package net.sylerix.ui;

import java.applet.AppletContext;
import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Array;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Container;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.User;
import net.sylerix.util.StringEncrypt;

public class HttpServletClient {
    
    /**
     * HTTP status code for success; getErrorMessage reads a response message only when the
     * response code differs from this value.
     */
    public static final int HttpServletResponse_SC_OK = 200;
    
    /**
     * Fetches the server's capability description with a GET and parses the UTF-8 body into a
     * Capability. A non-null applet context receives percentage progress in its status bar while
     * the body is read; a null context skips all status output.
     */
    public static Capability getCapability(AppletContext context, URL url) throws IOException {
        try {
            // Only the protocol, host and port of the given URL are kept and its path and query
            // are replaced, so any URL on the server, such as an applet's document base, yields
            // the same request.
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getCapability");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            int contentLength;
            
            // The content type is requested but its value is not used; only the length that
            // follows decides how many bytes to read.
            conn.getContentType();
            contentLength = conn.getContentLength();
            // ReportError always throws, so a -1 length (no Content-Length header) never reaches
            // the array allocation below.
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            // contentLength is at least 0 here, so the buffer has exactly the declared size and no
            // bytes beyond the declared length are ever read.
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            // Reads until the declared length is filled or the stream ends. A read may return
            // fewer bytes than asked, so the offset advances by each positive count; if the stream
            // ends early, the unfilled tail of the array stays zero.
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
                if (context != null) {
                    // The percentage uses integer division, so 2500 of 10000 bytes shows 25. A
                    // zero length never enters the loop, so this division never sees a zero
                    // divisor.
                    context.showStatus("Getting system capabilities, " + Integer.toString((offset * 100) / contentLength) + "%");
                }
            }
            // A parse failure inside Capability surfaces as MdmlException and is rethrown below as
            // IOException holding its text.
            return new Capability(new String(data, "UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Retrieves the host list as MDML Array elements, using the same request and read pattern as
     * getCapability but with hosts-specific status text; it is not synchronized.
     */
    public static Element[] getHosts(AppletContext context, URL url) throws IOException {
        try {
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getHosts");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
                if (context != null) {
                    context.showStatus("Getting hosts, " + Integer.toString((offset * 100) / contentLength) + "%");
                }
            }
            // The body is parsed as an Array and its elements are returned; the caller sees them
            // typed only as Element, whatever the server sent.
            return new Array(new String(data, "UTF8")).getElements();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Asks the server for its own Host record and returns only that record's name. Unlike the two
     * fetches above it is synchronized, so it waits for any other synchronized call on this class
     * to finish.
     */
    public synchronized static String getHost(AppletContext context, URL url) throws IOException {
        try {
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getHost");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
                if (context != null) {
                    context.showStatus("Getting host, " + Integer.toString((offset * 100) / contentLength) + "%");
                }
            }
            // The Host is built from the body only so that getName can be read; the rest of the
            // record is dropped.
            return new Host(new String(data, "UTF8")).getName();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Loads the User record for this client; no username is sent, so the Session-ID header is the
     * only caller information in the request.
     */
    public static User getUser(AppletContext context, URL url) throws IOException {
        try {
            // Resolving the local host can throw UnknownHostException, an IOException subclass,
            // before any request is made.
            InetAddress localhost = InetAddress.getLocalHost();
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getUser");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
                if (context != null) {
                    context.showStatus("Getting account information, " + Integer.toString((offset * 100) / contentLength) + "%");
                }
            }
            return new User(new String(data, "UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Saves a User by POSTing its serialized form as text/xml. The status bar reports start, done
     * or FAILED, and any IOException, including the one ReportError throws, sets the FAILED status
     * before being rethrown unchanged.
     */
    public static void putUser(AppletContext context, URL url, User user) throws IOException {
        // The URL is built outside the try, so a MalformedURLException, itself an IOException
        // subclass, propagates directly and leaves no FAILED status.
        URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=putUser");
        try {
            if (context != null) {
                context.showStatus("Saving account information...");
            }
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // POST is set only when the connection is HTTP; a connection for another protocol
            // keeps its own default.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            InetAddress localhost = InetAddress.getLocalHost();
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            
            // The body is encoded once so that Content-Length matches the exact UTF-8 byte count
            // rather than the character count; 'é', for example, counts as two bytes.
            byte[] data = user.serialize().getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            // Request headers can only be set before connect, and the body is written after it;
            // the response length is read only once the output stream is closed.
            conn.connect();
            
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            // The reply is read fully and ignored; reaching the end without an exception is what
            // counts as success.
            data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            if (context != null) {
                context.showStatus("Saving account information...done");
            }
            return;
        } catch (IOException e) {
            if (context != null) {
                context.showStatus("Saving account information...FAILED");
            }
            throw e;
        }
    }

    /**
     * Requests a preview image. File, position and wipe go URL-encoded into the query string while
     * the Container's serialized XML is POSTed as the body; the result is an ImageIcon built from
     * the raw reply, or null on a missing length, a bad URL or any I/O failure, never a thrown
     * IOException.
     */
    public static ImageIcon getPreview(URL url, Container item, String file, int position, int wipe) {
        try {
            // The leading ampersand joins these pairs onto the method parameter in the path; a
            // file 'a b.mov' at position 3 with wipe 0 gives '&file=a+b.mov&position=3&wipe=0'.
            String postData = "&file=" + URLEncoder.encode(file, "UTF8");
            postData += "&position=" + URLEncoder.encode(Integer.toString(position), "UTF8");
            postData += "&wipe=" + URLEncoder.encode(Integer.toString(wipe), "UTF8");
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getPreview" + postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            // Query parameters and a POST body are used together: the scalar values travel in the
            // URL and the container XML in the body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            
            // Serialized once to bytes so that the declared Content-Length equals the UTF-8 byte
            // count actually written.
            byte[] data = item.serialize().getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            
            conn.connect();
            
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            
            conn.getContentType();
            int contentLength = conn.getContentLength();
            // Unlike most methods here, a missing length returns null quietly, with no dialog and
            // no exception.
            if (contentLength == -1) {
                return null;
            }
            byte[] imagebytes = new byte[contentLength];
            int bytesRead = 0;
            
            InputStream is = conn.getInputStream();
            // This loop counts down the bytes still missing. With 1000 expected and a first read
            // of 400, contentLength drops to 600 and the next read starts at index 1000 - 600 =
            // 400; end of stream breaks out and leaves the rest zero.
            while (contentLength > 0) {
                bytesRead = is.read(imagebytes, imagebytes.length - contentLength, contentLength);
                if (bytesRead < 0) {
                    break;
                }
                contentLength -= bytesRead;
            }
            // The ImageIcon is built straight from the downloaded bytes, so the reply has to be
            // image file data that ImageIcon can decode, such as GIF, JPEG or PNG.
            return new ImageIcon(imagebytes);
        } catch (MalformedURLException e) {
            // Malformed URLs and I/O errors both collapse to null, so a caller can tell only that
            // no preview came back, not why.
            return null;
        } catch (IOException e) {
            return null;
        }
    }
    
    public static boolean verify(URL url, String username, String password) {
        return verify(url, username, password, false);
    }
    
    /**
     * Checks credentials by POSTing a form-encoded username and password. It returns false on a
     * missing length or on any I/O failure, which is printed to standard output; otherwise it
     * returns true.
     */
    public static boolean verify(URL url, String username, String password, boolean noObfuscate) {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            String encryptedPassword;
            encryptedPassword = noObfuscate ? password : StringEncrypt.obfuscate(password);
            
            // Both values are URL-encoded, so an '=' or '&' inside a password becomes %3D or %26
            // and cannot split the form pairs.
            String postData = "&username=" + URLEncoder.encode(username, "UTF8");
            postData += "&password=" + URLEncoder.encode(encryptedPassword, "UTF8");
            
            // Unlike getPreview, no parameters go into the URL; they travel only in the body
            // written below.
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=verify");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            // setDoOutput(true) without an explicit method makes HttpURLConnection send a POST
            // once the output stream is requested.
            conn.setDoOutput(true);
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();
            
            // The password goes in the body, not in the logged request line.
            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes("UTF8"));
            os.close();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            
            // A missing length reports failure silently instead of going through ReportError.
            if (contentLength == -1) {
                return false;
            }
            
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            
            // The body bytes are read but never examined, so the result rests only on the server
            // having declared a length and the read completing.
            return true;
        } catch (MalformedURLException e) {
            // Errors are printed and the method falls through to return false, so verify never
            // throws IOException.
            System.out.println(e.toString());
        } catch (IOException e) {
            System.out.println(e.toString());
        }
        return false;
    }
    
    /**
     * Fetches cached message elements for an optional user and sends the Session-ID header. A zero
     * length throws an IOException with no message, and a missing length is logged to standard
     * output before ReportError throws.
     */
    public synchronized static Element[] getCacheMessages(URL url, String username) throws IOException {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            String postData = "/Procedure?method=getCacheMessages";
            
            if (username != null) {
                // The username is appended without URL encoding, so it goes into the query exactly
                // as given.
                postData += "&username=" + username;
            }
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            // An empty reply counts as an error, not as an empty list; the bare IOException
            // carries a null message.
            if (contentLength == 0) {
                throw new IOException();
            }
            
            if (contentLength == -1) {
                // This log line is printed before ReportError's dialog and exception.
                System.out.println("getCacheMessages: connection content length is -1");
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return new Array(new String(data, "UTF8")).getElements();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Variant that asks another server, named by targetHostName and targetPort, for cached
     * messages of all users. Only the protocol is taken from url, and no Session-ID header is
     * sent.
     */
    public synchronized static Element[] getCacheMessages(URL url, String targetHostName, int targetPort) throws IOException {
        try {
            // The '*' is passed literally as the username value.
            URL newUrl = new URL(url.getProtocol(), targetHostName, targetPort, "/Procedure?method=getCacheMessages&username=*");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == 0) {
                throw new IOException();
            }
            
            if (contentLength == -1) {
                System.out.println("getCacheMessages: connection content length is -1");
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return new Array(new String(data, "UTF8")).getElements();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Reads account monitor elements from the given target host and port; unlike most fetches it
     * leaves the connection's cache setting at its default and sends no Session-ID.
     */
    public synchronized static Element[] getAccountMonitors(URL url, String targetHostName, int targetPort) throws IOException {
        
        try {
            URL newUrl = new URL(url.getProtocol(), targetHostName, targetPort, "/Procedure?method=getAccountMonitors");
            URLConnection conn = newUrl.openConnection();
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return new Array(new String(data, "UTF8")).getElements();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Unsorted overload: it passes a null sort column, so neither column nor descending is sent,
     * and the false it passes for desc has no effect.
     */
    public synchronized static Element[] getStoreMessages(URL url, String username, String account, boolean refresh) throws IOException {
        return getStoreMessages(url, username, account, null, false, refresh);
        
    }
    
    /**
     * Fetches stored messages for an account, optionally sorted, with a refresh flag. It returns
     * null when the server replies with zero length, whereas getCacheMessages throws in that case.
     */
    public synchronized static Element[] getStoreMessages(URL url, String username, String account, String sortColumn, boolean desc, boolean refresh) throws IOException {
        
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            String postData = "/Procedure?method=getStoreMessages";
            
            // The query's username parameter is filled from account; the username argument only
            // affects the Session-ID below.
            if (account != null) {
                postData += "&username=" + account;
            }
            
            if (sortColumn != null) {
                // Sort mapping: 'Subject' becomes subject, 'Server' becomes host, and any other
                // label falls back to created. For example, sortColumn 'Server' with desc true
                // adds '&column=host&descending=true'.
                String strsortby = "created";
                if (sortColumn.equals("Subject")) {
                    strsortby = "subject";
                } else if (sortColumn.equals("Server")) {
                    strsortby = "host";
                }
                postData += "&column=" + strsortby;
                // The descending flag is written only when a sort column was given.
                postData += "&descending=" + (desc ? "true" : "false");
                
            }
            // refresh is always sent, as literal true or false.
            postData += "&refresh=" + (refresh ? "true" : "false");
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            
            String sessionId = localhost.getHostName() + "/" + localhost.getHostAddress();
            if (username != null) {
                sessionId += "/" + account;
            }
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(sessionId));
            
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            // A zero length returns null without parsing, so callers must handle null as well as
            // an array.
            if (contentLength == 0) {
                return null;
            }
            
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return new Array(new String(data, "UTF8")).getElements();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Fetches listed messages for an optional user and iscifilter, always sending the refresh
     * flag. No Session-ID is set, caching stays at its default, and a zero-length reply throws
     * IOException.
     */
    public synchronized static Element[] getDubListMessages(URL url, String username, String iscifilter, boolean refresh) throws IOException {
        try {
            
            String postData = "/Procedure?method=getDubListMessages";
            
            if (username != null) {
                // username and iscifilter are appended as given, without URL encoding.
                postData += "&username=" + username;
            }
            if (iscifilter != null) {
                postData += "&iscifilter=" + iscifilter;
            }
            postData += "&refresh=" + (refresh ? "true" : "false");
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == 0) {
                // A zero length throws here, as in getCacheMessages, rather than returning null as
                // getStoreMessages does.
                throw new IOException();
            }
            
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return new Array(new String(data, "UTF8")).getElements();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Returns a file count parsed from the body as a decimal integer; the filter value is sent in
     * the username parameter.
     */
    public synchronized static int getDubListFileCount(URL url, String iscifilter) throws IOException {
        try {
            // The resolved address is unused, but a failed lookup still throws
            // UnknownHostException and stops the call before any request.
            InetAddress.getLocalHost();
            
            String postData = "/Procedure?method=getDubListFileCount";
            
            if (iscifilter != null) {
                postData += "&username=" + iscifilter;
            }
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            String value = new String(data, "UTF8");
            // Integer parsing accepts only an optional sign and digits: a body '42' gives 42,
            // while '42\n' or an empty body throws NumberFormatException, which is unchecked and
            // not converted to IOException.
            return new Integer(value).intValue();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Returns the server's license expiration info as raw UTF-8 text without parsing it.
     */
    public synchronized static String getLicenseExpirationInfo(URL url) throws IOException {
        
        try {
            InetAddress.getLocalHost();
            
            String postData = "/Procedure?method=getLicenseExpirationInfo";
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return (new String(data,"UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Same exchange as getLicenseExpirationInfo but for the message procedure; the text comes back
     * unchanged.
     */
    public synchronized static String getLicenseExpirationMsg(URL url) throws IOException {
        
        try {
            InetAddress.getLocalHost();
            
            String postData = "/Procedure?method=getLicenseExpirationMsg";
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return (new String(data,"UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Counts listed messages for an optional user, unencoded in the query, with the body parsed as
     * a decimal integer.
     */
    public synchronized static int getDubListMessageCount(URL url, String username) throws IOException {
        try {
            InetAddress.getLocalHost();
            
            String postData = "/Procedure?method=getDubListMessageCount";
            
            if (username != null) {
                postData += "&username=" + username;
            }
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            String value = new String(data, "UTF8");
            // Parsed with the same rules as getDubListFileCount, so a non-numeric body throws
            // NumberFormatException.
            return new Integer(value).intValue();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Searches stored messages. The search text is URL-encoded and must be non-null because
     * URLEncoder.encode dereferences it, while the account goes in unencoded as the username
     * parameter and the whole-subject flag is always sent.
     */
    public synchronized static Element[] getStoreMessagesSearchList(URL url, String username, String account, String searchtext, boolean matchwholesubject) throws IOException {
        
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            String postData = "/Procedure?method=getStoreMessagesSearchList";
            
            if (account != null) {
                postData += "&username=" + account;
            }
            
            // Encoding keeps spaces and symbols in the search text from breaking the query; 'a&b
            // c' becomes 'a%26b+c'.
            postData += "&searchtext=" + URLEncoder.encode(searchtext,"UTF8");
            
            postData += "&matchwholesubject=" + (matchwholesubject ? "true" : "false");
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            
            // The Session-ID follows the same rule as in getStoreMessages: the account is appended
            // only when username is non-null.
            String sessionId = localhost.getHostName() + "/" + localhost.getHostAddress();
            if (username != null) {
                sessionId += "/" + account;
            }
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(sessionId));
            
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return new Array(new String(data, "UTF8")).getElements();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Fetches one full message by uuid from the default server and reports percentage progress
     * when a context is given.
     */
    public synchronized static Message getMessage(AppletContext context, URL url, String uuid) throws IOException {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            // The uuid is appended to the query without encoding.
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getMessage&uuid=" + uuid);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
                if (context != null) {
                    context.showStatus("Getting message contents, " + Integer.toString((offset * 100) / contentLength) + "%");
                }
            }
            return new Message(new String(data, "UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Same exchange as getMessage but calls the getMessageStripped procedure; the reply is still
     * parsed as a Message.
     */
    public synchronized static Message getMessageStripped(AppletContext context, URL url, String uuid) throws IOException {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getMessageStripped&uuid=" + uuid);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
                if (context != null) {
                    context.showStatus("Getting message contents, " + Integer.toString((offset * 100) / contentLength) + "%");
                }
            }
            return new Message(new String(data, "UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Fetches a message from a specific Host instead of the server in url. The host name comes
     * from targetHost and the port from getPort, so a host without an http setting is contacted on
     * 9000; caching is not disabled for this request.
     */
    public synchronized static Message getMessage(AppletContext context, URL url, Host targetHost, String uuid) throws IOException {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            URL newUrl = new URL(url.getProtocol(), targetHost.getName(), getPort(targetHost), "/Procedure?method=getMessage&uuid=" + uuid);
            URLConnection conn = newUrl.openConnection();
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
                if (context != null) {
                    context.showStatus("Getting message contents, " + Integer.toString((offset * 100) / contentLength) + "%");
                }
            }
            return new Message(new String(data, "UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Submits a message by POSTing its serialized XML; the reply is read and discarded. Disabling
     * user interaction keeps the connection from prompting the user, for instance for
     * authentication.
     */
    public static void submitMessage(URL url, Message message) throws IOException {
        try {
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=submitMessage");
            URLConnection conn = newUrl.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            byte[] data = message.serialize().getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            // The request buffer variable is reused for the reply, so the serialized message bytes
            // are no longer referenced after this point.
            data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Same POST exchange as submitMessage but sent to the updateMessage procedure.
     */
    public static void updateMessage(URL url, Message message) throws IOException {
        try {
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=updateMessage");
            URLConnection conn = newUrl.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            byte[] data = message.serialize().getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Removes a message by uuid with a POST that has no body: output is enabled but nothing is
     * written, and the uuid travels in the query string together with the Session-ID header.
     */
    public synchronized static void removeMessage(URL url, String uuid) throws IOException {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=removeMessage&uuid=" + uuid);
            URLConnection conn = newUrl.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            // The reply is read to completion and discarded; the method returns nothing.
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Lists all accounts on the server as Array elements; no Session-ID is sent.
     */
    public synchronized static Element[] getAccounts(URL url) throws IOException {
        try {
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getAccounts");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return new Array(new String(data, "UTF8")).getElements();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Creates an account by POSTing its serialized XML to newAccount. The reply is read and
     * ignored, and a missing length becomes an IOException via ReportError.
     */
    public synchronized static void newAccount(URL url, Account account) throws IOException {
        try {
            URL newUrl = null;
            newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=newAccount");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            byte[] data = account.serialize().getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Same POST exchange as newAccount but sent to the putAccount procedure.
     */
    public synchronized static void putAccount(URL url, Account account) throws IOException {
        try {
            URL newUrl = null;
            newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=putAccount");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            byte[] data = account.serialize().getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Removes an account by POSTing its XML. A negative length does not throw: it shows an error
     * dialog with window as parent and returns normally, so a caller cannot tell this failure from
     * success by return value or exception.
     */
    public synchronized static void removeAccount(FFWindow window, URL url, Account account) throws IOException {
        try {
            URL newUrl = null;
            newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=removeAccount");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            byte[] data = account.serialize().getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            conn.getContentType();
            int contentLength = conn.getContentLength();
            // getContentLength returns -1 when the length is unknown, so this < 0 test catches the
            // same case as the == -1 tests elsewhere.
            if (contentLength < 0) {
                // showMessageDialog is modal and blocks until the user closes it, so the method
                // does not return before the dialog is dismissed.
                JOptionPane.showMessageDialog(window, "Unable to delete.  User may be currently logged in.", "Delete Failed", JOptionPane.ERROR_MESSAGE);
                return;
            }
            data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * POSTs the account XML to createUserJobStatusFiles. It returns null on success; on a negative
     * length it returns getErrorMessage's result, which is itself null when the status is 200 or
     * the message is empty.
     */
    public synchronized static String createUserJobStatusFiles(FFWindow window, URL url, Account account) throws IOException {
        try {
            URL newUrl = null;
            newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=createUserJobStatusFiles");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            byte[] data = account.serialize().getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            conn.getContentType();
            int contentLength = conn.getContentLength();
            if (contentLength < 0) {
                return getErrorMessage(conn);
            }
            data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return null;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    public static void login(URL url, Account account, String password) throws IOException {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            // The parameter is reassigned, so the transformed value is what gets URL-encoded next.
            password = StringEncrypt.obfuscate(password);
            String postData = "&username=" + URLEncoder.encode(account.getUserName(),"UTF8");
            postData += "&password=" + URLEncoder.encode(password,"UTF8");
            
            URLConnection conn;
            URL newUrl = null;
            
            newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=login");
            conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();
            
            // The password goes in the body, not in the logged request line.
            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes("UTF8"));
            os.close();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            // A missing length goes through ReportError; because the credentials are in the body,
            // the URL it shows carries only the method parameter.
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Logs a user out by name with a GET; unlike login, the username travels in the query string,
     * URL-encoded, alongside the Session-ID header.
     */
    public static void logout(URL url, User user) throws IOException {
        
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            String username = user.getUserName();
            String postData = "&username=" + URLEncoder.encode(username,"UTF8");
            
            URLConnection conn;
            URL newUrl = null;
            // A username 'ann lee', for example, appears in the query as '&username=ann+lee'.
            newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=logout" + postData);
            conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    public static boolean validateAdmin(URL url, String username, String password) throws IOException {
        
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            String postData = "&username=" + URLEncoder.encode(username,"UTF8");
            postData += "&password=" + URLEncoder.encode(password,"UTF8");
            
            URLConnection conn = null;
            URL newUrl = null;
            
            newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=validateAdmin");
            conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();
            
            // The password goes in the body, not in the logged request line.
            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes("UTF8"));
            os.close();
            int contentLength = 0;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            // new String(data) uses the platform default charset, not UTF-8; for the ASCII text
            // 'true' the result is the same. Any other body, including 'TRUE' or 'true\n', yields
            // false.
            String rslt = new String(data);
            return rslt.equals("true");
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Loads a named user's record. With a null username it sends the same request as the
     * two-argument getUser, but this overload is synchronized.
     */
    public synchronized static User getUser(AppletContext context, URL url, String username) throws IOException {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            
            String postData = "/Procedure?method=getUser";
            
            if (username != null) {
                // The username is appended unencoded.
                postData += "&username=" + username;
            }
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(localhost.getHostName() + "/" + localhost.getHostAddress()));
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
                if (context != null) {
                    context.showStatus("Getting account information, " + Integer.toString((offset * 100) / contentLength) + "%");
                }
            }
            return new User(new String(data, "UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Reads system settings from the getSettings procedure and passes Parameter.class to the
     * Array's getElements call.
     */
    public synchronized static Element[] getSystemSettings(AppletContext context, URL url) throws IOException {
        try {
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getSettings");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
                if (context != null) {
                    context.showStatus("Getting system settings, " + Integer.toString((offset * 100) / contentLength) + "%");
                }
            }
            return new Array(new String(data, "UTF8")).getElements(Parameter.class);
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Same as getSystemSettings but reads from the getDatabaseSettings procedure.
     */
    public synchronized static Element[] getAdvancedSystemSettings(AppletContext context, URL url) throws IOException {
        try {
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getDatabaseSettings");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
                if (context != null) {
                    context.showStatus("Getting system settings, " + Integer.toString((offset * 100) / contentLength) + "%");
                }
            }
            return new Array(new String(data, "UTF8")).getElements(Parameter.class);
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Saves settings: it wraps the elements in a new Array and POSTs its XML to putSettings. Only
     * after the reply has been fully read does it stamp each element's oldValue attribute with the
     * element's current value.
     */
    public synchronized static void putSystemSettings(AppletContext context, URL url, Element[] elements) throws IOException {
        try {
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=putSettings");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            // A fresh Array collects the caller's elements so they are serialized as one document.
            Array array = new Array();
            array.addElements(elements);
            
            byte[] data = array.serialize().getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            // This runs only after a successful exchange, so a failed save leaves oldValue
            // untouched. Every element must be a Parameter, or the cast throws ClassCastException
            // after the server has already received the data.
            for (int i = 0; i < elements.length; i++) {
                Parameter param = (Parameter)elements[i];
                param.setAttribute("oldValue", param.getValue());
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Database counterpart of putSystemSettings: it posts to putDatabaseSettings and applies the
     * same oldValue update after success.
     */
    public synchronized static void putAdvancedSystemSettings(AppletContext context, URL url, Element[] elements) throws IOException {
        try {
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=putDatabaseSettings");
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            Array array = new Array();
            array.addElements(elements);
            
            byte[] data = array.serialize().getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            for (int i = 0; i < elements.length; i++) {
                Parameter param = (Parameter)elements[i];
                param.setAttribute("oldValue", param.getValue());
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Stores a preference: path and key go unencoded into the query, while the value is POSTed as
     * the body with a text/xml content type. The value must be non-null, since its bytes are taken
     * directly.
     */
    public synchronized static void putPref(URL url, String path, String key, String value) throws IOException {
        try {
            String postData = "/Procedure?method=putPref";
            
            if (path != null) {
                postData += "&path=" + path;
            }
            
            if (key != null) {
                postData += "&key=" + key;
            }
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            
            byte[] data = value.getBytes("UTF8");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Reads a preference by path and key, sending value as the default parameter; the UTF-8 body
     * is returned as the result.
     */
    public synchronized static String getPref(URL url, String path, String key, String value) throws IOException {
        
        try {
            
            String postData = "/Procedure?method=getPref";
            
            if (path != null) {
                postData += "&path=" + path;
            }
            
            if (key != null) {
                postData += "&key=" + key;
            }
            
            if (value != null) {
                // The default is appended unencoded, like path and key.
                postData += "&default=" + value;
            }
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return (new String(data,"UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Asks the server to connect to an engine at ip and port with the given credentials, all
     * placed in the query. Null strings become empty, and the server's reply text is returned
     * unchanged.
     */
    public synchronized static String connectEpisodeEngine(URL url, String ip, int port, String username, String password) throws IOException {
        
        try {
            
            // The null checks come before encoding because URLEncoder.encode fails on null; ip
            // null with port 0, for example, sends '&host=&port=0'.
            if (ip == null) {
                ip = "";
            }
            
            if (username == null) {
                username = "";
            }
            
            if (password == null) {
                password = "";
            }
            
            String postData = "&host=" + URLEncoder.encode(ip,"UTF8");
            // The port is an int and needs no encoding; 8080 adds '&port=8080'.
            postData += "&port=" + port;
            postData +="&username=" + URLEncoder.encode(username,"UTF8");
            postData +="&password=" + URLEncoder.encode(password,"UTF8");
            
            // The credentials travel in the query string; when ReportError shows this URL, only
            // the password value is masked.
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=connectEpisodeEngine" + postData);
            
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while(offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return (new String(data,"UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Asks the server to drop the connection to ip, which must be non-null for URLEncoder.encode.
     * The reply is read, decoded and discarded.
     */
    public synchronized static void disconnectEpisodeEngine(URL url, String ip) throws IOException {
        
        try {
            
            String postData = "&host=" + URLEncoder.encode(ip,"UTF8");
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=disconnectEpisodeEngine" + postData);
            
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            // The decoded string is not kept, and the method returns nothing to the caller.
            new String(data,"UTF8");
            return;
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Lists pattern nodes under path on the engine at ip. Both values are URL-encoded and must be
     * non-null, and the reply is parsed as an Array; the method is not synchronized.
     */
    public static Element[] getEEPatternNodes(URL url, String ip, String path) throws IOException {
        try {
            String postData = "&host=" + URLEncoder.encode(ip,"UTF8");
            postData +="&path=" + URLEncoder.encode(path,"UTF8");

            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getEEPatternNodes" + postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            
            String elements = new String(data,"UTF8");
            
            return new Array(elements).getElements();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (MdmlException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Looks up the host name of a pipeline, URL-encoding the name when it is present, and returns
     * the reply text.
     */
    public synchronized static String getPipelineHostname(URL url, String name) throws IOException {
        
        try {
            
            String postData =  "/Procedure?method=getPipelineHostname";
            
            if (name != null) {
                postData += "&name=" + URLEncoder.encode(name, "UTF8");
            }
            
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return (new String(data,"UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Returns the status text of a pipeline; the name is optional and URL-encoded when given.
     */
    public synchronized static String getPipelineStatus(URL url, String pipelineName) throws IOException {
        
        try {
            String postData = "/Procedure?method=getPipelineStatus";
            
            if (pipelineName != null) {
                postData += "&name=" + URLEncoder.encode(pipelineName,"UTF8");
            }
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            
            return (new String(data,"UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Asks the server to resolve hostname and expects the raw address bytes back. A 4-byte reply
     * becomes an IPv4 address and a 16-byte reply an IPv6 address; a reply of any other length is
     * shown to the user as an error message and yields null.
     */
    public synchronized static InetAddress getInetAddress(Component comp, URL url, String hostname) throws IOException {
        
        try {
            String postData = "/Procedure?method=getInetAddress";
            
            if (hostname != null) {
                postData += "&hostname=" + URLEncoder.encode(hostname,"UTF8");
            }
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            
            InetAddress address;
            try {
                // getByAddress throws UnknownHostException for any length other than 4 or 16, and
                // that exception is what separates text replies from addresses; the 9-byte text
                // 'not found', for example, is not an address.
                address = InetAddress.getByAddress(data);
                return address;
            } catch (UnknownHostException e) {
                // the response is an error text rather than raw address bytes
                String msg = new String(data,"UTF8");
                // The text is printed and then shown in a modal dialog over comp, which blocks
                // until the user dismisses it.
                System.out.println(msg);
                JOptionPane.showMessageDialog(comp, msg, "Error", JOptionPane.ERROR_MESSAGE);
                return null;
            }
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Returns the database size as text, exactly as the server formats it.
     */
    public synchronized static String getDatabaseSize(URL url) throws IOException {
        
        try {
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Procedure?method=getDatabaseSize");
            
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();

            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while(offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return (new String(data,"UTF8"));
        } catch (MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Fetches a manual file's text by path. A missing length shows a 'File Not Found' dialog
     * naming the path and then throws, instead of going through ReportError.
     */
    public synchronized static String getManual(URL url, String path) throws IOException {
        
        try {
            
            String postData = "/Procedure?method=getManual";
            
            if (path != null) {
                // The path is appended unencoded.
                postData += "&path=" + path;
            }
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            conn.getContentType();
            contentLength = conn.getContentLength();
            
            if (contentLength == -1) {
                // The dialog is built by hand with setModal(false), so setVisible returns at once
                // and the throw below happens while the dialog is still open.
                String errText = "Manual File not found: \n" + path;
                JOptionPane pane = new JOptionPane(errText, JOptionPane.ERROR_MESSAGE);
                JDialog dialog = pane.createDialog(null, "File Not Found");
                dialog.setModal(false);
                dialog.setVisible(true);
                throw new IOException(errText);
            }
            
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            return (new String(data,"UTF8"));
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Asks the server to send a support email, with the given text and sender address placed
     * unencoded in the query. It returns null on success, or the HTTP response message when no
     * length comes back.
     */
    public synchronized static String sendSupportEmail(URL url, String textArea, String from) throws IOException {
        
        try {
            
            String postData = "/Procedure?method=sendSupportEmail";
            
            if (textArea != null) {
                postData += "&options=" + textArea;
            }
            if (from != null) {
                postData += "&address=" + from;
            }

            // The result is unused, but a lookup failure still aborts the call before the request
            // and is rethrown through the Throwable handler below.
            InetAddress.getLocalHost();
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();

            // A missing length is not passed to ReportError; the HTTP response message is returned
            // instead, and it can be null.
            int contentLength = conn.getContentLength();
            if (contentLength == -1) {
                return getErrorMessage(conn);
            }

            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;

            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        } catch (Throwable t) {
            System.out.println(t.toString());
            throw new IOException(t.toString());
        }
        // Reached after a successful read; the reply bytes themselves are not returned.
        return null;
    }
    
    /**
     * Checks whether the named feature is licensed; the name is appended unencoded, and the first
     * character of the reply decides the result.
     */
    public synchronized static boolean isFeatureLicensed(URL url, String what) throws IOException {
        
        try {
            InetAddress.getLocalHost();
            
            String postData = "/Procedure?method=isFeatureLicensed";
            
            if (what != null) {
                postData += "&license=" + what;
            }
            
            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            String value = new String(data,"UTF8");
            // Only a leading '0' means false: '0' or '0 days' gives false, while '1' or 'yes'
            // gives true. An empty body throws StringIndexOutOfBoundsException.
            return (value.charAt(0) == '0' ? false : true);
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Reads a recovery time for a monitor from the getFileRecoveryTime procedure. Each non-null
     * name is URL-encoded, and the reply must be a decimal long.
     */
    public synchronized static long getMonitorRecoveryTime(URL url, String accountname, String factoryname, String monitorname) throws IOException {
        try {
            
            String postData = "/Procedure?method=getFileRecoveryTime";
            
            if(accountname != null)
                postData +=  "&userName=" + URLEncoder.encode(accountname, "UTF8");

            if(factoryname != null)
                postData +=  "&factoryName=" + URLEncoder.encode(factoryname, "UTF8");

            if(monitorname != null)
                postData +=  "&monitorName=" + URLEncoder.encode(monitorname, "UTF8");

            URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), postData);
            URLConnection conn = newUrl.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            int contentLength;
            
            conn.getContentType();
            contentLength = conn.getContentLength();
            if (contentLength == -1) {
                ReportError(newUrl, conn);
            }
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            
            InputStream is = conn.getInputStream();
            while (offset < contentLength && bytesRead != -1) {
                bytesRead = is.read(data, offset, data.length - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            // new Long parses decimal digits only: '3600' gives 3600L, while surrounding
            // whitespace or an empty body throws NumberFormatException.
            return new Long(new String(data,"UTF8")).longValue();
        } catch (java.net.MalformedURLException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Reads the host's HTTP port from the 'http' parameter of its setup and falls back to 9000
     * when the parameter is absent or yields 0. A value of 8080 gives 8080; a missing parameter
     * gives 9000.
     */
    public static int getPort(Host host) {
        int port = 0;
        Parameter param = host.getSetup().getParameter("http");
        if (param != null) {
            port = param.getValueAsInt();
        }
        if (port == 0) {
            port = 9000; // default port
        }
        return port;
    }
    
    /**
     * Returns the HTTP response message only for an HTTP connection whose status is not 200 and
     * whose message is non-empty, and null otherwise. getResponseCode can itself throw IOException
     * if the exchange failed.
     */
    private static String getErrorMessage(URLConnection conn) throws IOException {
        if (conn instanceof HttpURLConnection && conn instanceof HttpURLConnection) {
            HttpURLConnection httpConn = (HttpURLConnection)conn;
            if (httpConn.getResponseCode() != HttpServletResponse_SC_OK) {
                String errMsg = httpConn.getResponseMessage();
                if (errMsg != null && errMsg.length() > 0) {
                    return errMsg;
                }
            }
        }
        return null;
    }

    /**
     * Central failure path: it builds a message from the request URL, adds the server's response
     * message when there is one, shows it and always throws IOException with the same text. The
     * mask keeps the '?password=' or '&password=' prefix and replaces the value up to the next
     * '&', so '...&password=abc&x=1' becomes '...&password=***&x=1'.
     */
    private static void ReportError(URL url, URLConnection conn) throws IOException {
        // password values in the query are masked before the URL is shown or logged
        String errText = "The following http servlet request FAILED: \n" + url.toString().replaceAll("([?&]password=)[^&]*", "$1***");
        if (conn != null) {
            String errMsg = getErrorMessage(conn);
            if (errMsg != null) {
                // The message is passed to Utils.wrapString with a newline and 60 as arguments,
                // and the result is appended after a blank line.
                errText += "\n\n" + Utils.wrapString(errMsg, '\n', 60);
            }
        }
        // The same text goes to standard error, into the dialog and into the exception message.
        System.err.println(errText);
        JOptionPane pane = new JOptionPane(errText, JOptionPane.ERROR_MESSAGE);
        JDialog dialog = pane.createDialog(null, "Error");
        // Because the dialog is non-modal, setVisible returns immediately and the exception is
        // thrown while the dialog remains on screen.
        dialog.setModal(false);
        dialog.setVisible(true);
        throw new IOException(errText);
    }
}
