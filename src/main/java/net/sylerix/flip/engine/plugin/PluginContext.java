package net.sylerix.flip.engine.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Store;
import net.sylerix.mdml.User;

/**
 * The plugin context interface.
 */
public interface PluginContext
{
    /**
     * Return version.
     * @return String version
     */
    public String getVersion();

    /**
     * Return the system date.
     * @return Date date
     */
    public Date getDate();

    // Callbacks

    /**
     * Return a plugin attribute.
     * @param String key
     * @return Object attribute
     */
    public Object getAttribute(String key);

    /**
     * Set a plugin attribute.
     * @param String key
     * @param Object attribute
     */
    public void setAttribute(String key, Object object);

    /**
     * Perform atomic read or write
     * @param String key
     * @param Object o
     * Return old value
     */
    public Object atomicAttribute(String path, Object o);

    /**
     * Convert an internal path into a real path that can
     * be used in a file system call.
     * @param String Path
     * @return String converted Path
     */
    public String getRealPath(String path);
    
    /**
     * Return a named file system resource as a stream.
     * @param String path
     * @return InputStream stream
     */
    public InputStream getResourceAsStream(String path);

    /**
     * Return the root temporary storage path.
     * @param Store store
     */
    public File getRootStorePath(Store store) throws IOException;

    /**
     * Return the temporary storage path.
     * @param Store store
     */
    public File getStorePath(Store store) throws IOException;

    /**
     * Return a temporary store given a storage path.
     * @param File parent
     * @return Store store
     */
    public Store getStore(File parent);

    /**
     * Return an array of user name and password accounts
     * @return Account array of account names and passwords
     */
    public Account[] getUserAccounts();

    /**
     * Return the user whose name corresponds to a specified user name.
     * @param String user name
     * @return User user instance or null
     */
    public User getUser(String userName);

    /**
     * Register a message
     * @param Message message
     */
    public void registerMessage(Message message);

	/**
	 * Submit a message to the FlipFactory Messager.
	 * @param message message to submit for processing
	 */
    public void submitMessage(Message message);

	/**
	 * Find the message instance whose requestId corresponds to
     * a specified requestId name.
	 * @param String message requestId (batch name)
     * @return Message message instance
	 */
    public Message getMessage(String requestId);

    /**
     * Register a file
     * @param File
     */
    public void registerFile(net.sylerix.mdml.File file);

    /**
     * Register a reference to a file
     * @param File
     */
    public void addFileReference(net.sylerix.mdml.File file);

    /**
     * Release a reference to a file
     * @param File
     */
    public void releaseFile(net.sylerix.mdml.File file);

    /**
     * Write a message to the debug console.
     * @param msg message
     */
    public void debug(String msg);

    /**
     * Write a message to the debug console,
     * followed by the stack trace
     * @param msg message
     * @param e Throwable to print its stack trace
     */
    public void debug(String msg, Throwable e);

    /**
     * Write a message followed by the exception detail.
     * @param msg message
     * @param e exception
     */
    public void log(String msg, Throwable e);

	/**
	 * Write a message to the system console.
	 * @param msg message
	 */
	public void log(String msg);
}
