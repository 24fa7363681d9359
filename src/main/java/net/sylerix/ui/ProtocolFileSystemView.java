/*
 * Presents a remote server's files to a Swing file chooser by turning each chooser query into an
 * HTTP POST to the server's /Procedure endpoint. Each request sends the serialized Protocol, or a
 * File element built from it, as UTF-8 XML, reads the body by its Content-Length and parses it
 * into File elements wrapped as ProtocolFile objects. The constructor fetches the roots once;
 * getFiles keeps the last listing in children, which createFileObject(String) then searches by
 * name and by walking the tree. The last HTTP status and message are kept for callers, and a
 * chooser's dialog, once known, gets the wait cursor and the warning messages.
 */
package net.sylerix.ui;

import java.awt.Cursor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Array;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.File;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Protocol;
import net.sylerix.util.StringEncrypt;

/**
 * This class is a file system view for Protocol objects. The roots, home
 * directory and children are requested from a remote server and presented
 * as <code>FileChooser</code> file objects.
 *
 */

public class ProtocolFileSystemView extends FileSystemView {

    /**
     * Turn <code>true</code> for debug output.
     */
    public static boolean debug = false;
	/**
	 * Starting value of responseCode, so a view whose connection is not HTTP, and therefore never
	 * stores a status, reports success.
	 */
	public static final int HttpServletResponse_SC_OK = 200;

    static {
        // Read once when the class loads, from the system preference key file_debug, defaulting to
        // false when it is absent.
        debug = Preferences.systemRoot().node("/net/sylerix/ui").getBoolean("file_debug",false);
    }



    /**
     * Only the starting value: it is used for the default file protocol, the local files (as in
     * ProtocolFile), and then overwritten by the protocol's own separator in the constructor.
     */
    private String slash =  java.io.File.separator; // can be adjusted.


    /**
     * Filled only by the constructor, with one ProtocolFile per File element of the getRoots
     * reply; getRoots, isRoot and isDrive all read it.
     */
    private Vector roots = new Vector();
    /**
     * Last listing made by getFiles; it stays null until a listing succeeds and is set back to
     * null when one throws.
     */
    private Vector children = null;
    /**
     * Set through setFileChooser; getDialog takes its dialog from here for cursors and message
     * boxes.
     */
    protected ProtocolFileChooser chooser = null;
    protected JDialog dialog = null;


    /**
     * Only the scheme, host and port are used; each request builds a new URL on them with its own
     * /Procedure query.
     */
    private URL server;
    private Protocol protocol;
    /**
     * Overwritten by every HTTP request made in the constructor, getHomeDirectory and getFiles, so
     * it reflects the most recent of those calls.
     */
    protected int responseCode = HttpServletResponse_SC_OK;
    protected String responseMessage = null;


    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }


    /**
     * Returns false as soon as a connection parameter named host, username or workgroup, compared
     * ignoring case, has a null value. A null protocol counts as browsable because the constructor
     * then substitutes a local file protocol; parameters with other names never affect the result.
     */
    public static boolean isProtocolBrowsable(Protocol protocol) {
        if (protocol == null)
            return true;

         // a host, username or workgroup parameter without value makes it unbrowsable:
         Parameter parms[] = protocol.getConnection().getParameters();

         for (int i=0; i<parms.length; i++) {

            String key = parms[i].getNodeName();

            if( key.equalsIgnoreCase("host") ){
                if( parms[i].getValue() == null )
                    return false;
            }
            else if( key.equalsIgnoreCase("username") ){
                if( parms[i].getValue() == null )
                    return false;
            }
            else if( key.equalsIgnoreCase("workgroup") ){
                if( parms[i].getValue() == null )
                    return false;
            }
         }

        return true;
    }

    /**
     * Create a view for the given protocol and request its roots from the server.
     * For example, on Windows, the roots would be "C:\", "A:\", etc.
     * Without a protocol a local file protocol is used.
     */
    public ProtocolFileSystemView(URL server, Protocol protocol) throws IOException {
        super();
        this.server = server;
        this.protocol = protocol;

         // Without a protocol a local one is built: type file, role DESTINATION, the local
         // File.separator as separator and a pull connection.
         if( protocol == null ){
            try {
                this.protocol = new Protocol();
                this.protocol.setType( "file" );
                this.protocol.setRole( "DESTINATION" );
                this.protocol.setSeperator( slash );
                this.protocol.newConnection().setType( "pull" );
            }
            catch( MdmlException ex ){
                throw new IOException( ex.toString() );
            }
        }

        // From here on slash is the protocol's own separator, which findFileInTree uses for its
        // prefix checks.
        slash = this.protocol.getSeperator();

            // Prepare a request object:
            java.net.URLConnection conn = new URL(
                                        server.getProtocol(),
                                        server.getHost(),
                                        server.getPort(),
                                        "/Procedure?method=getRoots").openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
        if (conn instanceof HttpURLConnection) {
          HttpURLConnection htc = (HttpURLConnection)conn;
          htc.setRequestMethod("POST");
        }

            // The whole protocol, serialized, is the request body; the server answers with the
            // roots for it.
            String post = this.protocol.serialize();

        byte[] requestBytes = post.getBytes("UTF8");

        InetAddress inetAddr = InetAddress.getLocalHost();
        // The Session-ID header carries the local host name and address, joined by a slash and
        // passed through StringEncrypt; every request in this class sends it the same way.
        conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(inetAddr.getHostName() + "/" + inetAddr.getHostAddress()));
        conn.setRequestProperty("Content-Type", "text/xml");
        // Content-Length counts UTF-8 bytes, not characters, so a body with one two-byte character
        // is one longer than its String length.
        conn.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));

        if (debug) System.out.println("ProtocolFileSystemView call getRoots: " + post);

        conn.connect();

        OutputStream os = conn.getOutputStream();
        os.write(requestBytes);
        os.close();

        if (conn instanceof HttpURLConnection) {
          HttpURLConnection htc = (HttpURLConnection)conn;
          this.responseCode = htc.getResponseCode();

          // On a non-OK status the constructor returns normally with no roots, so callers must
          // check getResponseCode rather than wait for an exception.
          if (this.responseCode != HttpURLConnection.HTTP_OK) {
              this.responseMessage = htc.getResponseMessage();
              return;
          }
        }

        conn.getContentType();
        // The reply buffer is sized by the server's Content-Length header.
        int contentLength = conn.getContentLength();

        byte[] content = new byte[contentLength];
        int pos = 0, count = 0;

        InputStream in = conn.getInputStream();

        // read may deliver fewer bytes than asked, so it loops until the buffer is full or the
        // stream ends; with a length of 10, reads of 6 and then 4 fill it, while an early end
        // leaves the rest zero.
        while (pos < contentLength && count != -1) {
          count = in.read(content, pos, (contentLength - pos));
          if (count > 0) pos += count;
        }

        if (debug) System.out.println("getRoots returned");

        try{
            // The body is an Array whose elements are each cast to File; a parse failure becomes
            // an IOException carrying the MdmlException text.
            Array array = new Array( new String(content,"UTF8") );
            Element elem[] = array.getElements();
            for (int i=0; i<elem.length; i++) {
                File file = (File) elem[i];
                roots.addElement( new ProtocolFile( file, this.protocol ) );
            }

        }
        catch( MdmlException ex ){
            throw new IOException( ex.toString() );
        }
    }

    /**
     * Return the name of the file, or its path when the name is empty.
     */

    public String getSystemDisplayName(java.io.File f) {
        // A root such as C:\ has an empty name, so its path is shown instead; a null file gives
        // null.
        String fileName = null;
        if (f != null) {
            fileName = f.getName();
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = f.getPath();
            }
        }
        return fileName;
    }


    /**
     * @return the roots of the file system(s).
     */
    public java.io.File[] getRoots() {
        // Copied into a new array so callers cannot add to or remove from the roots vector.
        java.io.File[] fileRoots = new java.io.File[ roots.size() ];
        roots.copyInto(fileRoots);
        return fileRoots;
    }

    public boolean isRoot(java.io.File file) {
        // Matches by the argument's equals against each root collected by the constructor.
        return roots.contains( file );
    }

    /**
     * Determine if the given file is a hidden file or not.
     * @return Always returns false.
     */
    public boolean isHiddenFile(java.io.File f) {
        return false;
    }

    /**
     * Checks the absolute path for a floppy drive.
     * @return true for Win "A:\" or "B:\".
     */
    public boolean isFloppyDrive(java.io.File dir) {
        if (debug) System.out.println("isFloppyDrive: " + dir.getPath());
        // Only an exact match counts, so lower-case a:\ or A: without the backslash is not
        // reported as a floppy.
        String path = dir.getAbsolutePath();
        if (debug) System.out.println("    getAbsolutePath: " + path);
        if (debug) System.out.println("isFloppyDrive returning");
        return ( path != null &&  (path.equals("A:\\") || path.equals("B:\\"))  );
    }


    public boolean isDrive(java.io.File dir) {
        // Every root, as collected by the constructor, counts as a drive.
        return isRoot(dir);
    }


    /**
     * Creates a new folder with a default folder name.
     */
    public java.io.File createNewFolder(java.io.File containingDir) throws IOException {

        String msg = "";

        // Folders are created only for the file protocol and only when FlipFactoryMain.isLocal
        // reports a local console; the platform's default view then creates them.
        if( protocol.getType().equals( "file" ) ){
            if( FlipFactoryMain.isLocal() ){
                return FileSystemView.getFileSystemView().createNewFolder( containingDir );
            }
            else{
                msg = FlipFactoryMain.appname + " Console must be running locally to use this feature.";
            }
        }
        else{
            msg =  "Feature not supported for this file system.";
        }

        // In every other case the user is warned and null is returned; with no dialog found,
        // JOptionPane falls back to its default frame.
        JOptionPane.showMessageDialog(getDialog(), msg,
            "New Folder", JOptionPane.WARNING_MESSAGE);

        return null;
    }


    /**
     * Requests the home directory from the server.
     * @return the home directory, or <code>null</code> on failure.
     */
    public synchronized java.io.File getHomeDirectory() {

       // Every failure, including a bad reply, is caught and printed, and the method returns null.
       try {
            // Prepare a request object:
            java.net.URLConnection conn = new URL(
                                        server.getProtocol(),
                                        server.getHost(),
                                        server.getPort(),
                                        "/Procedure?method=getHome").openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
        if (conn instanceof HttpURLConnection) {
          HttpURLConnection htc = (HttpURLConnection)conn;
          htc.setRequestMethod("POST");
        }

            // Same body as the getRoots request: the serialized protocol.
            String post = protocol.serialize();

        byte[] requestBytes = post.getBytes("UTF8");

        InetAddress inetAddr = InetAddress.getLocalHost();
        conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(inetAddr.getHostName() + "/" + inetAddr.getHostAddress()));
        conn.setRequestProperty("Content-Type", "text/xml");
        conn.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));

        if (debug) System.out.println("ProtocolFileSystemView call getHome: " + post);

        conn.connect();

        OutputStream os = conn.getOutputStream();
        os.write(requestBytes);
        os.close();

        if (conn instanceof HttpURLConnection) {
          HttpURLConnection htc = (HttpURLConnection)conn;
          this.responseCode = htc.getResponseCode();

          // A non-OK status gives null, with the status and message kept for getResponseCode and
          // getResponseMessage.
          if (this.responseCode != HttpURLConnection.HTTP_OK) {
              this.responseMessage = htc.getResponseMessage();
              return null;
          }
        }


        conn.getContentType();
        int contentLength = conn.getContentLength();

        byte[] content = new byte[contentLength];
        int pos = 0, count = 0;

        InputStream in = conn.getInputStream();

        while (pos < contentLength && count != -1) {
          count = in.read(content, pos, (contentLength - pos));
          if (count > 0) pos += count;
        }

        if (debug) System.out.println("getHome returned");

        // The reply body is a single File element describing the home directory.
        File file = new File( new String(content,"UTF8") );

        return new ProtocolFile( file, protocol );

        }
        catch( Exception e ){
            System.out.println( "getHomeDirectory() Exception: "
                                    + e.toString() );
        }

        return null;
    }


    /**
     * @return the default directory.
     */

    public synchronized java.io.File getDefaultDirectory() {
        // Each call makes a fresh getHome request; nothing is cached.
        return getHomeDirectory();
    }




    /**
     * Returns an array of files in the given folder.
     */
    public synchronized java.io.File[] getFiles(java.io.File parent, boolean useFileHiding) {
        // The finally block restores the cursor on every way out, including exceptions.
        waitCursor();

        try {

            // The request is a File element of type directory that names the parent and carries
            // the protocol.
            File file = new File();
            file.setFile( parent );
            file.setType( "directory" );
            file.setProtocol( protocol );

            if( parent instanceof ProtocolFile ){
                String userData = ((ProtocolFile)parent).getUserData();
                // The parent's userData is sent along so the server receives the context that came
                // back with the earlier listing.
                file.setAttribute( ("userData"), userData );
            }

            // Prepare a request object:
            java.net.URLConnection conn = new URL(
                                        server.getProtocol(),
                                        server.getHost(),
                                        server.getPort(),
                                        "/Procedure?method=getChildren").openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            if (conn instanceof HttpURLConnection) {
              HttpURLConnection htc = (HttpURLConnection)conn;
              htc.setRequestMethod("POST");
            }

            String post = file.serialize();

            byte[] requestBytes = post.getBytes("UTF8");

            InetAddress inetAddr = InetAddress.getLocalHost();
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(inetAddr.getHostName() + "/" + inetAddr.getHostAddress()));
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));

            if (debug) System.out.println("ProtocolFileSystemView call getChildren: " + post);

            conn.connect();

            OutputStream os = conn.getOutputStream();
            os.write(requestBytes);
            os.close();

            if (conn instanceof HttpURLConnection) {
              HttpURLConnection htc = (HttpURLConnection)conn;
              this.responseCode = htc.getResponseCode();

              // A non-OK status gives an empty array and leaves children as it was.
              if (this.responseCode != HttpURLConnection.HTTP_OK) {
                  this.responseMessage = htc.getResponseMessage();
                  normalCursor();
                  return new java.io.File[0];
              }
            }

            conn.getContentType();
            int contentLength = conn.getContentLength();

            byte[] content = new byte[contentLength];
            int pos = 0, count = 0;

            InputStream in = conn.getInputStream();
            while (pos < contentLength && count != -1) {
              count = in.read(content, pos, (contentLength - pos));
              if (count > 0) pos += count;
            }

            if (debug) System.out.println("getChildren returned");

            Array array = new Array( new String(content,"UTF8") );
            Element elem[] = array.getElements();
            // The previous listing is replaced here; createFileObject(String) searches this one.
            children = new Vector(elem.length);

            for (int i=0; i<elem.length; i++) {
                children.addElement( new ProtocolFile( ((File)elem[i]), protocol ) );
            }

            java.io.File[] files = new java.io.File[elem.length];
            children.copyInto(files);


            normalCursor();


            return files;

        }
        catch( Exception e ){
            System.out.println( "\ngetFiles() Exception: "
                                    + e.toString() );
            // A failed listing clears children, which makes createFileObject(String) skip its
            // search.
            children = null;
            return new java.io.File[0];
        }
        finally{
            normalCursor();
        }
    }


    /**
     * Asks the server whether a path exists by sending a File element that carries only the path
     * and protocol.
     */
    public synchronized boolean exists( String filePath ) {
        waitCursor();
        try {

            File file = new File();
            file.setPath( filePath );
            file.setProtocol( protocol );

            // Prepare a request object:
            java.net.URLConnection conn = new URL(
                                        server.getProtocol(),
                                        server.getHost(),
                                        server.getPort(),
                                        "/Procedure?method=fileExists").openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            if (conn instanceof HttpURLConnection) {
              HttpURLConnection htc = (HttpURLConnection)conn;
              htc.setRequestMethod("POST");
            }

            String post = file.serialize();

            byte[] requestBytes = post.getBytes("UTF8");

            InetAddress inetAddr = InetAddress.getLocalHost();
            conn.setRequestProperty("Session-ID", StringEncrypt.obfuscate(inetAddr.getHostName() + "/" + inetAddr.getHostAddress()));
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));

            if (debug) System.out.println("ProtocolFileSystemView call fileExists: " + post);

            conn.connect();

            OutputStream os = conn.getOutputStream();
            os.write(requestBytes);
            os.close();

            conn.getContentType();
            int contentLength = conn.getContentLength();

            byte[] content = new byte[contentLength];
            int pos = 0, count = 0;

            InputStream in = conn.getInputStream();
            while (pos < contentLength && count != -1) {
              count = in.read(content, pos, (contentLength - pos));
              if (count > 0) pos += count;
            }

            if (debug) System.out.println("fileExists returned");

            // The body is decoded with the platform default charset and compared ignoring case, so
            // TRUE gives true but true followed by a newline gives false.
            return (new String(content).equalsIgnoreCase("true"));

        }
        catch( MdmlException e ){
            // The three caught exception types are printed and fall through to return false.
            System.out.println( e.toString() );
        }
        catch( MalformedURLException mue ){
            System.out.println( mue.toString() );
        }
        catch( IOException ioe ){
            System.out.println( ioe.toString() );
        }
        finally{
            normalCursor();
        }
        return false;
    }


    public java.io.File createFileObject(String path) {

        // already exists ?
        if( children != null ){
            int index = children.indexOf( path );
            if( index >= 0 ){
                return (java.io.File) children.elementAt( index );
            }

            // Compares the requested path to each child's name ignoring case, so typing just a
            // name picks that entry from the current listing.
            for (int i=0; i<children.size(); i++) {
                java.io.File file = (java.io.File) children.elementAt(i);
                String name = path;
                if (name.equalsIgnoreCase(file.getName())) {
                    return file;
                }
            }

            // look in tree:
            char sep = protocol.getSeperator().charAt(0);

            if( sep != '/' ){
                path = path.replace( '/', sep );
            }

            java.io.File[] files = new java.io.File[children.size()];
            // The listing is copied first because the tree search calls getFiles, which replaces
            // children while the copy is walked.
            children.copyInto( files );

            java.io.File exists = this.findFileInTree( files, path );
            if( exists != null ){
                // A new object is built for the converted path, taking its directory flag from the
                // file found.
                return new ProtocolFile( path, exists.isDirectory(), protocol );
            }
        }
        // Anything not found, or any path asked for while no listing exists, is returned as a
        // directory.
        return new ProtocolFile( path, true, protocol );
    }



    /**
     * Look for a matching file, descending into directories whose path is a prefix.
     */
    private java.io.File findFileInTree(java.io.File[] files, String path){
        // Recursive search that lists each matching ancestor through getFiles, so every level
        // descended costs one getChildren request and replaces children. A root such as C:\ ends
        // with the separator and so leads into the search for any path under it.
        for (int i = 0; i < files.length; i++) {
            java.io.File f = files[i];
            String filePath = f.getPath();
            if (path.equalsIgnoreCase(filePath)) {
                return f;
            }

            // The prefix must end at a separator boundary, so "C:\Dir" does not lead into the
            // search for "C:\Dir2\x".
            if (filePath.length() <= path.length()) {
                String filePath2 = path.substring(0, filePath.length());
                if (filePath2.equalsIgnoreCase(filePath)
                        && (filePath.endsWith(slash) || path.startsWith(slash, filePath.length()))) {
                    return findFileInTree(getFiles(f, false), path);
                }
            }
        }
        return null;
    }

    public java.io.File createFileObject(java.io.File dir, String filename) {
        if (debug) System.out.println("createFileObject: parent: " + dir.getPath());


        // A ProtocolFile is joined with its own separator, so /home/user and a.txt give
        // /home/user/a.txt.
        if (dir instanceof ProtocolFile) {
            ProtocolFile file = (ProtocolFile) dir;
            String path = file.getAbsolutePath();
            if (!path.endsWith(file.getSeperator()))
              path += file.getSeperator();
            path += filename;
            // Files built here are always marked as non-directories.
            return new ProtocolFile(path, false, protocol);
        }
        else {
            // Other files are always joined with a backslash.
            String path = dir.getAbsolutePath();
            if (!path.endsWith("\\"))
              path += "\\";
            path += filename;
            if (debug) System.out.println("createFileObject returning");
            return new ProtocolFile(path, false, protocol);
        }
    }


    public java.io.File getParentDirectory(java.io.File dir) {
        // At the top of a path getParent gives null and so does this method.
        String parent = dir.getParent();
        ProtocolFile parentFile = null;
        if (parent == null)
          return null;
        else {
            parentFile = new ProtocolFile(parent, true, protocol);
            if (dir instanceof ProtocolFile) {
                ProtocolFile file = (ProtocolFile) dir;
                String userData = file.getUserData();
                if (userData != null) {
                    // The parent's userData is derived through ProtocolFile.getParent so a listing
                    // of the parent sends the matching server context.
                    userData = file.getParent( userData );
                    parentFile.setUserData(userData);
                }
            }
        }
        return parentFile;
    }

    public void setFileChooser( ProtocolFileChooser chooser ){
        this.chooser = chooser;
    }

    protected JDialog getDialog() {

        // Once a dialog has been found it is kept and the chooser is not asked again.
        if( dialog != null )
            return dialog;

        if( chooser != null && chooser.getDialog() != null ){
            dialog = chooser.getDialog();
        }

        return dialog;
    }

    protected void waitCursor(){
        // Without a chooser dialog the cursor calls do nothing.
        if( getDialog() == null ) return;
        getDialog().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
    }

    protected void normalCursor(){
        if( getDialog() == null ) return;
        getDialog().setCursor( Cursor.getDefaultCursor() );
    }

}
