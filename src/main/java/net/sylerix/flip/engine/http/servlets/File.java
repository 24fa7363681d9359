/*
 * Serves static files for HTTP GET. A request for "/" is rewritten to the "default" init
 * parameter, or to index.html if it is not set. getFile first tries the servlet context's real
 * path. If that fails, it searches store partitions whose alias is a case-insensitive prefix of
 * the name, and keeps only candidates whose canonical path stays under the partition directory.
 * doGet answers If-Modified-Since with 304 when the file is older than the client's date, and
 * otherwise streams the file with type, length and Last-Modified headers. Lookup and IO failures
 * are reported as 404.
 */
package net.sylerix.flip.engine.http.servlets;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sylerix.flip.engine.StorageManager;
import net.sylerix.flip.engine.storage.Partition;
import net.sylerix.flip.engine.storage.Store;
import net.sylerix.mdml.URLParser;

public class File extends HttpServlet {
    
    // These dates for parsing from web transactions only
    public static final SimpleDateFormat modifiedSinceFormat = 
            new SimpleDateFormat("EEE, d MMM yyyy H:mm:ss zzz", Locale.US);
    public static final SimpleDateFormat lastModifiedFormat =
            new SimpleDateFormat("EEE, d MMM yyyy H:mm:ss 'GMT'", Locale.US);
    
    @Override
    public String getServletInfo() {
        return "File Responder";
    }

    public void init() throws ServletException {
        log("Initialization complete");
    }

    public void destroy() {
        log("Terminating normally");
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletContext context = getServletContext();

        String target = request.getRequestURI();
        // Only the exact root URI gets a default, so with init parameter "home.html" the target
        // becomes "/home.html"; a URI such as "/docs/" is passed on unchanged.
        if(target.equals("/")) {
            String def = getInitParameter("default");
            if(def != null) {
                target += def;
            } else {
                target += "index.html";
            }
        }
        
        try {
            java.io.File f = getFile(context, target);
            if(f == null) 
                throw new FileNotFoundException();
            
            // Allow for 1 second difference, as dates are gettting truncated somewhere
            long lastMod = f.lastModified();
            // Example: a file modified at 12:00:00.700 is sent with the header 12:00:00, which
            // drops the fraction. The client echoes 12:00:00, and 11:59:59.700 is before it, so
            // the reply is 304; without the backdating, 12:00:00.700 is not before 12:00:00 and
            // the file would be sent again.
            Date lastModDate = new Date(lastMod-1000); 
                

            // When we get a cache request, check if the file retrieved is older than the
            // date specified by the client. If so, then the cache is still valid.
            String modifiedSince = request.getHeader("if-modified-since");
            if(modifiedSince != null && modifiedSince.length() > 0) {
                Date since;
                synchronized (modifiedSinceFormat) {
                    // With a ParsePosition, parse returns null instead of throwing, so an
                    // unreadable header falls through to a full response.
                    since = modifiedSinceFormat.parse(modifiedSince, new ParsePosition(0));
                }
                if(since != null) {
                    if(lastModDate.before(since)) {
                        response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                        return;
                    }
                }       
            }
            
            FileInputStream fs = new FileInputStream(f);
            try {
                response.setContentType(context.getMimeType(f.getPath()));
                response.setContentLength((int)f.length());
                String lastModified;
                synchronized (lastModifiedFormat) {
                    // The time zone is set on every call, inside the lock, so the format always
                    // writes GMT before formatting.
                    lastModifiedFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // The header carries the file time, so a client echoing it back lands after
                    // the backdated time.
                    lastModified = lastModifiedFormat.format(new Date(lastMod));
                }
                response.setHeader("last-modified", lastModified);
                
                // copy the contents of the file to the output stream
                OutputStream out = response.getOutputStream();
                byte buf[] = new byte[256 * 1024];
                // read returns -1 at end of stream, which ends the loop; data is copied in 256 KiB
                // chunks.
                int count = fs.read(buf);
                while(count > 0) {
                    out.write(buf, 0, count);
                    count = fs.read(buf);
                }
            } finally {
                // The stream is closed even when writing to the client fails.
                fs.close();
            }
        } catch(FileNotFoundException fe) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch(IOException e) {
            // Any other IO error is also answered with 404, not a server error.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }   
    }
    
    
    /**
     * Retrieve a file described by URL.
     * 
     * Use normal mapping, but if no real path is found, use store aliases 
     */
    @SuppressWarnings("deprecation")
	private java.io.File getFile(ServletContext context, String target) {
        
        URLParser parser = new URLParser(target);
        // getRealPath returns null when the container cannot map the path to the file system. A
        // non-null path is returned without checking that the file exists; a missing file then
        // fails in FileInputStream and becomes a 404.
        String path =  context.getRealPath(parser.getFile());
        
        if (path != null) 
            return new java.io.File(path);
    	
    	/*
    	 * Look the file up under the partitions of the attached stores
    	 */
    	String name = parser.getFile();
    	Store[] stores = StorageManager.getStores();
    	
    	for (int s=0; s<stores.length; s++) {
    		
    		Partition[] partitions =stores[s].getPartitions();
    		for (int p=0; p<partitions.length; p++) {
    			// Stores and partitions are tried in order, and the first matching partition whose
    			// file exists wins. Example: alias "/Media" matches name "/media/a.mp3", and the
    			// lookup continues with relative "/a.mp3" under that partition's path.
    			String alias = partitions[p].getAlias().toLowerCase();
    			
    			if (name.toLowerCase().startsWith(alias)) {
    				String relative = name.substring(alias.length());
    				java.io.File file = new java.io.File(partitions[p].getPath(), relative);
    				java.io.File base = new java.io.File(partitions[p].getPath(), ".");
    				try {
    					// Names such as "/media/../x" resolve outside the partition and are
    					// skipped, as are candidates whose canonical path cannot be computed; the
    					// search then goes on to the next partition.
    					if (!isInside(base, file))
    						continue;
    				} catch (IOException e) {
    					continue;
    				}
    				if (file.exists())
    					return file;
    			}
    		}
    	}

        return null;
    }

    /**
     * Compares canonical paths, so "." and ".." are resolved first. The trailing separator stops
     * "/data/a" from matching "/data/ab/f", and the base directory itself counts as inside.
     */
    private static boolean isInside(java.io.File base, java.io.File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(java.io.File.separator) ? basePath : basePath + java.io.File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
    
}
