/*
 * Builds two protocol-keyed tables of transport plugins from the plugins inherited from
 * PluginManager. One table holds ThreadSafeTransport plugins and the other holds Transport
 * plugins, both filled by init for a capability's source and destination. The file-system queries
 * look in the thread-safe table first and fall back to the plain one only when no thread-safe
 * plugin is registered for the protocol. They return null or false when the plugin found lacks the
 * needed view interface. The single instance registers itself in the console under "transport",
 * and the remaining methods forward messages to the MonitorManager or write to the transport
 * logger.
 */
package net.sylerix.flip.engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sylerix.flip.engine.plugin.FileSystemView;
import net.sylerix.flip.engine.plugin.FileSystemViewExt;
import net.sylerix.flip.engine.plugin.Plugin;
import net.sylerix.flip.engine.plugin.PluginException;
import net.sylerix.flip.engine.plugin.ThreadSafeTransport;
import net.sylerix.flip.engine.plugin.Transport;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Destination;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Source;
import net.sylerix.util.Dictionary;
import net.sylerix.util.Traceable;

public class TransportManager extends PluginManager implements Traceable
{
    private static Logger TRANSPORT = Logger.getLogger("net.sylerix.flip.engine.Transport");
    
    /**
     * Created on the first getTransportManager call and returned by every later call.
     */
    private static TransportManager instance = null;

    private Source source;
    private Destination destination;
    private Dictionary registry = new Dictionary();
    /**
     * Looked up before registry by every file-system query, so a thread-safe plugin takes
     * precedence for its protocols.
     */
    private Dictionary tsRegistry = new Dictionary(); //thread safe registry

    public static TransportManager getTransportManager()
    {
        if(instance!=null)
            return instance;

        instance = new TransportManager();

        return instance;
    }

    /**
     * Construction registers the manager in the console, so building it through
     * getTransportManager yields a single console entry.
     */
    protected TransportManager()
    {
        Console.put("transport", this);
    }
    
    /**
     * Must run before any lookup, or both tables stay empty. A plugin implementing both interfaces
     * is initialized twice and registered in both tables. A PluginException is logged and the loop
     * moves on to the next plugin, keeping whatever that plugin had already registered.
     */
    public void init(Capability capability)
    {
        this.source = capability.getSource();
        this.destination = capability.getDestination();

        Enumeration enumeration = this.plugins.elements();
        while(enumeration.hasMoreElements())
        {	
            Plugin plugin = (Plugin)enumeration.nextElement();

            try
            {
                //if thread safe transport plugin
                if(plugin instanceof ThreadSafeTransport)
                {		
                    plugin.init(this);
                    ThreadSafeTransport transport = (ThreadSafeTransport)plugin; 
                    // The protocols a plugin offers depend on the capability's source and
                    // destination stored just above; null entries are skipped.
                    Protocol protocols[] = transport.getProtocols(this.source, this.destination);
                    for(int i=0; i<protocols.length; i++)
                    {
                        if(protocols[i]!=null){
                            this.tsRegistry.put(protocols[i], transport);
                            TRANSPORT.info("Registered thread-safe transport plugin: " + protocols[i].getName());
                        }	
                    }
                }

                if(plugin instanceof Transport)
                {		
                    plugin.init(this);
                    Transport transport = (Transport)plugin; 
                    Protocol protocols[] = transport.getProtocols(this.source, this.destination);
                    for(int i=0; i<protocols.length; i++)
                    {
                        if(protocols[i]!=null){
                            this.registry.put(protocols[i], transport);
                            TRANSPORT.info("Registered transport plugin: " + protocols[i].getName());
                        }	
                    }
                }
            }
            catch(PluginException e)
            {
                TRANSPORT.log(Level.SEVERE, "Error initializing plugin: " + plugin.getClass().getName(), e);
            }
        }
    }
    
    public Transport getTransport(Protocol protocol)
    {
        return (Transport)this.registry.get(protocol);
    }

    /**
     * Resolves the file's own protocol and looks only in the plain transport table.
     */
    public Transport getTransport(File file)
    {
        Protocol protocol = file.getProtocol();

        return (Transport)this.registry.get(protocol);
    }

    public ThreadSafeTransport getThreadSafeTransport(Protocol protocol){
        return (ThreadSafeTransport)this.tsRegistry.get(protocol);
    }

    public ThreadSafeTransport getThreadSafeTransport(File file){
        Protocol protocol = file.getProtocol();

        return (ThreadSafeTransport)this.tsRegistry.get(protocol);
    }

    /**
     * Prefers the thread-safe plugin and otherwise falls back to the plain one. Returns null when
     * the plugin found does not implement FileSystemView, since instanceof is false for null. A
     * PluginException is logged and rethrown as an IOException with its message, or "Unspecified
     * Error" when that message is null.
     */
    public File[] getRoots(Protocol protocol) throws IOException
    {
        ThreadSafeTransport transport= getThreadSafeTransport(protocol);
        if (transport==null){
            Transport tt = getTransport(protocol);
            if(!(tt instanceof FileSystemView))
                return null;

            try
            {
                return ((FileSystemView)tt).getRoots(protocol);	
            }
            catch(PluginException e)
            {
                TRANSPORT.log(Level.SEVERE, "Error getting root partitions on protocol: " + protocol.getName(), e);

                throw new IOException(e.getMessage()!=null?e.getMessage():"Unspecified Error");	
            }
        }else{
            if (transport==null) return null;
            if(!(transport instanceof FileSystemView))
                return null;

            try
            {
                return ((FileSystemView)transport).getRoots(protocol);	
            }
            catch(PluginException e)
            {
                TRANSPORT.log(Level.SEVERE, "Error getting root partitions on protocol: " + protocol.getName(), e);

                throw new IOException(e.getMessage()!=null?e.getMessage():"Unspecified Error");	
            }
        }

    }

    /**
     * Same lookup order, null cases and error conversion as getRoots, but asks for the protocol's
     * home directory.
     */
    public File getHome(Protocol protocol) throws IOException
    {
        ThreadSafeTransport transport = getThreadSafeTransport(protocol);
        if (transport==null){
            Transport tt = getTransport(protocol);
            if(tt==null)
                return null;

            if(!(tt instanceof FileSystemView))
                return null;

            try
            {
                return ((FileSystemView)tt).getHome(protocol);	
            }
            catch(PluginException e)
            {
                TRANSPORT.log(Level.SEVERE, "Error getting home directory on protocol: " + protocol.getName(), e);

                throw new IOException(e.getMessage()!=null?e.getMessage():"Unspecified Error");	
            }
        }else{
            if (transport==null) return null;
            if(!(transport instanceof FileSystemView))
                return null;

            try
            {
                return ((FileSystemView)transport).getHome(protocol);	
            }
            catch(PluginException e)
            {
                TRANSPORT.log(Level.SEVERE, "Error getting home directory on protocol: " + protocol.getName(), e);

                throw new IOException(e.getMessage()!=null?e.getMessage():"Unspecified Error");	
            }
        }
    }

    /**
     * Uses the parent file's protocol for the lookup; the null cases and IOException conversion
     * match getRoots.
     */
    public File[] getChildren(File parent) throws IOException
    {
        ThreadSafeTransport transport= getThreadSafeTransport(parent);
        if (transport==null){
            Transport tt = getTransport(parent);
            if(tt==null) return null;
            if(!(tt instanceof FileSystemView)) return null;

            try{
                return ((FileSystemView)tt).getChildren(parent);	
            }
            catch(PluginException e){
                TRANSPORT.log(Level.SEVERE, "Error getting child files on protocol: " + parent.getProtocol().getName(), e);

                throw new IOException(e.getMessage()!=null?e.getMessage():"Unspecified Error");	
            }
        }else{
            if (transport==null) return null;
            if(!(transport instanceof FileSystemView)) return null;

            try{
                return ((FileSystemView)transport).getChildren(parent);	
            }
            catch(PluginException e){
                TRANSPORT.log(Level.SEVERE, "Error getting child files on protocol: " + parent.getProtocol().getName(), e);

                throw new IOException(e.getMessage()!=null?e.getMessage():"Unspecified Error");	
            }
        }

    }

    /**
     * Requires the richer FileSystemViewExt interface. A missing plugin, a plugin without that
     * interface and a plugin error all return false, so false does not by itself mean the file is
     * absent.
     */
    public boolean exists(File file)
    {
        ThreadSafeTransport  transport = getThreadSafeTransport(file);
        if (transport==null){
            Transport tt = getTransport(file);
            if(tt==null) return false;
            if(!(tt instanceof FileSystemViewExt)) return false;

            try{
                return ((FileSystemViewExt)tt).exists(file);
            }
            catch(PluginException e){
                TRANSPORT.log(Level.SEVERE, "Error checking existence of file " + file.getPath() + " on protocol: " + file.getProtocol().getName(), e);
                return false;
            }
        }else{
            if (transport==null) return false;
            if(!(transport instanceof FileSystemViewExt)) return false;

            try{
                return ((FileSystemViewExt)transport).exists(file);
            }
            catch(PluginException e){
                TRANSPORT.log(Level.SEVERE, "Error checking existence of file " + file.getPath() + " on protocol: " + file.getProtocol().getName(), e);
                return false;
            }
        }
    }

    /**
     * Lets plugins, which receive this manager in init, hand messages to the MonitorManager.
     */
    public void submitMessage(Message message)
    {
        MonitorManager.getMonitorManager().submitMessage(message);
    }

    /**
     * FINE level, so this text appears only when tracing is raised.
     */
    public void debug(String text)
    {
        TRANSPORT.fine(text);
    }

    public void debug(String text, Throwable e)
    {
        TRANSPORT.log(Level.FINE, text, e);
    }

    /**
     * With a throwable, text goes out at SEVERE; the one-argument form below uses INFO.
     */
    public void log(String text, Throwable e)
    {
        TRANSPORT.log(Level.SEVERE, text, e);
    }

    public void log(String text)
    {
        TRANSPORT.info(text);
    }

    /**
     * Sets the transport logger's level, where null means inheriting from its parents, and prints
     * the level now in effect. For null it walks up the ancestors to the first one with an
     * explicit level. For example, if only the root logger has INFO, the output is "INFO"; with no
     * level found anywhere, it reports "unknown".
     */
    public void trace(Level level, PrintWriter pw) {
        Logger logger = TRANSPORT;
	logger.setLevel(level);
	
	// find the effective level by walking up the logger hierarchy
	while (level==null){
		level = logger.getLevel();
		if (level==null){
			logger = logger.getParent();
		}else{
			break;
		}
		// Past the root logger, getParent returns null, which ends the search.
		if (logger==null) 
			break;
	}
	
	 String level_string = level==null?"unknown":level.toString();
	 pw.println("transport trace level changed to: "+level_string);

    }
}
