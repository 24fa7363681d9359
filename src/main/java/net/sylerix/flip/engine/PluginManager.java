/*
 * Loads plugin classes from a directory named in system preferences and gives those plugins access
 * to engine services. The first construction reads the plugin path, builds a class loader over it
 * and walks every .class file, so that each file comes back through visit, which keeps only
 * classes assignable to Plugin. The loaded plugins and the attribute table are static, so every
 * instance shares them. Other methods hand calls on to DatabaseManager, StorageManager and Util,
 * or resolve paths against the plugin directory. close destroys the loaded plugins and clears the
 * list, which lets a later construction load them again.
 */
package net.sylerix.flip.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

import net.sylerix.flip.engine.plugin.Plugin;
import net.sylerix.flip.engine.plugin.PluginContext;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.MailAddress;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Store;
import net.sylerix.mdml.User;
import net.sylerix.util.FileClassLoader;
import net.sylerix.util.FileEnumerator;
import net.sylerix.util.Util;

/**
 * This class loads classes in a given directory that implement the Plugin class
 */
public class PluginManager implements PluginContext, FileEnumerator.FileVisitor
{
	private static Logger				PLUGIN		= Logger.getLogger("net.sylerix.flip.engine.Plugin");
	private static String				path;
	private static FileClassLoader		loader;
	/**
	 * Null means no plugins are loaded; the constructor and close both test this to decide whether
	 * there is any work to do.
	 */
	protected static Vector				plugins		= null;
	/**
	 * Shared by every plugin through getAttribute, setAttribute and atomicAttribute, each of which
	 * locks this table.
	 */
	private static Hashtable			attributes	= new Hashtable();

	public static Hashtable getAttributes() {
		return attributes;
	}
	
	//
	// PluginManager - constructor
	//
	protected PluginManager()
	{
		// Only the first instance loads plugins; later constructions share the same static list.
		if(plugins != null)
			return;
		
		plugins = new Vector();

		try {
			//
			// Plugins
			//
			Preferences p = Preferences.systemRoot();
			p = p.node("/net/sylerix/flip/engine/plugin");
			path = p.get("path", "");
			// Made canonical because visit strips exactly this string's length plus one separator
			// from each found file path; an empty preference resolves to the working directory.
			path = new File(path).getCanonicalPath();
			loader = new FileClassLoader(new File(path));

			//
			// Now load classes that extend plugins into this context
			//
			FileEnumerator fe = new FileEnumerator();
			FileEnumerator.ExtensionFileFilter filter = fe.new ExtensionFileFilter("class");
			// Calls visit on this object for each file ending in class.
			fe.enumerate(path, filter, this);
		} catch(IOException e) {
			PLUGIN.log(Level.SEVERE, "Invalid plugin path: " + path, e);
		}

		return;
	}

	//
	// close - shutdown the processor
	//
	public void close()
	{
		if(plugins == null)
			return;

		//
		// Shutdown the plugins
		//
		for(Enumeration e=plugins.elements();e.hasMoreElements();) for(;;) {
			// Each plugin's destroy is called once, in the order the plugins were loaded.
			Plugin plugin = (Plugin)e.nextElement();
			plugin.destroy();
			break;
		}

		// Clearing the list makes a repeated close return at once and lets a new PluginManager
		// reload the plugins.
		plugins = null;

		return;
	}

	//
	// alarm - forward notification of failure to user
	//
	public void alarm(
			Account account,
			String subject,
			String text)
	{
		String recipient = account.getAddress();

		//
		// Get our mail session
		//
		Properties props = new Properties();
		Authenticator auth = Util.getSmtpAuthenticator();
		Session session = Session.getInstance(props, auth);

		//
		// Add the message
		//
		MailAddress from, recipe;

		try {
			from	= new MailAddress(Util.getAdminEmail());
			String personal	= Util.getAdminPersonal();
			try {							
				if(personal.length() > 0)
					from.setPersonal(personal);
			} catch(UnsupportedEncodingException e) {
			}
			// Any bad address, whether sender or recipient, ends the alarm without sending.
			recipe	= new MailAddress(recipient);
		} catch(AddressException e) {
			System.out.println(e.toString());
			return;
		}

		//
		// Generate a MIME based message
		//
		Message message = new MimeMessage(session);

		try {
			message.setFrom(from);
			message.setRecipient(Message.RecipientType.TO, recipe);

			Preferences p = Preferences.systemRoot();
			p = p.node("/net/sylerix/flip/engine");

			message.setSubject(subject);
			
			//
			// Fixed outgoing mail header
			//
			message.setHeader("X-Mailer", "FlipEngine");
			message.setSentDate(new java.util.Date());

			// Create a message part to represent the body text
			MimeBodyPart part = new MimeBodyPart();
			part.setText(text);

			// Use a MimeMultipart to combine them
			Multipart content = new MimeMultipart();
			content.addBodyPart(part);

			// Add parts to the message
			message.setContent(content);
		} catch(MessagingException e) {
			System.out.println(e.toString());
			return;
		}

		//
		// Send the message to each mail host
		//
		String hosts[];

		try {
			// The mail hosts come from the recipient address; Util.sendMail then gets the message,
			// the session and these hosts.
			hosts = Util.getMailHosts(recipe);
		} catch(ParseException e) {
			System.out.println(e.toString());
			return;
		}

		try {
			Util.sendMail(
					recipient,
					session,
					message,
					hosts,
					auth);
		} catch(Exception e) {
			// Send failures are logged with the recipient appended and are not thrown to the
			// caller.
			String msg = e.toString();
			msg = msg + " (" + recipient + ")";
			log(msg);
			System.out.println(msg);
		}

		return;
	}

	//
	// visit - add a found class to the list of plugins
	//
	public void visit(String path)
	{
		//
		// Find the loaded class
		//
		try {
			// Finds the last dot, so for /opt/plugins/com/x/Mail.class the name becomes
			// /opt/plugins/com/x/Mail; with a path of /opt/plugins, the next steps turn it into
			// com/x/Mail and then com.x.Mail.
			int i = path.lastIndexOf(".");
			if(i < 0) return;

			String className = path.substring(0, i);
			className = className.substring(PluginManager.path.length() + 1);
			className = className.replace(File.separatorChar, '.');

			Class cc = loader.loadClass(className);
			// Helper classes in the directory are loaded but skipped, because only Plugin types
			// get an instance.
			if(!Plugin.class.isAssignableFrom(cc))
				return;

			try {
				// Needs a public no-argument constructor; a class that cannot be instantiated (an
				// abstract class, for example) is only logged at FINE level.
				Plugin plugin = (Plugin)cc.newInstance();
				plugins.addElement(plugin);
				PLUGIN.info("Loaded plugin: " + path);
			} catch(InstantiationException e) {
				PLUGIN.log(Level.FINE, "Error loading plugin: " + path, e);
			} catch(IllegalAccessException e) {
				PLUGIN.log(Level.SEVERE, "Error loading plugin: " + path, e);
			}
		} catch(ClassNotFoundException e) {
			PLUGIN.log(Level.SEVERE, "Error loading plugin: " + path, e);
		}
	}

	//
	// getVersion - return the version
	//
	public String getVersion()
	{
		Package p = getClass().getPackage();
		String version = null;

		if(p != null)
			version = p.getSpecificationVersion();
		
		// Falls back to a fixed string when the package has no specification version in its
		// manifest.
		if(version == null)
			version = "6.1";
		
		return version;
	}

	//
	// getDate - return the current date
	//
	public Date getDate()
	{
		return DatabaseManager.getDate();
	}

	//
	// getAttribute - retrieve attribute
	// Note: This is global and affects all plugins
	//
	public Object getAttribute(String key)
	{
		synchronized(attributes) {
			if(attributes.containsKey(key))
				return attributes.get(key);
			else
				return null;
		}
	}

	//
	// set attribute
	// Note: This is global and affects all plugins
	//
	public void setAttribute(String key, Object attribute)
	{
		synchronized(attributes) {
			// Null removes the key, since Hashtable rejects null values.
			if(attribute == null)
				attributes.remove(key);
			else
				attributes.put(key, attribute);
		}
		return;
	}

	/**
	 * Put-if-absent under the table lock, so when threads race on the same key all of them get the
	 * first stored value back; a null attribute for a missing key makes Hashtable throw.
	 */
	public Object atomicAttribute(String key,Object attribute)
	{
		synchronized(attributes) {
			if(attributes.containsKey(key))
			{
				return attributes.get(key);
			}
			else
			{
				attributes.put(key, attribute);
				return attribute;
			}
		}
	}

	//
	// getRealPath - returns an absolute path
	//
	public String getRealPath(String path)
	{
		String realPath = PluginManager.path;

		// A relative path gets a separator, while a path starting with / already has one: with
		// /opt/plugins, conf/a.xml and /conf/a.xml both give /opt/plugins/conf/a.xml on Unix.
		if(!path.startsWith("/"))
			realPath += File.separator;
		
		realPath += path.replace('/', File.separatorChar);

		return realPath;
	}

	//
	// getResourceAsStream - fetch a resource document
	//
	public InputStream getResourceAsStream(String path)
	{
		try {
			// A separator is always added, so a leading / here gives a doubled separator, which
			// the canonical path below removes.
			File f = new File(
			   PluginManager.path + File.separator
			 + path.replace('/', File.separatorChar));
			return new FileInputStream(f.getCanonicalPath());
		} catch(IOException e) {
			PLUGIN.log(
				Level.SEVERE, 
				"Error opening resource: " + path, e);
		}
		
		// A missing or unreadable file gives null, not an exception; the caller owns the returned
		// stream and must close it.
		return null;
	}
	
	public File		getStorePath(net.sylerix.mdml.Store location) throws IOException
	{
		return StorageManager.getStorePath(location);
	}
	
	public File		getRootStorePath(net.sylerix.mdml.Store location) throws IOException
	{
		return StorageManager.getRootStorePath(location);
	}

	public net.sylerix.mdml.Store getStore(File fullPath)
	{
		try {
			net.sylerix.flip.engine.storage.Store store = StorageManager.getStore(fullPath);
			// Null when no storage store matches the path; a lookup error is logged and also gives
			// null.
			if(store == null)
				return null;
			
			return store.getStore();
		} catch(MdmlException e) {
			PLUGIN.log(Level.SEVERE, "Error returning store", e);
		}
		
		return null;
	}

	//
	// Message interface
	//
	public net.sylerix.mdml.Account[] getUserAccounts()
	{
		return DatabaseManager.getUserAccounts();
	}

	public User getUser(String path)
	{
		return DatabaseManager.getUser(path);
	}

	public void registerMessage(net.sylerix.mdml.Message sm)
	{
		DatabaseManager.putCacheMessage(sm);
		return;
	}

	public void submitMessage(net.sylerix.mdml.Message message)
	{
	}

	public net.sylerix.mdml.Message getMessage(String id)
	{
		return DatabaseManager.getMessage(id);
	}

	//
	// File interface
	//
	public void registerFile(net.sylerix.mdml.File sf)
	{
		StorageManager.registerFile(sf);
		return;
	}

	public void addFileReference(net.sylerix.mdml.File sf)
	{
		DatabaseManager.addFileReference(sf);
		return;
	}

	public void releaseFile(net.sylerix.mdml.File sf)
	{
		DatabaseManager.releaseFile(sf);
		return;
	}

	//
	// debug - record a debug message
	//
	public void debug(String msg) {
		PLUGIN.fine(msg);
	}
	
	//
	// debug - record a debug message with an exception
	//
	public void debug(String msg, Throwable t) {
		PLUGIN.log(Level.FINE, msg, t);
	}
	
	//
	// log - record an exception message
	//
	public void log(String msg, Throwable t) {
		PLUGIN.log(Level.SEVERE, msg, t);
	}
	
	//
	// log - record an informational message
	//
	public void log(String msg) {
		PLUGIN.info(msg);
	}
}
