/*
 * Collects jobs from monitor plugins and web-service submissions, fills in their missing fields,
 * stores them through DatabaseManager, and passes them on to an output queue either at once or at
 * their scheduled time. init must run before start: it reads settings, builds the input queue, and
 * registers each Monitor plugin both with the capability's signal and in a registry that maps its
 * mdml descriptor to the plugin. The thread that start launches waits on the input queue for up to
 * `period` seconds, forwards Stop commands and failed messages, and otherwise polls the database
 * for one accepted job, which deferMessage either accepts or holds. Held messages sit in the
 * shared `deferred` vector, locked on itself. An inner Scheduler thread checks that vector every
 * minute, releases the messages that are due, and on shutdown flushes the rest to output.
 */
package net.sylerix.flip.engine;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.plugin.Monitor;
import net.sylerix.flip.engine.plugin.Plugin;
import net.sylerix.flip.engine.plugin.PluginException;
import net.sylerix.flip.engine.rmi.Remote;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Array;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.ContentInstance;
import net.sylerix.mdml.Envelope;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.File;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Pipe;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Signal;
import net.sylerix.mdml.Status;
import net.sylerix.mdml.User;
import net.sylerix.mdml.Uuid;
import net.sylerix.util.Dictionary;
import net.sylerix.util.FloricalException;
import net.sylerix.util.FloricalProtocol;
import net.sylerix.util.Printable;
import net.sylerix.util.Queue;
import net.sylerix.util.Queueable;
import net.sylerix.util.Settings;
import net.sylerix.util.Traceable;

public class MonitorManager 
    extends PluginManager
    implements Queueable, Runnable, Printable, Traceable {
    /**
     * Single logger for all output from this class; print and trace also read and change its
     * level.
     */
    private static java.util.logging.Logger  MONITOR = java.util.logging.Logger.getLogger("net.sylerix.flip.engine.Monitor");
    /**
     * Created on the first getMonitorManager call and returned on every later call.
     */
    private static MonitorManager  instance = null;
    private Thread thread = null;
    /**
     * Created in init with a depth from the "queue" setting. The run loop waits on it, and it
     * receives Stop commands and messages whose submission failed.
     */
    private Queue input;
    /**
     * Downstream receiver of accepted messages, of the Stop command and of deferred messages
     * flushed at shutdown.
     */
    private Queueable output;
    /**
     * Taken from the capability in init; the mdml descriptor of every registered monitor plugin is
     * added to it.
     */
    private Signal signal;
    /**
     * Maps mdml monitor descriptors to plugin instances. addLocalAccountMonitors walks its keys
     * and getAccountMonitors walks its values.
     */
    private Dictionary registry = new Dictionary();
    /**
     * Messages held until their scheduled date; deferMessage and Scheduler.run both lock on this
     * vector while they change it.
     */
    protected Vector deferred = new Vector();
    /**
     * Count of jobs fetched by the run loop, including those later deferred; print reports it.
     */
    private int counter = 0;
    /**
     * Stays null unless the "scavenge" preference names a log directory, and then deferMessage
     * skips scavenging.
     */
    private Pathfire pathfire = null;
    /**
     * Null until init runs, so deferMessage skips the FloricalProtocol check on messages that
     * arrive before init.
     */
    private FloricalProtocol florical = null;
    
    /**
     * Seconds the run loop waits on the input queue before it polls the database; a value of 5
     * gives a 5000 ms wait.
     */
    private int period;
    
    
    private static final String prefPath = "/net/sylerix/flip/engine/monitor";
    /**
     * Starts on the monitor node; init points it at the pathfire node later, so after init it no
     * longer refers to prefPath.
     */
    private static Preferences preferences = Preferences.systemRoot().node(prefPath);

  
    
    /**
     * Returns the single shared instance and creates it on the first call.
     */
    public static MonitorManager getMonitorManager() {
        if (instance != null) {
            return instance;
        }
        
        instance = new MonitorManager();
        return instance;
    }
    
    /**
     * constructor for this Manager.
     *
     */
    protected MonitorManager() {
        // Registers this manager under the console name "monitor" when it is constructed.
        Console.put("monitor",this);
    }

    /**
     * Initializes the Monitor Manager 
     *
     * @param output the output to received the accepted messages
     */
    public void init(Queueable output, Capability capability) {
        // One variable holds each setting descriptor in turn; it is replaced before each Settings
        // lookup.
        Parameter setting = null;
        
        /* get the size of the input queue */
        
        try {
            // The Parameter describes the "queue" key under prefPath; Settings.getInt uses 5 when
            // no value is found.
            setting = new Parameter
                ("Command Queue Size", prefPath, "queue", "numeric",
                 "Depth of the MonitorManager input queue.  Only used for shutdown requests and jobs with errors.");
        } catch (MdmlException e) {
            MONITOR.log(Level.SEVERE, "Error getting Queue Size: ", e);
        }
        int size = Settings.getInt(setting, 5);
        
        // The queue depth is fixed here; the run loop reads from this queue, so init has to come
        // before start.
        input = new Queue(size);
        this.output = output;
        // The signal must be in place before the plugin loop below, which adds each monitor to it.
        signal = capability.getSignal();
       
        /* get this job scavanger's cycle time */
        
        try {
            setting = new Parameter
                ("Cycle Time", prefPath, "cycle", "numeric",
                 "How frequently jobs will be processed once accepted.");
        } catch (MdmlException e) {
            MONITOR.log(Level.SEVERE, "Error getting cycle time: ", e);
        }
        setting.setAttribute("unit", "Seconds");
        // The cycle time defaults to 5 seconds, which the run loop turns into a 5000 ms wait.
        period = Settings.getInt(setting, 5);
        
        /* Get the HOUSE-to-SUBJECT parameter */
        
        try {
            setting = new Parameter
                ("Use House ID For Subject", prefPath, "house_subject", 
                 "boolean", "Map House ID to Job Subject instead of ISCI Code.");
        } catch (MdmlException e) {
            MONITOR.log(Level.SEVERE, "Error getting House-to-Subject: ", e);
        }
        // This flag is only logged here; nothing else in this class reads it.
        boolean house_subject = Settings.getBoolean(setting, false);
        
        /* log the house/subject setting */
        
        log("MonitorManager.init: house_subject registry setting is: " + Boolean.toString(house_subject));
        
        /* iterate thru the plugins */
        
        Enumeration items = plugins.elements();
        // Only plugins that implement the Monitor interface are initialized and registered; this
        // manager is passed to each one's init.
        while (items.hasMoreElements()) {
            Plugin item = (Plugin)items.nextElement();
            try {
                if (item instanceof net.sylerix.flip.engine.plugin.Monitor) {
                    // A PluginException from init skips the signal and registry steps for this
                    // plugin only; the loop goes on to the next plugin.
                    item.init(this);
                    net.sylerix.flip.engine.plugin.Monitor monitor = (net.sylerix.flip.engine.plugin.Monitor)item;
                    net.sylerix.mdml.Monitor mdml = monitor.getMonitor();
                    signal.addMonitor(mdml);
                    // The registry key is the plugin's mdml descriptor, and later lookups by an
                    // mdml monitor return this plugin.
                    registry.put(mdml, monitor);
                    MONITOR.info("Registered monitor plugin: " + 
 					mdml.getName());
                }
            } catch (PluginException e) {
                MONITOR.log(Level.SEVERE, 
 				       "Error initializing plugin: " + 
                    item.getClass().getName(), e);
            }
        }
        
        /*
         * create a new FLORICAL protocol processor
         *
         */
        
        florical = new FloricalProtocol();
        
        /* 
         * create pathfire hack, if enabled 
         *
         */
        
        try {
            // Reassigns the shared preferences field to the pathfire node. The FloricalProtocol
            // processor is created before this block, so the early return below does not skip it.
            preferences = Preferences.systemRoot().node("/net/sylerix/flip/engine/pathfire");
            String log = preferences.get("scavenge", null);
            // The suffix is a SimpleDateFormat pattern that scavenge appends to titles; "_HHmmss"
            // is used when none is set.
            String suffix = preferences.get("pattern", "_HHmmss");
            
            // With no "scavenge" directory configured, init ends here and pathfire stays null.
            if (log == null)
                return;
            
            // The constructor throws IOException when the path is not a directory; the catch logs
            // it and pathfire stays null.
            pathfire = new Pathfire(log, suffix);
            
            MONITOR.info("Pathfire scavenging enabled" +
                ", log path: " + log +
                ", filename suffix: " + suffix);
            
        } catch (Exception e) {
            MONITOR.log(Level.SEVERE, "Error creating Pathfire hack: ", e);
        }
    }

    /**
     * Method for this task/thread to start processing information 
     *
     */
    public void start() {
        // The thread runs this object's run method, which uses input, output and period, so init
        // must have been called first.
        thread = new Thread(this, "monitor");
        thread.start();
    }

    /**
     * Adds a message to the input queue 
     *
     */
    public void queue(Object arg) {
        // A Message is written to the database under "monitor" before it is put on the input
        // queue; other objects, such as a Stop command, go straight on the queue.
        if (arg instanceof Message) {
            Message message = (Message)arg;
            DatabaseManager.putMessage
                (Service.getHost(), "monitor", message);
        }
        input.put(arg);
    }

    /**
     * Accept a job from a monitor plugin 
     *
     */
    public void acceptMessage(Message message) {
        // Hands the message straight to output; the "*no subject*" text is used only in the log
        // line and is not written back to the envelope.
        String subject = message.getEnvelope().getSubject();
        if (subject == null) 
            subject = "*no subject*";
        
        MONITOR.info("Accepted job '" + subject + "'.");
        output.queue(message);
    }
    
    /**
     * Defer a job from a monitor plugin with a scheduled date
     *
     */
    public void deferMessage(Message message) {
        /* check for Pathfire hack option */
        if (pathfire != null) {
            // Scavenging runs before the deferral decision, so renamed content names reach output
            // whether the job is accepted now or later.
            pathfire.scavenge(message);
        }
        
        // FLORICAL HOOK
        //
        // if the message is tagged as a florical NOTIFY, hand it to the
        // FLORICAL protocol processor for a transfer request
        //
        
        if (null != florical) {
            // Processor failures are recorded on the message with setException instead of being
            // thrown, and the message still goes on to the deferral check below.
            if (florical.checkFloricalNotify(message)) {
                try {
                    florical.transferRequest(message);
                }
                catch (FloricalException fe) {
                    message.setException(fe);
                }
                catch (Exception e) {
                    MONITOR.info("MonitorManager.DeferMessage:  Caught previously unhandled exception...................");
                    message.setException(e);
                }
            }
        }
        
        // A job with no schedule, or with one already passed, goes to output at once and is not
        // added to the deferred vector.
        if (!isDeferrable(message)) {
            acceptMessage(message);
            return;
        }
        // The scheduled date cannot be null here, because isDeferrable returned true only for a
        // non-null date.
        Status status = message.getStatus();
        Date date = message.getScheduled();

        /* add an action */
        
        status.addAction("monitor", DatabaseManager.getDate())
            .setDetail("Scheduled for: " + date.toString());
        
        /* queue the message for dispatch later */

        synchronized (deferred) {
            // Locked because the Scheduler thread walks and changes this vector at the same time.
            deferred.addElement(message);
        }
        MONITOR.info("Message deferred to: " + date.toString());
    }

    /**
     * test whether the message is scheduled for a future date 
     *
     */
    private boolean isDeferrable(Message message) {
        // Deferrable only when the date is set and not before now. A date equal to the current
        // time is not before it, so that job counts as deferrable and waits for the next Scheduler
        // pass.
        Date date = message.getScheduled();

        /* no date, not deferrable */

        if (date == null) {
            return(false);
        }

        /* scheduled date in the past, not deferrable */

        Date now = DatabaseManager.getDate();
        if (date.before(now)) {
            return(false);
        }
        return(true);
    }

    /**
     * test whether all contents of the message can be referred to another engine 
     *
     */
    private boolean isReferrable(Message message, boolean convert) {
        // True only when every content passes; a message with no contents is referrable. With
        // convert true, earlier contents may already have had their paths rewritten before a later
        // one fails.
        Content[] contents = message.getParcel().getContents();
        for (int ii = 0; ii < contents.length; ii++) 
            if (!isReferrable(contents[ii], convert)) {
                return(false);
            }
        return(true);
    }

    /**
     * test whether the source instance of the content can be referred to another
     * engine, optionally converting a local path to its network share path.
     *
     */
    private boolean isReferrable(Content content, boolean convert) {
        // Uses the resubmit source instance when there is one, otherwise the original instance;
        // content with neither counts as referrable.
        ContentInstance instance = content.getResubmitSourceInstance();

        /* get source instance */
        
        if (instance == null) {
            instance = content.getOriginalInstance();
            if (instance == null) {
                return(true);
            }
        }

        /* if stream element, then job can be referred */
        
        if (instance instanceof Pipe) {
            // A Pipe stream element does not depend on a local path, so it is referrable.
            return(true);
        }

        /* if file instance */
        
        if (instance instanceof File) {
            File reference = (File)instance;
            
            /* check if external reference */
            
            Protocol protocol = reference.getProtocol();
            // An explicit protocol decides by itself: any protocol other than "file" is
            // referrable, and "file" is not.
            if (protocol != null) {
                if (!protocol.isType("file")) {
                    return(true);
                }
                MONITOR.warning("Job not referrable due to local file reference.");
                return(false);
            }

            /* if file is on referrable path, then referrable */

            if (reference.getFile().getHost() != null) {
                return(true);
            }
            String path = reference.getPath();
            // The local path is looked up as a network share. If it is shared and convert is true,
            // the file's path is rewritten to the share path and the job can run elsewhere.
            String share = new Network().getSharePath(null, path);
            if (share == null) {
                MONITOR.warning
                    ("Job not referrable since path is not shared: '" + path + "'.");
                return(false);
            }
            
            /* convert local to network path */
            
            if (convert) {
                reference.setPath(share);
            }
            return(true);
        }
        // Instances that are neither Pipe nor File are not referrable.
        return(false);
    }

    /**
     * Waits till this task/thread has completed processing.
     *
     */
    public void join() throws InterruptedException {
        // Requires start to have run first, because thread stays null until then.
        thread.join();
    }

    /**
     * Updates the local monitors for the user, and also forwards
     * the user to all remote engines. SHOULD NOT BE CALLED BY PLUGINS.
     *
     * @param user the user
     */
    public void addAccountMonitors(User user) {
        // Updates this engine first, then sends the same user to every remote engine.
        addLocalAccountMonitors(user);
        addRemoteAccountMonitors(user);
    }
    
    /**
     * Updates the local monitor plugins with the user's accounts
     *
     * @param user user
     */
    public void addLocalAccountMonitors(User user) {
        // A null user is ignored and no plugin is changed.
        if (user == null) {
            return;
        }
        MONITOR.fine("Updating local monitors for User '" +
            user.getUserName() + "'.");
        
        Account local = null;

        /* get host variable */
        
        Host host = Service.getHost();
        
        /* enumerate the accounts of the user, and sub in appropriate monitors */
        
        Account account = user.getAccount();
        // Every registered monitor is paired with every factory of the user, and each pair gets a
        // fresh Account.
        Factory[] factories = user.getFactories();
        
        /* enumerate the user monitor plugins in the registry */

        Enumeration monitors = registry.keys();
        while (monitors.hasMoreElements()) {
            net.sylerix.mdml.Monitor monitor = (net.sylerix.mdml.Monitor)monitors.nextElement();
            for (int ii = 0; ii < factories.length; ++ii) {
                try {
                    /* create a new local account for this job scavenger */

                    local = new Account();
                    local.setUserName(account.getUserName());
                    local.setPersonal(account.getPersonal());
                    local.setAddress(account.getAddress());

                    /* add factory assignment to the local account */
                    
                    Factory factory = local.setFactory(factories[ii]);
                    
                    /* get useful information about the possible monitors */

                    net.sylerix.mdml.Monitor mdml = null;
                    // Every monitor is removed from the account's factory. The chosen one is the
                    // last that equals the registry key and has no host or this host. Example:
                    // with monitors [A on host X, A with no host] and key A, the first is skipped
                    // and the second is chosen.
                    net.sylerix.mdml.Monitor[] mdmls = factory.getMonitors();
                    for (int jj = 0; jj < mdmls.length; ++jj) {
                        factory.removeMonitor(mdmls[jj]);
                        if (!monitor.equals(mdmls[jj])) {
                            continue;
                        }
                        
                        /* compare hosts */
                        
                        Host local_host = mdmls[jj].getHost();
                        MONITOR.fine("Comparing Host '" +
                            (local_host == null ? "null" : local_host.getName()) +
                            "' with localhost '" + host.getName() + "'.");
                        if (local_host != null
                            && !local_host.equals(host)) {
                            continue;
                        }
                        mdml = mdmls[jj];
                        MONITOR.fine("Factory '" + factories[ii].getName() +
                            "' is using Monitor '" + mdmls[jj].getName() + "'.");
                    }

                    /* get an instance of the monitor */

                    net.sylerix.flip.engine.plugin.Monitor inst = 
                    (net.sylerix.flip.engine.plugin.Monitor)registry.get(monitor);
                    // When no monitor was chosen, or the chosen one is disabled, null is passed as
                    // the monitor together with the account.
                    if (inst != null) {
                        boolean enabled = true;
                        if (mdml != null) {
                            enabled = mdml.enabled();
                        }
                        if (!enabled) {
                            mdml = null;
                        }

                        /* add the account to the instance */

                        inst.addAccount(local, mdml);
                    }
                } catch (PluginException e) {
                    // A failure for one factory is logged and the loops continue with the next
                    // factory and monitor.
                    MONITOR.log(Level.SEVERE, 
                        "Error adding account: " + account.toString() + 
                        " from monitor plugin: " + monitor.toString(), e);
                } catch (MdmlException e) {
                    MONITOR.log(Level.SEVERE, "Error creating account: ", e);
                }
            }
        }
    }
    
    /**
     * Updates the account monitors of the user on all remote engines.
     *
     * @param user user
     */
    public void addRemoteAccountMonitors(User user) {
        // Returns when there is no RemoteManager. The user is serialized once and the same XML
        // goes to each remote; a RemoteException ends the loop, and the logged name is the remote
        // that failed.
        if (user == null) {
            return;
        }
        MONITOR.fine("Updating remote monitors for User '" +
            user.getUserName() + "'.");
        
        String name = null;
        try {
            RemoteManager remoteManager = RemoteManager.getRemoteManager();
            if (remoteManager == null) {
                return;
            }
            Remote[] all = remoteManager.getRemotes();
            String xml = user.serialize();

            for (int ii = 0; ii < all.length; ++ii) {
                name = all[ii].getName();
                MONITOR.fine("Updating monitor for user '" +
                    user.getUserName() + "' on remote engine '" +
                    name + "'.");
                all[ii].updateAccountMonitors(xml);
            }
        } catch (RemoteException e) {
            MONITOR.log(Level.SEVERE, "Error updating monitor on remote engine: "
                + name, e);
        }
    }        
    
    /**
     * Fetch the list of accounts for the monitors.
     *
     * @return list of accounts
     */
    public Array getAccountMonitors() {
        // Builds an Array of each plugin's accounts and attaches to each account's factory the
        // monitor the plugin keeps for that account. An MdmlException returns null, and a
        // PluginException skips the rest of that plugin's accounts.
        try {
            Array all = new Array();
            Enumeration names = registry.elements();
            while (names.hasMoreElements()) {
                try {
                    Monitor monitor = (Monitor)names.nextElement();
                    if (monitor == null) {
                        continue;
                    }

                    /* get all of the accounts */

                    Account[] accounts = monitor.getAccounts();
                    for (int ii = 0; ii < accounts.length; ++ii) {
                        if (accounts[ii] == null) {
                            continue;
                        }
                        
                        /* get the associated monitor */

                        net.sylerix.mdml.Monitor mdml = monitor.getMonitor(accounts[ii]);
                        // Accounts for which the plugin returns no monitor are left out of the
                        // result.
                        if (mdml == null) {
                            continue;
                        }
                        
                        /* grab the factory */

                        Factory factory = ((Account)all.addElement(accounts[ii])).getFactory();
                        if (factory != null) {
                            factory.addMonitor(mdml);
                        }
                    }
                } catch (PluginException e) {
                    MONITOR.log(Level.SEVERE, "Error getting account monitors", e);
                }
            }
            return(all);
        } catch (MdmlException e) {
            return(null);
        }
    }
    
    /**
     * Thread that periodically checks the FlipFactory database for jobs to 
     * process.  
     *
     */
    public void run() {
        // Each pass either handles one object from the input queue or makes at most one attempt to
        // fetch a job from the database.
        MONITOR.info("Monitor dispatch task started");
        try {
            Preferences node = null;
            
            /* start scheduler thread */
            
            Scheduler scheduler = new Scheduler();
            // The Scheduler is started here and closed only on a Stop command, so deferred
            // messages are released only while this loop runs.
            scheduler.start();
            
            /* process the engine's input queue */
            
        loop:
            while (true) {
                try {
                
                /* wait for the next message or time to expire */
                
                Object arg = null;
                // Returns null when the wait times out, and the loop then goes straight on to the
                // database poll.
                Object object = input.get(period * 1000);
                if (object != null) {
                
                    /* check for shutdown command */
                    
                    if (object instanceof Service.Stop) {
                        MONITOR.info
                            ("Monitor dispatch task stopping");
                        scheduler.close();
                        output.queue(object);
                        break loop;
                    }
                    
                    /* check for unhandled exception */

                    Message message = (Message)object;
                    if (message.getException() != null) {
                        output.queue(message);
                        continue loop;
                    }
                }

                /* check for engine enabled */

                node = Preferences.systemRoot().node
                    ("/net/sylerix/flip/servers/localhost");

                // A missing "limit" or a limit of 0 means this engine takes no jobs, and the loop
                // goes back to waiting.
                int limit = node.getInt("limit", 0);
                if (limit == 0) {
                    continue loop;
                }

                /* check for host name registered */

                String name = Service.getHost().getName();
                // An engine whose host name is not registered in the database does not pick up
                // jobs.
                Host host = DatabaseManager.getHost(name);
                if (host == null) {
                    continue loop;
                }

                /* attempt to get a job */

                Message message = DatabaseManager.getAcceptedMessage();
                if (message == null) {
                    continue loop;
                }

                /* remove message from in memory cache */
                DatabaseManager.removeCacheMessage(message.getUuid());

                net.sylerix.mdml.Monitor monitor = 
                    message.getEnvelope().getFrom().getMonitor();
                // The "picked up" action is recorded only for jobs from monitors that support and
                // use collectives.
                if (monitor != null 
                    && monitor.supportsCollectives()
                    && monitor.useCollectives()) {
                    message.getStatus().addAction("monitor", 
                        DatabaseManager.getDate())
                            .setDetail("Job picked up by: " + name);
                }
                
                /* save a copy of the mdml envelope, if requested */
                
                Parameter setting = null;
                try {
                    setting = new Parameter
                        ("Debug XML", prefPath, "debug", "text",
                            "When set to a filename with a fully qualified path, " + 
                            "a copy of the MDML Monitor Message will be saved to the " + 
                            "specified location in XML format. For example: " + 
                            "C:\\Program Files\\Example Media\\FlipFactory\\Debug\\monitor.xml");
                } catch (MdmlException e) {
                    MONITOR.log(Level.SEVERE, "Error getting debug setting: ", e);
                }
                // An empty default means no debug copy is saved unless a path is configured.
                String path = Settings.getText(setting, "");
                try {
                    if (path != null && path.length() > 0) {
                        message.save(path);
                    }
                } catch (MdmlException e) {
                    // A failed save is logged without its exception and does not stop dispatch.
                    MONITOR.log(Level.SEVERE, "Error saving message: " + path);
                }

                counter++;
                // deferMessage decides whether the job goes to output now or waits in the deferred
                // vector.
                deferMessage(message);
                } catch (RuntimeException e) {
                    // A RuntimeException affects only the current pass; any other Throwable ends
                    // the dispatch task through the outer catch.
                    MONITOR.log(Level.SEVERE, "Error dispatching job", e);
                }
            }
        } catch (Throwable e) {
            MONITOR.log(Level.SEVERE, "Monitor dispatch task terminated", e);
        }
    }
    
    /**
     * Receive messages submitted through Web Services. 
     *
     */
    @Override
    public void submitMessage(Message message) {
        // Fills in missing identifiers, names and types, checks the recipients, decides whether
        // the job is pinned to this host, then stores it. A RuntimeException is recorded on the
        // message, which is then put on the input queue.
        try {
            
            /* make sure the message has a unique identifier */
            
            Uuid uuid = null;
            try {
                // A uuid that does not parse is replaced by a new one and written back; the
                // message ID defaults to that same uuid.
                uuid = new Uuid(message.getUuid());
            } catch (ParseException e) {
                uuid = new Uuid();
                message.setUuid(uuid.toString());
            }
            if (message.getMessageID() == null) {
                message.setMessageID(uuid.toString());
            }
            
            /* check to see if a subject was specified in the envelope */
            
            Envelope envelope = message.getEnvelope();
            String subject = envelope.getSubject();
            if (subject == null 
                || subject.length() == 0) {
                // The subject defaults to the uuid; the log line below still shows the subject as
                // it was submitted, which may be null.
                envelope.setSubject(message.getUuid());
            }
            MONITOR.info("Submit message: uuid = " + message.getUuid() +
                ", subject = \"" + subject + "\".");

            /* set the recipient's received date */

            envelope.setReceivedDate(DatabaseManager.getDate());
            
            /* check for unspecified factory */

            Account[] accounts = envelope.getTo().getAccounts();
            // No recipient accounts causes a RuntimeException; the catch below records it and the
            // message goes to the input queue.
            if (accounts.length == 0) {
                throw new RuntimeException
                    ("Recipient account(s) not specified");
            }
            
            for (int ii = 0; ii < accounts.length; ++ii) {
                Factory factory = accounts[ii].getFactory();
                // Every account needs a factory; the first one missing ends validation.
                if (factory == null) {
                    throw new RuntimeException
                        ("Factory not specified");
                }
                
                /* check for user name or address not specified */
                
                String userName = accounts[ii].getUserName();
                String personalName = accounts[ii].getPersonal();
                String address = accounts[ii].getAddress();
                
                /* if any are, get user from database */
                
                User user = DatabaseManager.getUser(userName);
                if (user != null) {
                    
                    /* get matching factory from user */
                    
                    Factory test = user.getFactory(factory.getName());

                    /* if match, substitute in DB factory */
                    
                    if (test != null) {
                        // The factory stored for the user under the same name replaces the
                        // submitted one, and the product check below uses it.
                        accounts[ii].setFactory(test);
                        factory = test;
                    }
                    
                    /* if no address, get from user */
                    
                    if (address == null 
                        || address.length() == 0) {
                        String data = user.getAddress();
                        accounts[ii].setAddress(data);
                    }
                    
                    /* if no personal name, get from user */
                    
                    if (personalName == null 
                        || personalName.length() == 0) {
                        String data = user.getPersonal();
                        accounts[ii].setPersonal(data);
                    }
                }
                
                /* check factory */
                
                if (factory.getProducts().length == 0) {
                    MONITOR.warning("Factory contains no products");
                }
            }
            
            /* enumerate all content & instance elements in the message */
            
            Content[] contents = message.getParcel().getContents();
            for (int ii = 0; ii < contents.length; ++ii) {
                
                /* set content uuid element */
                
                try {
                    // Each content gets a valid uuid the same way the message does.
                    uuid = new Uuid(contents[ii].getUuid());
                } catch (ParseException e) {
                    uuid = new Uuid();
                    contents[ii].setUuid(uuid.toString());
                }
                
                /* set file version, name & type */
                
                net.sylerix.mdml.File[] files = contents[ii].getFiles();
                ContentInstance original = 
                    contents[ii].getResubmitSourceInstance();
                // Picks the source instance: the resubmit instance, then the original instance,
                // and otherwise the first file with an empty version, which is marked "original".
                if (original == null) {
                    original = contents[ii].getOriginalInstance();
                    if (original == null) {
                        for (int jj = 0; jj < files.length; ++jj) {
                            String name = files[jj].getVersion();
                            if (name == null 
                                || name.length() <= 0) {
                                files[jj].setVersion("original");
                                original = files[jj];
                                break;
                            }
                        }
                    }
                }
                // A file with no name takes the last segment of its "path" attribute, or of its
                // "url" when there is no path; for example "dir\\sub/clip.mov" becomes "clip.mov"
                // once backslashes are changed to slashes.
                for (int jj = 0; jj < files.length; ++jj) {
                    String name = files[jj].getName();
                    if (name == null || name.length() <= 0) {
                        String path = files[jj].getAttribute("path");
                        if (path != null && path.length() > 0) {
                            path = path.replace('\\', '/');
                            path = path.substring
                                (path.lastIndexOf('/') + 1);
                            files[jj].setName(path);
                        } else {
                            String url = files[jj].getAttribute("url");
                            if (url != null && url.length() > 0) {
                                path = url.replace('\\', '/');
                                path = path.substring
                                    (path.lastIndexOf('/') + 1);
                                files[jj].setName(path);
                            }
                        }
                    }
                }
                
                /* assign 'movie' type */
                
                String type = contents[ii].getType();
                if (type == null || type.length() == 0) {
                    // Content with no type defaults to "movie".
                    contents[ii].setType("movie");
                }
                
                /* set name from file reference */
                
                String name = contents[ii].getName();
                // Content with no name takes the base name of its source instance from FileParser;
                // when that instance has no name either, the content is left unnamed.
                if ((name == null 
                    || name.length() <= 0) 
                    && original != null ) {
                    name = original.getName();
                    if (name == null 
                        || name.length() == 0) {
                        continue;
                    }
                    FileParser parser = new FileParser(name);
                    contents[ii].setName(parser.getBase());
                }
            }
            
            /* determine if the message processing should run on this machine
             * only if the sender specifies it, or if the job cannot be 
             * referred from another machine.  The default is to run 
             * collectively.
             */
            
            Host host = Service.getHost();
            message.getStatus().addAction("monitor", 
                DatabaseManager.getDate())
                    .setDetail("Accepted message on: " + host.getName());
            
            net.sylerix.mdml.Monitor monitor = envelope.getFrom().getMonitor();
            // The job is pinned to this host when it has no monitor (submitted by hand), when local
            // paths are checked and some content can't be referred, or when the sending monitor
            // does not run collectively. The check runs with convert=false, so paths stay unchanged.
            if (monitor == null || (monitor.checkLocalPaths() && !isReferrable(message, false)) 
                || !monitor.supportsCollectives() 
                || !monitor.useCollectives()) {
                message.setHost(host);
            } 
            // Any message with a host, whether it was set just above or by the sender, is marked
            // as exclusive to that host.
            if (message.getHost() != null) {
                message.setExclusiveHostFlag(true);
            }

            // The message is stored under "accept" for this host whether or not it also goes into
            // the collective table.
            DatabaseManager.putStoreMessage(host, "accept", message);

            /* enter in collective database */
            
            if (monitor != null && monitor.supportsCollectives() 
                && monitor.useCollectives()) {
                // Only jobs from monitors that support and use collectives are entered in the
                // shared remote table.
                DatabaseManager.putRemoteMessage
                    (host.getName(), message);
            }
        } catch (RuntimeException e) {
            MONITOR.log(Level.SEVERE, "Submit failed", e);
            message.setException(e);
        }

        /* add failed message to the input queue */

        if (message.getException() != null) {
            // A failed message goes through queue, which stores it under "monitor"; the run loop
            // then forwards it to output because it carries an exception.
            queue(message);
        }
    }

    /**
     * The debug variants log at FINE; log logs at SEVERE when given a Throwable and at INFO when
     * not.
     */
    @Override
    public void debug(String message) {
        MONITOR.fine(message);
    }

    @Override
    public void debug(String message, Throwable e) {
        MONITOR.log(Level.FINE, message, e);
    }
    
    @Override
    public void log(String message, Throwable e) {
        MONITOR.log(Level.SEVERE, message, e);
    }
    
    @Override
    public void log(String message) {
        MONITOR.info(message);
    }
    
    /**
     * Printout pertinent execution state information 
     *
     * @param writer Java output writer object
     */
    public void print(PrintWriter writer) {
        // Walks up the logger's parents until one has an explicit level, and prints "unknown" if
        // none does.
        java.util.logging.Logger instance = MONITOR;
        Level level = null;
        while (level == null) {
            level = instance.getLevel();
            if (level == null) {
                instance = instance.getParent();
            }

            /* no instance, break */

            if (instance == null) {
                break;
            }
        }
        writer.println
            ("monitor trace level is: " + 
            (level == null ? "unknown" : level.toString()));
        // The count includes every job the run loop fetched, whether it was accepted at once or
        // deferred.
        writer.println("messages submitted: " + Integer.toString(counter));
    }
    
    /**
     * Change the trace level of the category to one of the allowable levels 
     *
     * @param level Java traceable level
     * @param writer Java output writer object
     */
    public void trace(Level level, PrintWriter writer) {
        // Sets the level on this logger. A null level makes the logger inherit, so the loop then
        // searches the parents for the level that actually applies and reports it.
        java.util.logging.Logger instance = MONITOR;
        instance.setLevel(level);

        while (level == null) {
            level = instance.getLevel();
            if (level == null) {
                instance = instance.getParent();
            }

            /* no instance, break */

            if (instance == null) {
                break;
            }
        }
        writer.println
            ("monitor trace level changed to: " + 
            (level == null ? "unknown" : level.toString()));
    }
    
    /**  
     * scheduler service 
     *
     */
    private class Scheduler 
        extends Thread {
        /**
         * Set by close; run checks it after each sleep and returns when it is true.
         */
        private boolean shutdown = false;

        public Scheduler() {
            super("scheduler");
        }

        /**
         * Sets the flag, interrupts the sleep and joins, so the flush below starts only after run
         * has stopped. Every message still in the database is flushed to output whatever its
         * scheduled date, and messages already deleted are dropped.
         */
        public void close() {
            shutdown = true;
            this.interrupt();
            try {
                this.join();
            } catch (InterruptedException e) {
                // ignore
            }
            Enumeration items = deferred.elements();
            while (items.hasMoreElements()) {
                Message message = (Message)items.nextElement();
                String uuid = message.getUuid();
                if (DatabaseManager.getMessage(uuid) == null) {
                    continue;
                }
                MONITOR.info("Flush scheduled message: " + uuid);
                output.queue(message);
            }
        }

        @Override
        public void run() {
            MONITOR.info("Scheduler service started");
            while (true) {
                try {
                    // Polls once a minute; an interrupt from close cuts the sleep short so the
                    // shutdown check runs at once.
                    sleep(60 * 1000);
                } catch (InterruptedException e) {
                    // we don't care
                }
                if (shutdown) {
                    MONITOR.info("Scheduler service stopping");
                    return;
                }
                // Held for the whole pass so deferMessage cannot add a message while the vector is
                // walked and changed.
                synchronized (deferred) {
                    Enumeration items = deferred.elements();
                    while (items.hasMoreElements()) {
                        Message message = (Message)items.nextElement();
                        
                        /* check for deleted from DB */
                        
                        String uuid = message.getUuid();
                        String subject = 
                            message.getEnvelope().getSubject();
                        if (subject == null) 
                            subject = "*no subject*";
                        // A deferred message that has been deleted from the database is dropped
                        // and never sent.
                        if (DatabaseManager.getMessage(uuid) == null) {
                            MONITOR.info
                            ("Scheduled message \"" + 
                                subject + "\" removed from DB... no need to process.");
                            deferred.removeElement(message);
                            continue;
                        }
                        
                        /* check for time to submit */
                        
                        Date date = message.getScheduled();
                        // A message whose date is null or not after the current time is sent to
                        // output and removed from the vector.
                        if (date != null
                        &&  date.after(DatabaseManager.getDate())) {
                            continue;
                        }
                        
                        MONITOR.info
                            ("Submit scheduled message: \"" + 
                            subject + "\".");
                        acceptMessage(message);
                        deferred.removeElement(message);
                    }
                }
            }
        }
    }
    
    /**
     * Class for implementing the Pathfire 'story' scavening hack.
     *
     */
    private class Pathfire {
        /**
         * The log directory, and the date pattern that becomes the suffix of scavenged titles.
         */
        private java.io.File parent = null;
        private String pattern = null;
        private String TITLE = "title=";
        private String SUBTITLE = "subtitle=";
        private String FILE = "file=";
        
        /**
         * Rejects a log path that is not a directory with an IOException, so init leaves
         * scavenging turned off.
         */
        public Pathfire
            (String log, 
            String suffix)
            throws IOException {
            
            /* create log parent */
            
            parent = new java.io.File(log);
            if (!parent.isDirectory()) {
                throw new IOException
                    ("Pathfire scavenge path not a directory");
            }
            
            /* set suffix */
            
            pattern = suffix;
        }
        
        /**
         * For each content, searches the logs from newest to oldest and renames the content from
         * the first log that yields a label; break then moves on to the next content. A null title
         * ends the whole pass, and any exception is logged, leaving the message unchanged from
         * then on.
         */
        public void scavenge
            (Message message) {
            try {
                
                /* get all log files in log parent directory directory */
                
                java.io.File[] logs = getLogs();
                if (logs == null) {
                    return;
                }
                
                Content[] contents = message.getParcel().getContents();
                for (int ii = 0; ii < contents.length; ++ii) {
                    for (int jj = 0; jj < logs.length; ++jj) {
                        Label label = getLabel(logs[jj], contents[ii]);
                        if (label == null) {
                            continue;
                        }
                        
                        /* get story identifier */
                        
                        String story = null;
                        Parameter param = label.getParameter("story");
                        if (param != null) {
                            // The story identifier is used only in the log line below.
                            story = param.getValue();
                        }
                        
                        /* get title & suffix */
                        
                        String title = null;
                        
                        param = label.getParameter("title");
                        title = param.getValue();
                        if (title == null) {
                            return;
                        }
                        // Characters that are unsafe in file names become '_' or '-'; for example
                        // "Fire: 5/3" becomes "Fire-_5-3".
                        title = title.replace(' ', '_');
                        title = title.replace('.', '-');
                        title = title.replace(':', '-');
                        title = title.replace('/', '-');
                        title = title.replace('\\', '-');
                        title = title.replace('\"', '_');
                        title = title.replace('\'', '_');
                        title = title.replace('&', '_');
                        title = title.replace('@', '_');
                        
                        /* limit title plus suffix to 32 characters */
                        
                        if (title.length() > 32 - pattern.length()) {
                            title = title.substring
                                (0, 32 - pattern.length());
                        }
                        
                        /* set title with timestamp suffix as content name */
                        
                        SimpleDateFormat formatter = 
                            new SimpleDateFormat(pattern);
                        // The suffix is the current time in the configured pattern, so the same
                        // title scavenged at different times gets different names.
                        String test = formatter.format(new Date());
                        contents[ii].setName(title + test);
                        MONITOR.fine
                            ("Scavenged title '" + title +
                            "' for story '" + story + "'");
                        break;
                    }
                }
            } catch (Exception e) {
                MONITOR.log(Level.SEVERE, 
                   "Error scavenging Pathfire logs: ", e);
            }
        }

        /**
         * Get all the appropriate log files
         *
         */
        public java.io.File[] getLogs() 
        throws IOException {
            // listFiles returns null if the directory is unreadable or gone, and so does this.
            java.io.File[] files = parent.listFiles(new Filter());
            if (files == null) return null;
            
            /* sort by modified date, latest first */
            
            for (int ii = 0; ii < files.length; ++ii) {
                // Swap sort by last-modified time, newest first, so scavenge tries the most recent
                // log first.
                for (int jj = ii + 1; jj < files.length; ++jj) { 
                    if (files[jj].lastModified() > 
                        files[ii].lastModified()) {
                        java.io.File file = files[ii];
                        files[ii] = files[jj];
                        files[jj] = file;
                    }
                }
            }
            
            /* return all logs found */
            
            return(files);
        }
        
        private class Filter
            implements FilenameFilter {
            /**
             * The prefix is read from preferences on every call and defaults to "autotransfer".
             * Only the file name is lowercased, so "AutoTransfer_01.LOG" passes, while a prefix
             * that contains capitals matches no file.
             */
            public boolean accept(java.io.File dir, String name) {
                String log = Preferences.systemRoot().node("/net/sylerix/flip/engine/pathfire")
                    .get("logprefix", "autotransfer");
                name = name.toLowerCase();
                if (name.startsWith(log) == false) {
                    return(false);
                }
                
                if (name.endsWith(".log") == false) {
                    return(false);
                }
                return(true);
            }
        }
        
        /**
         * Reads the log line by line until a line holds the metadata marker with this content's
         * name. That first matching line decides the result: if any of the title, subtitle or file
         * markers is missing, null is returned without reading further lines.
         */
        private Label getLabel(java.io.File log, Content content) 
            throws IOException {
            BufferedReader reader = 
                new BufferedReader(new FileReader(log));
            try {
            
                /* attempt to match input with XML filename */
                
                String input = content.getName();
                String xml = "metadata={content.name=" + input + "}";
                
                /* search log for match */
                
            loop:
                while (true) {
                    String data = reader.readLine();
                    if (data == null) {
                        break loop;
                    }
                    int index = data.indexOf(xml);
                    if (index < 0) {
                        continue loop;
                    }
                    int ii = data.indexOf(TITLE);
                    if (ii < 0) {
                        break loop;
                    }
                    String rest = data.substring(ii + TITLE.length());
                    int jj = rest.indexOf(SUBTITLE);
                    if (jj < 0) {
                        break loop;
                    }
                    // The text between "title=" and "subtitle=" is the story, and the text between
                    // "subtitle=" and "file=" is the title; for "title=A12 subtitle=Storm Update
                    // file=x" the story is "A12" and the title is "Storm Update".
                    String story = rest.substring(0, jj).trim();
                    ii = data.indexOf(SUBTITLE);
                    if (ii < 0) {
                        break loop;
                    }
                    rest = data.substring(ii + SUBTITLE.length());
                    jj = rest.indexOf(FILE);
                    if (jj < 0) {
                        break loop;
                    }
                    String title = rest.substring(0, jj).trim();
                    // A new News label is added to the content with the fixed identifier and the
                    // two parameters; scavenge then reads "story" and "title" back from it.
                    Label label = content.addLabel();
                    label.setUuid("{91BD68F8-2111-452a-A6A8-017704E90FEC}");
                    label.setName("News");
                    label.setDescription
                        ("Contains information commonly associated with news content.");
                    label.setCopyright
                        ("Copyright (c) 2002, Example Media Inc.");
                    label.addParameter
                        ("story", "text", "Story Identifier", story);
                    label.addParameter
                        ("title", "text", "Title/Slug", title);
                    return(label);
                }
                return(null);
            } finally {
                // Closing in finally releases the file whether a label is found, no line matches,
                // or reading fails.
                reader.close();
            }
        }
    }
}
