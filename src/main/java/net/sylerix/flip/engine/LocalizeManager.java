/*
 * Runs a single dispatch thread that takes jobs from a bounded input queue and prepares their pipe
 * contents and composite elements. Each message that needs transport goes to its own
 * LocalizeMessage thread; every other message goes straight to the output queue. queue stores each
 * message in the database before enqueueing it, and recover re-queues or fails stored messages. A
 * shared semaphore caps how many LocalizeMessage threads run at once; each takes a permit here and
 * gives it back when it ends. init must set the output before the thread runs, since every branch
 * of run forwards to it.
 */
package net.sylerix.flip.engine;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.mdml.Connection;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.ContentInstance;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.File;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Pipe;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Status;
import net.sylerix.util.Printable;
import net.sylerix.util.Queue;
import net.sylerix.util.Queueable;
import net.sylerix.util.Semaphore;
import net.sylerix.util.Settings;
import net.sylerix.util.Traceable;
import net.sylerix.util.Util;

/**
 * A task used to localize the media described by the incoming message.
 *
 */
public class LocalizeManager extends Thread implements Queueable,Printable,Traceable {
    private static Logger LOCALIZE = Logger.getLogger("net.sylerix.flip.engine.Localize");
    /**
     * Shared instance handed out by getLocalizeManager; the public constructor can still create
     * others.
     */
    private static LocalizeManager instance = null;
    
    private Queue input;
    private Queueable output;
    /**
     * Permits for concurrent LocalizeMessage threads; each thread is given this semaphore so it
     * can return its permit.
     */
    private Semaphore limit;
    /**
     * Count of messages dispatched to LocalizeMessage threads; it names those threads and is
     * reported by print.
     */
    private int counter = 0;
    private static final String prefPath = "/net/sylerix/flip/engine/localize";

    public static LocalizeManager getLocalizeManager()
    {
        if (instance == null)
        {
            instance = new LocalizeManager();
        }

        return instance;
    }

    /**
     * The constructor used to create a localize task.
     */
    public LocalizeManager()
    {
        super("localize");

        Parameter parameter = null;
        try
        {
            // Queue depth and concurrency limit are read from settings under prefPath, with 5 as
            // the fallback for each.
            parameter = new Parameter("Input Queue Size", prefPath, "queue", "numeric", "Depth of the queue that accepted jobs will be put on while awaiting localization.");
        }
        catch (MdmlException exception)
        {
            LOCALIZE.log(Level.SEVERE, "Error getting Queue Size: ", exception);
        }
        
        int depth = Settings.getInt(parameter, 5);
        
        input = new Queue(depth);

        try
        {
            parameter = new Parameter("Concurrent Localize Limit", prefPath, "limit", "numeric", "Limits the number of concurrent localizations that can occur.");
        }
        catch (MdmlException exception)
        {
            LOCALIZE.log(Level.SEVERE, "Error getting Localize Limit: ", exception);
        }
        
        int size = Settings.getInt(parameter, 5);
        limit = new Semaphore(size);
        // Registers this manager with the console under its thread name, "localize".
        Console.put(getName(), this);
    }

    /**
     * Initailize the localize task by connecting it the provided output queue.
     *
     * @param queue the queue to which completed jobs will be put.
     */
    public void init(Queueable queue)
    {
        output = queue;
    }

    public void queue(Object object)
    {
        // Messages are written to the database under this host and the "localize" stage before
        // being queued, so recover can find them later. Other objects, such as the stop marker,
        // are queued without being stored.
        if (object instanceof Message)
        {
            Message message = (Message) object;
            
            DatabaseManager.putMessage(Service.getHost(), "localize", message);
        }
        
        input.put(object);
    }
    
    public void recover()
    {
        // Recovery is on unless the setting is "off" (any case). The value "registry" defers to
        // the recover preference, which defaults to true.
        String flag = Settings.getText(Constants.getRecoverySetting(LOCALIZE), "on");
        
        boolean enabled = ! flag.equalsIgnoreCase("off");
        
        if (flag.equalsIgnoreCase("registry"))
        {
            enabled = Preferences.systemRoot().node(prefPath).getBoolean("recover", true);
        }
        
        Message[] messages = DatabaseManager.getStoreMessages(Service.getHost(), "localize");
        
        // When disabled, each stored message without failures is marked failed at the localize
        // stage and stored back, so it is not retried. Messages that already have failures are
        // left as they are.
        if (! enabled)
        {
            LOCALIZE.info("Recovery disabled");
            
            for (int i = 0; i < messages.length; i++)
            {
                Status status = messages[i].getStatus();
                
                if (status.getFailures().length == 0)
                {
                    status.addFailure("localize", DatabaseManager.getDate()).setDetail("Failed");
                    
                    DatabaseManager.putStoreMessage(messages[i]);
                }
            }
        }
        else
        {
            // When enabled, stored messages without failures are cached and put straight on the
            // input queue, skipping queue() because they are already in the database.
            for (int i = 0; i < messages.length; i++)
            {
                if (messages[i].getStatus().getFailures().length <= 0)
                {
                    DatabaseManager.putCacheMessage(messages[i]);
                    
                    input.put(messages[i]);
                
                    LOCALIZE.info("Recovered message: " + messages[i].getUuid());
                }
            }
        }
    }

    public void run()
    {
        LOCALIZE.info("Localize dispatch task started");

        try
        {
            while (true)
            {
                Object object = input.get();
                
                // fill is called on the limit before the stop marker is forwarded, and the loop
                // then ends, so nothing queued after the marker is read.
                if (object instanceof Service.Stop)
                {
                    LOCALIZE.info("Localize dispatch task stopping");
                    
                    limit.fill();
                    
                    output.queue(object);
                    
                    break;
                }
                
                // Only Message and Service.Stop are expected; any other object fails this cast and
                // ends the dispatch loop through the outer catch.
                Message message = (Message) object;
    
                Exception exception = message.getException();
    
                // Messages that already carry an exception pass through untouched.
                if (exception != null)
                {	
                    output.queue(message);
                    
                    continue;
                }
    
                LOCALIZE.info("Message: " + message.getUuid());
                
                try
                {
                    Content[] contents = message.getParcel().getContents();
    
                    for (int i = 0; i < contents.length; i++)
                    {
                        // A resubmit source instance, when present, takes precedence over the
                        // original instance.
                        ContentInstance instance = contents[i].getResubmitSourceInstance();
    
                        if (instance == null)
                        {
                            instance = contents[i].getOriginalInstance();
                        }
    
                        // Each pipe gets a unique temporary file in its store directory, named
                        // from the pipe name or "pipe.tmp" and registered with StorageManager. The
                        // local input below shadows the queue field.
                        if (instance instanceof Pipe)
                        {
                            Pipe pipe = (Pipe) instance;
                            
                            String name = pipe.getName();
                            
                            if (name == null)
                            {
                                name = "pipe.tmp";
                            }
                            
                            FileParser input = new FileParser(name);
    
                            java.io.File file = StorageManager.getStorePath(pipe.getStore());
    
                            String unique = FileParser.newUnique(file.getPath(), input.getBase(), input.getExtension()).toString();
    
                            StorageManager.registerFile(pipe.setFile(unique, "temporary"));
                        }
                    }
                }
                catch (Exception caught)
                {
                    // Any failure while preparing pipes sets the exception on the message and
                    // forwards it without localizing.
                    LOCALIZE.log(Level.SEVERE, "Localize failed", caught);
                    
                    message.setException(caught);
                    output.queue(message);
                    continue;
                }
    
                // Runs before the transport check, so needsTransport sees the contents as changed
                // by composite processing.
                processComposite(message);
    
                try
                {				
                    if (message.needsTransport())
                    {	
                        // With the thread named "localize", counter 3 gives the task name
                        // "localize.3". A permit is taken before the task starts, and
                        // LocalizeMessage gives it back in its finally block.
                        counter++;
    
                        limit.take();
    
                        String name = getName() + "." + Integer.toString(counter);
    
                        LocalizeMessage task = new LocalizeMessage(name, output, limit, message);
    
                        task.start();
                    }
                    else
                    {
                        // Messages with nothing to transport skip localization.
                        output.queue(message);
                    }
                }
                catch (Exception caught)
                {
                    LOCALIZE.log(Level.SEVERE, "Corrupt Message -- Localize Service caught errant message: " + caught.getMessage());
    
                    message.setException(caught);
                    output.queue(message);
                }
            }
        }
        catch (Throwable caught)
        {
            // Any uncaught throwable ends the dispatch thread; nothing further is read from the
            // input queue.
            LOCALIZE.log(Level.SEVERE, "Localize dispatch task terminated", caught);
        }
    }

    /**
     * Turns the first composite element of each content into a conform file for Quicktime
     * reference composites. This happens only when the quicktime.reference.composite preference is
     * true and Quicktime is installed; otherwise messages are left unchanged.
     */
    private void processComposite(Message message)
    {
        Preferences preferences = Preferences.systemRoot().node(prefPath);
        
        if (!preferences.getBoolean("quicktime.reference.composite", false))
        {
            return;
        }
        
        int composite = 0;
        
        if (!Util.isQuicktimeInstalled())
        {
            LOCALIZE.severe("Quicktime is not properly installed, disabling Quicktime Reference conform mode.  Please uninstall and reinstall Quicktime to the Java version running FlipFactory to repair this situation.");
            
            return;
        }
        
        Content[] contents = message.getParcel().getContents();
		
        for (int i = 0; i < contents.length; i++)
        {
            Element[] either = contents[i].getChildElements("composite");
            
            if (either.length > 0)
            {
                try
                {
                    // The placeholder file is named "Quicktime Composite" and has a DESTINATION
                    // conform protocol with a pull connection. Only the first composite element of
                    // each content is cloned, removed from the content and attached to that
                    // connection.
                    File file = new File();
                    
                    String holder = "Quicktime Composite";
                    
                    file.setName(holder);
                    file.setPath(holder);
                    file.setVersion("original");

					Protocol protocol = file.addProtocol();
                    
                    protocol.setType("conform");
                    protocol.setRole("DESTINATION");
                    protocol.setName(holder);
                    protocol.setSeperator("/");

					Connection connection = protocol.newConnection();
                    
                    connection.setType("pull");
                    connection.setName(holder);
                    
                    Element composition = either[0].cloneElement();
					
					contents[i].removeChild(either[0]);
					
					connection.appendChild(composition);
					
					contents[i].addFile(file);
					
					contents[i].serialize();
					
					LOCALIZE.fine("Contents after quicktime processing: " + contents[i].serialize());
                }
                catch (MdmlException exception)
                {
                    // On MdmlException a warning is logged and the loop moves on to the next
                    // content.
                    LOCALIZE.warning("Error trying to use Quicktime Composite processing: " + exception.getMessage());
                    LOCALIZE.warning("Continuing with Standard Composite processing.");
                }
            }
        }
    }

    public void print(PrintWriter writer)
    {
        // Walks up the logger hierarchy until a level is set, so the printed level is the
        // effective one, or "unknown" if no ancestor has one.
        Logger logger = LOCALIZE;
        Level level = null;
        
        while (level == null)
        {
            level = logger.getLevel();
            
            if (level == null)
            {
                logger = logger.getParent();
            }
            
            if (logger == null)
            {
                break;
            }
        }
        
        String text = level == null ? "unknown" : level.toString();
        
        writer.println("localize trace level is: " + text);
        writer.println("messages localized: " + Integer.toString(counter));
    }

    public void trace(Level level, PrintWriter writer)
    {
        // The new level is set first. Passing null clears it, and the loop then reports the level
        // inherited from the nearest ancestor instead.
        Logger logger = LOCALIZE;
        
        logger.setLevel(level);
        
        while (level == null)
        {
            level = logger.getLevel();
            
            if (level == null)
            {
                logger = logger.getParent();
            }
            
            if (logger == null)
            {
                break;
            }
        }
        
        String text = level == null ? "unknown" : level.toString();
        
        writer.println("localize trace level changed to: " + text);
    }
}
