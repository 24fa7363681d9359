/*
 * Runs an HTTP listener thread that accepts client sockets, claims one permit per client from a
 * counting semaphore and hands each socket to its own Connection thread. The constructor reads its
 * settings from system preferences, walks the servlet directory for class files, loads each
 * Servlet subclass, initialises it from a sibling properties file and files it in a wildcard
 * registry under that file's "condition" value, then adds a default file servlet under "*". The
 * same object is the ServletContext for every servlet, resolving resource paths against a
 * configured root and refusing any whose canonical form falls outside it. Sessions sit in one
 * shared dictionary, which storeChanged prunes when the database reports a change.
 */
package net.sylerix.flip.engine.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;

import net.sylerix.flip.engine.Console;
import net.sylerix.flip.engine.DatabaseManager;
import net.sylerix.flip.engine.Service;
import net.sylerix.mdml.FileParser;
import net.sylerix.util.Dictionary;
import net.sylerix.util.FileClassLoader;
import net.sylerix.util.FileEnumerator;
import net.sylerix.util.Printable;
import net.sylerix.util.Semaphore;
import net.sylerix.util.Traceable;
import net.sylerix.util.WildcardDictionary;

/**
 * Serves as the enumerator callback (visit), the database listener (storeChanged) and a console
 * entry (print, trace), as well as the servlet context.
 */
public class Server extends Thread implements ServletContext,
                                              FileEnumerator.FileVisitor, DatabaseManager.Listener, Printable, Traceable
{    
    /**
     * One logger carries every message from this class; trace changes its level at run time.
     */
    private static Logger HTTP = Logger.getLogger("net.sylerix.flip.engine.http.Server");
    
    /**
     * Table supplied by the caller that backs the context attributes; writers lock on the table
     * itself.
     */
    private Hashtable attributes;

    private FileClassLoader loader;
    /**
     * Sized by the "limit" preference, default 20; run claims one permit per accepted client and
     * passes the semaphore to that client's Connection.
     */
    private final Semaphore total;
    private boolean shutdown = false;
    /**
     * Maps trigger condition patterns to the ServletConfig that holds each servlet; "*" holds the
     * default file servlet.
     */
    private WildcardDictionary registry = new WildcardDictionary();
    /**
     * Document root from the "path" preference; getResourceAsStream and getRealPath resolve
     * against it and reject anything outside it.
     */
    private String root;
    private String path;
    private HttpServlet servlet;
    /**
     * Shared session table; storeChanged locks it while walking its entries.
     */
    private Dictionary sessions = new Dictionary();

    public Server(Hashtable attributes) throws IOException
    {
        // The thread name "http" is also the key under which the constructor registers this object
        // with the console.
        super("http");

        // A daemon thread, so a running listener does not keep the JVM alive.
        setDaemon(true);
        
        this.attributes = attributes;

        Preferences prefs = Preferences.systemRoot().node("/net/sylerix/flip/engine/http");
         
        total = new Semaphore(prefs.getInt("limit", 20));
        root = prefs.get("path", "");
        
        path = prefs.node("servlets").get("path","");
        // Canonicalised because visit cuts path.length() + 1 characters off each visited file name
        // to get a class name, so this prefix must match the form of those names.
        path = new File(path).getCanonicalPath();

        // Set up loader
        
        loader = new FileClassLoader(new File(path));
        
        // Visit every class file below the servlet path
        
        FileEnumerator files = new FileEnumerator();
        
        FileEnumerator.ExtensionFileFilter filter = files.new ExtensionFileFilter("class");
               
           // Calls visit back for each matching file, filling the registry before the default
           // servlet is added.
           files.enumerate(path,filter,this);
           
        // Add the default servlet
        
        Servlet servlet = new net.sylerix.flip.engine.http.servlets.File();
        
        Properties props = new Properties();
        String propspath = path + File.separator + "net/sylerix/flip/engine/http/servlets/File.properties";
        // The default servlet's properties file must exist; an IOException here escapes the
        // constructor and no server is built.
        props.load(new FileInputStream(propspath));
        ServletConfig config = new ServletConfig(this,servlet,props);
 
        try
        {
        	servlet.init(config);
            // The "*" entry is added only if init succeeds; a failure is logged and the server
            // carries on without a default servlet.
            registry.put("*",config);
        }
        catch (ServletException e)
        {
            HTTP.log(Level.SEVERE,"error creating default servlet",e);
        }
      
        // Registering with the database and the console comes last, once the registry is filled.
        DatabaseManager.addListener(this);
        Console.put(getName(),this);
    }

    public Dictionary getRegistry()
    {
        return registry;
    }
    
    public Dictionary getSessions()
    {
        return sessions;
    }

    public void run()
    {
        ServerSocket server = null;
                
        try
        {
        	// The port is read when the thread starts, not at construction, and defaults to 80.
        	int port = Preferences.systemRoot().node("/net/sylerix/flip/engine/http").getInt("port", 80);
            	   	   	
            try
            {
            	server = new ServerSocket(port);
        	    // A one-second accept timeout lets the loop wake at least once a second to check
        	    // the shutdown flag.
        	    server.setSoTimeout(1000);
        	    
        	    HTTP.info("HTTP server started on port " + port);
            }
            catch (BindException e)
            {            	
            	HTTP.severe("error binding to port " + port);
            	
            	if (server != null) server.close();
            	
            	return;
            }
            
            // The port is published to the host setup only after the bind has succeeded.
            Service.getHost().getSetup().addParameter("http", "Web Server (HTTP) Port", Integer.toString(port));
                        
       		while (true)
       		{
       			if (shutdown)
        		{
           		    total.fill();
           		    
           		    if (server != null) server.close();
           		    
        			return;
        		}
       			   			
       			try
       			{ 
       				Socket client = server.accept();

       				// The permit is claimed only after a client arrives; the Connection receives
       				// the same semaphore, and print reports its counters.
       				total.take();
       			    
       				Connection connection = new Connection(this,client,total);
       				// Each client runs on its own thread at the highest priority.
       				connection.setPriority(Thread.MAX_PRIORITY);
       				connection.start();       				
       			}
    		    catch (InterruptedIOException e)
    		    {
    		        // Timed out waiting for connection
    		    }
    		    catch (IOException e)
    		    {
    		        // A closed listening socket cannot recover, so the error is rethrown to the
    		        // outer handler, which logs termination; any other accept error is logged and
    		        // the loop goes on.
    		        if (server.isClosed()) throw e;
    		        
    		        HTTP.log(Level.WARNING,"error accepting connection",e);
    		        // Pause for one accept timeout before trying again, so a lasting error does not spin.
    		        Thread.sleep(server.getSoTimeout());
    		    }
       		}  		
        }
        catch (Throwable e)
        {
            // Any Throwable ends the listener, including an InterruptedException from the pause
            // sleep.
            HTTP.log(Level.SEVERE,"HTTP server terminated", e);
        }
        finally
        {
        	HTTP.info("HTTP server shutdown...");
        }
    }

    public void visit(String file)
    {
        try
        {
            int i = file.lastIndexOf(".");
            
            if (i < 0)
            {
                // A file name with no dot has no extension to strip and is ignored.
                return;
            }
            
            String name = file.substring(0,i);
            String propspath = name + ".properties";
            // Example: with path "/srv/servlets" and file "/srv/servlets/com/x/Foo.class", name is
            // "/srv/servlets/com/x/Foo", the properties come from
            // "/srv/servlets/com/x/Foo.properties" and the class name is "com.x.Foo".
            String classname = name.substring(path.length() + 1).replace(File.separatorChar,'.');
               
            Class c = loader.loadClass(classname);
                   
            // Classes that do not implement Servlet, such as helper or inner classes, are skipped
            // without logging.
            if (!Servlet.class.isAssignableFrom(c)) return;
                   
            try 
            {    
                // newInstance needs an accessible no-argument constructor, or
                // InstantiationException or IllegalAccessException follows.
                Servlet servlet = (Servlet)c.newInstance();
                
                Properties props = new Properties();
                props.load(new FileInputStream(propspath));
                
                String trigger = props.getProperty("condition");
                
                // A properties file without "condition" throws here, into the RuntimeException
                // handler below, so that servlet is never initialised or registered.
                if (trigger == null) throw new RuntimeException();

                ServletConfig config = new ServletConfig(this,servlet,props);
                servlet.init(config);
                
                // Registration follows a successful init, so a servlet whose init throws never
                // appears in the registry.
                registry.put(trigger, config);
                HTTP.info("Registered servlet: " + classname + ", for condition: " + trigger);
            }
            catch (InstantiationException e)
            {
            	HTTP.log(Level.FINE, "Error loading servlet: " + file, e);
            }
            catch (IOException e)
            {
            	// A missing or unreadable properties file leaves the servlet unregistered.
            	HTTP.log(Level.SEVERE, "Error loading servlet properties: " + propspath, e);
            }
            catch (RuntimeException e)
            {
        	System.out.println("error during init: ");
        	e.printStackTrace();
        	HTTP.log(Level.FINE, "Error configuring servlet, no trigger condition found");
            }
            catch (IllegalAccessException e)
            {
            	HTTP.log(Level.SEVERE, "Error loading servlet: " + file, e);
            }
            catch (ServletException e)
            {
            	HTTP.log(Level.SEVERE, "Error loading servlet: " + file, e);
            }
        }
        catch (ClassNotFoundException e)
        {
        	// Raised when the loader cannot find or define the class derived from the file name.
        	HTTP.log(Level.SEVERE, "Error loading servlet class: " + file, e);
        }
    }

    /**
     * Drops the cached "store" value from sessions so it is rebuilt. A null user clears every
     * session; otherwise only sessions whose "username" or "store" matches, ignoring case.
     */
    public void storeChanged(String store,String user)
    {
        // Locks are taken in the order dictionary, then session; other code that holds both should
        // take them in that same order.
        synchronized (sessions)
        {
			for (Enumeration en = sessions.elements() ; en.hasMoreElements() ;)
			{
				HttpSession session = (HttpSession)en.nextElement();           

				synchronized (session)
				{
                    if (user != null)
                    {
                        String name = (String)session.getValue("username");
                        // A session matches by its user or by the account of its job list.
                        if (!(user.equalsIgnoreCase(name)) && !(user.equalsIgnoreCase((String)session.getValue("store")))) continue;
                    }
                    
                    HTTP.fine("Removing session 'store' username: " + user);
					session.removeValue("store");
				}
			}
        }
    }

    /**
     * Every path maps to this single context.
     */
    public ServletContext getContext(String path)
    {
        return this;
    }

    /**
     * Reports Servlet API version 2.1, together with getMinorVersion.
     */
    public int getMajorVersion()
    {
        return 2;
    }

    public int getMinorVersion()
    {
        return 1;
    }
    
    /**
     * Matches the lowercased extension, so "HTML" maps to text/html; a missing or unlisted
     * extension falls back to ISO-8859-1 plain text.
     */
    public String getMimeType(String file)
    {
        FileParser parser = new FileParser(file);

        String extension = parser.getExtension();
        
        if (extension == null)
        {
            return "text/plain; charset=iso-8859-1";
        }

        String e = extension.toLowerCase();
 
        if (e.equals("class"))
        {
            return "application/octet-stream";
        }

        if (e.equals("htm") || e.equals("html"))
        {
            return "text/html; charset=iso-8859-1";
        }

        if (e.equals("xml"))
        {
            return "text/xml";
        }

        if (e.equals("gif"))
        {
            return "image/gif";
        }

        if (e.equals("jpg") || e.equals("jpeg"))
        {
            return "image/jpeg";
        }

        if (e.equals("wav"))
        {
            return "audio/wav";
        }

        if (e.equals("mpg") || e.equals("mpeg"))
        {
            return "video/mpeg";
        }

        if (e.equals("mov") || e.equals("qt"))
        {
            return "video/quicktime";
        }

        return "text/plain; charset=iso-8859-1";
    }

    public String getServerInfo()
    {
        return "FlipEngine/2.0";
    }

    public String getContextPath()
    {
        return null;
    }

    /**
     * No request dispatchers are offered; callers always get null here and from
     * getNamedDispatcher.
     */
    public RequestDispatcher getRequestDispatcher(String path)
    {
        return null;
    }

    public RequestDispatcher getNamedDispatcher(String name)
    {
        return null;
    }

    public Enumeration getInitParameterNames()
    {
        return null;
    }

    public String getInitParameter(String name)
    {
        return null;
    }

    public URL getResource(String path) throws MalformedURLException
    {
        return null;
    }

    /**
     * A '/' path is converted to platform separators and appended to root; a path such as "/../x"
     * canonicalises outside root and yields null. A missing file throws FileNotFoundException,
     * which is logged and also yields null.
     */
    public InputStream getResourceAsStream(String path)
    {
    	 try
    	 {    	   	     	     
    	    File file = new File(root + File.separator + path.replace('/',File.separatorChar));
    	    
    	    if (!isWithinRoot(file)) return null;
    	         
    	    return new FileInputStream(file.getCanonicalPath());
    	 }
    	 catch (IOException e)
    	 {
    	    HTTP.log(Level.SEVERE,"error opening resource: " + path, e);
    	 }
    		    	
    	 return null;
    }

    public Enumeration getAttributeNames()
    {
        // Returns the table's keys without taking the lock that the writers use.
        return attributes.keys();
    }

    /**
     * The containsKey and get pair runs under one lock; an absent name gives null.
     */
    public Object getAttribute(String name)
    {
        synchronized (attributes)
        {
            if (attributes.containsKey(name))
              return attributes.get(name);
        }
        
        return null;
    }

    public void setAttribute(String key, Object attribute)
    {
        synchronized (attributes)
        {
            attributes.put(key, attribute);
        }
    }

    public void removeAttribute(String key)
    {
        synchronized (attributes)
        {
            attributes.remove(key);
        }
    }

    public String getServletContextName()
    {
        return null;
    }

    public Set getResourcePaths(String path)
    {
        return null;
    }

    public Servlet getServlet(String str)
    {
        return null;
    }

    public Enumeration getServlets()
    {
        return new Vector().elements();
    }

    public Enumeration getServletNames()
    {
        return new Vector().elements();
    }

    /**
     * Unlike getResourceAsStream, this requires the file to exist and returns the uncanonicalised
     * path, so root "web" and url "/a/../b.html" give "web/a/../b.html" once the canonical check
     * passes.
     */
    public String getRealPath(String url)
    {
        if (url == null) return null;
        
        File file = new File(root,url.replace('/',File.separatorChar));
        
        try
        {
        	if (!file.exists()) return null;
        	
        	if (!isWithinRoot(file)) return null;
        	
        	return file.getPath();
        }
        catch (IOException e)
        {
        	return null;
        }
    }

    /**
     * Compares canonical forms, so ".." steps and symbolic links are resolved first; the separator
     * added at the end keeps base "/web" from accepting "/web2/x", while root itself is accepted
     * by the equality test.
     */
    private boolean isWithinRoot(File file) throws IOException
    {
        String base = new File(root + File.separator).getCanonicalPath();
        String target = file.getCanonicalPath();
        
        if (target.equals(base)) return true;
        
        if (!base.endsWith(File.separator)) base = base + File.separator;
        
        return target.startsWith(base);
    }

    /**
     * Both forms that take an exception log at WARNING; a bare message goes to FINE.
     */
    public void log(Exception e, String str)
    {
        log(str,e);
    }

    public void log(String str, Throwable e)
    {
        HTTP.log(Level.WARNING,str,e);
    }

    public void log(String str)
    {
        HTTP.fine(str);
    }
    
    /**
     * Climbs the logger parents until one has an explicit level, since a null level means the
     * level is inherited; it reports "unknown" if none up to the root has one.
     */
    public void print(PrintWriter out)
    {
        Logger logger = HTTP;
        Level trace = null;
        
    	while (trace == null)
        {
    		trace = logger.getLevel();
        
    		if (trace == null)
    		{
    			logger = logger.getParent();
    		}
        
    		if (logger == null) break;
        }

        out.println("Http trace level is: " + (trace == null ? "unknown" : trace.toString()));
        out.println("Root path: " + root);
        out.println("Servlet path: " + path);
        		
        out.println("Connection pool: minimum(" + Integer.toString(total.minimum()) + ") current(" +
        		    Integer.toString(total.current()) + ") capacity(" + Integer.toString(total.size()) + ")");
    }
    
    /**
     * Setting null makes the logger inherit again; the loop then reports the inherited level it
     * resolves to, while a non-null level skips the loop and is reported directly.
     */
    public void trace(Level trace,PrintWriter out)
    {
       Logger logger = HTTP;
       logger.setLevel(trace);
      
       while (trace == null)
       {
           trace = logger.getLevel();
           
           if (trace == null)
           {
               logger = logger.getParent();
           }
           
           if (logger == null) break;
       }
       
       out.println("Http trace level changed to: " + (trace == null ? "unknown" : trace.toString()));
    }
}
