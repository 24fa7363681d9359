/*
 * Keeps an in-memory HTTP session whose values are stored in a dictionary through the putValue,
 * getValue and removeValue calls that the server uses. It records the creation time, the last
 * access time and whether the client has yet come back, and it defaults to one hour of allowed
 * inactivity. After invalidate, putValue, removeValue, isNew and the time getters throw
 * IllegalStateException.
 */
package net.sylerix.flip.engine.http;

import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import net.sylerix.util.Dictionary;

public class Session implements HttpSession
{
    private Dictionary attributes = new Dictionary();
    private boolean valid = true;
    /**
     * Stays true until the first call to accessed; isNew reports it.
     */
    private boolean virgin = true;
    private long created;
    private long access;
    private long inactive;
    private String id;
    
    public Session(String s)
    {
            id = s;
        created = access = new Date().getTime();
        // Held in milliseconds: 3600000 ms is one hour, which getMaxInactiveInterval reports as
        // 3600 seconds.
        inactive = 3600000;
    }
    
    /**
     * Called on each return visit; it stamps the access time and clears the new flag.
     */
    public void accessed()
    {
        access = new Date().getTime();
        virgin = false;
    }
    
    public long getCreationTime() throws IllegalStateException
    {
       if (!valid) throw (new IllegalStateException());
        
       return created;    
    }
    
    public String getId()
    {
       return id;    
    }
    
    public long getLastAccessedTime() throws IllegalStateException
    {
       if (!valid) throw (new IllegalStateException());
        
       return access;    
    }
    
    public int getMaxInactiveInterval()
    {
       return (int)(inactive / 1000);    
    }
    
    public HttpSessionContext getSessionContext()
    {
       return null;    
    }
    
    public void setAttribute(String str, Object obj)
    {
    }
    
    public void removeAttribute(String str)
    {
    }
    
    public Enumeration getAttributeNames()
    {
        return null;
    }
    
    public Object getAttribute(String str)
    {
        return null;
    }
    
    public ServletContext getServletContext()
    {
        return null;
    }
    
    /**
     * Has no validity check, so values remain readable after invalidate.
     */
    public Object getValue(String s)
    {
       return attributes.get(s);
    }
    
    public String[] getValueNames() throws IllegalStateException
    {
       Enumeration e = attributes.keys();
       // The array is sized from size() before the keys are walked, so the count and the key set
       // must not change in between.
       String[] names = new String[attributes.size()];
       
       int i = 0;
       
       while (e.hasMoreElements())
       {
           names[i] = (String)e.nextElement();
           i++;
       }
       
       return names;    
    }
    
    public void invalidate() throws IllegalStateException
    {
       // A second invalidate throws, like the other guarded calls.
       if (!valid) throw (new IllegalStateException());  
       valid = false;
    }
    
    public boolean isNew() throws IllegalStateException
    {
       if (!valid) throw (new IllegalStateException());
       return virgin;
    }
    
    public void putValue(String s, Object o) throws IllegalStateException
    {
       if (!valid) throw (new IllegalStateException());
       attributes.put(s,o);    
    }
    
    public void removeValue(String s) throws IllegalStateException
    {
       if (!valid) throw (new IllegalStateException());
       attributes.remove(s);    
    }
    
    public void setMaxInactiveInterval(int i)
    {
       // Converts seconds to milliseconds: 1800 becomes 1800000.
       inactive = i * 1000;    
    }
}
