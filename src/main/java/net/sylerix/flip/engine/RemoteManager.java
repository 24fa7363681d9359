/*
 * Exposes this server to peer servers over Java RMI and watches those peers so it can take over
 * their work when one stops answering. init binds this object into an RMI registry under a name
 * built from the host name and port, records the port in the host table, and starts the
 * RemoteWatchdog thread when the license checkout succeeds. Peers are reached through getRemote
 * and getRemotes, which build the same //name:port/ URL from each host's "rmi" setup parameter.
 * Peers call back into the remote methods, which mostly parse XML into messages or users and pass
 * them to MonitorManager or DatabaseManager. The watchdog wakes each minute, re-registers this
 * host after a database outage, and moves monitors and shared jobs away from a peer whose lookup
 * fails twice.
 */
package net.sylerix.flip.engine;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.rmi.Remote;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Action;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Status;
import net.sylerix.mdml.Store;
import net.sylerix.mdml.Targets;
import net.sylerix.mdml.User;
import net.sylerix.util.Settings;
import net.sylerix.util.Util;

/**
 * The RemoteManager class manages server-to-server communications via RMI
 * for distributing monitors and services across FlipEngine servers.
 * 
 */
public class RemoteManager extends UnicastRemoteObject implements Remote {
    
    //************************************************************************
    // Private Static Attributes
    //************************************************************************
    
    private static Logger REMOTE = Logger.getLogger("net.sylerix.flip.engine.RemoteManager");

    // singleton class
    private static RemoteManager instance = null;

    // unpublished RMI registry
    private Registry registry = null;

    // watchdog service        
    private RemoteWatchdog watchdog = null;

    //************************************************************************
    // Public Static Attributes
    //************************************************************************
    
    public static final String LICENSE = "FAILOVER_FLIP";
    
    //************************************************************************
    // Protected Attributes
    //************************************************************************
    
    protected boolean licensed = true;
    /**
     * Result of the last initRmi call; while it is false the watchdog calls initRmi again on each
     * pass, so a registry or binding failure at startup can still recover later.
     */
    protected boolean rmiConnected = false;
    
    //************************************************************************
    // Private Static  Settings
    //************************************************************************

    private static final String prefPath = "/net/sylerix/flip/engine/remote";
    /**
     * Holds this class's settings. initRmi reads the "port" key from the same path, and destroy
     * reads "shutdown_takeover" here, the key that init describes to Settings.
     */
    private static Preferences preferences = Preferences.systemRoot().node(prefPath);

    //************************************************************************
    // Singleton 
    //************************************************************************
    
    public static RemoteManager getRemoteManager() {
        // Every call after the first successful construction returns the cached instance.
        if (instance != null) {
            return instance;
        }
        try {
            // A UnicastRemoteObject is exported in its constructor, so a RemoteException here
            // means export failed. The method then returns null and instance stays null, so a
            // later call tries again.
            instance = new RemoteManager();
        }
        catch (RemoteException e) {
            REMOTE.log(Level.SEVERE, "Error creating remote manager", e);
            REMOTE.info("Check for missing 'RemoteManager_Stub.class'");
            return null;
        }
        return instance;
    }

    /**
     * The superclass constructor exports the object on an anonymous port. Being public, it also
     * lets callers build instances outside getRemoteManager.
     */
    public RemoteManager() throws RemoteException {
    }
    
    //************************************************************************
    // Init
    //************************************************************************
    
    public void init() {
        // RMI is set up before the license check, so the registry binding exists even when
        // unlicensed; only the watchdog depends on the license result.
        rmiConnected = initRmi();
        
        License license = new License();
        // licensed keeps the checkout result; it starts true, so it is true before init runs.
        licensed = license.checkout(LICENSE);
        
        if (licensed) {
            // Without the watchdog, this server never detects failed peers, never takes over their
            // work, and never re-registers itself after a database outage.
            watchdog = new RemoteWatchdog();
            watchdog.start();
        }
        
        // save shutdown-takeover setting
        try {
            // Describes the shutdown_takeover preference at prefPath so Settings can read it with
            // a default of true.
            Parameter param = new Parameter(
                    "Takeover On Shutdown", 
                    prefPath,
                    "shutdown_takeover", 
                    "boolean", 
                    "When enabled, terminating the " + 
                    "FlipEngine Service on a machine will cause "+
                    "other servers in the FactoryArray to takeover the " +
                    "jobs and monitors that are running on server where the " +
                    "service was terminated."
            );
            // Only the call's effect is used; the boolean result is dropped, and destroy reads the
            // preference again on its own.
            Settings.getBoolean(param, true);
        }
        catch (MdmlException e) {
            REMOTE.log(Level.SEVERE, "Error saving Takeover-On-Shutdown: ", e);
        }
    }

    //************************************************************************
    // Server Startup
    //************************************************************************
             
    /**
     * Starts RMI remote services engine.
     */
    protected boolean initRmi() {
        // When no "port" key is stored, the port defaults to 1099, the standard RMI registry port.
        // The same node is read as the static preferences field.
        int port = Preferences.systemRoot().node(prefPath).getInt("port", 1099);        
        Host host = Service.getHost();
        
        try {
            // createRegistry throws if a registry is already exported on this port, for example by
            // an earlier initRmi in this JVM or by another process. The fallback then asks for a
            // reference to that registry.
            registry = LocateRegistry.createRegistry(port);
            REMOTE.info("RMI registry created on port: " + port);
        }
        catch (RemoteException e) {
            // maybe there is already a registry on this 
            // port so try and get existing one 
            try {
                REMOTE.log(Level.WARNING, "Error creating RMI registry " + 
                        "on port " + port + "... Try and get existing registry.", e
                );
                // LocateRegistry.getRegistry only builds a reference without contacting the
                // registry, so a missing registry surfaces at the rebind below rather than here.
                registry = LocateRegistry.getRegistry(port);
            }
            catch (RemoteException e1) {
                REMOTE.log(Level.SEVERE, "Error getting RMI registry", e1);
                return false;
            }
        }
        
        try {
            String name = host.getName();
            // The URL has the form //hostname:port/ plus a fixed service name. getRemote,
            // getRemotes, remoteHostIsAlive and destroy rebuild it the same way, so the format
            // must stay identical everywhere for lookups to find this binding.
            String url = "//" + name + ":" + Integer.toString(port) + "/FlipEngine"; 
            // rebind replaces any earlier binding under the same name, so repeated initRmi calls
            // from the watchdog do not fail on an existing entry.
            Naming.rebind(url, this);
            REMOTE.info("Remote manager bound to: " + url); 
        }
        catch (Exception e) {
            REMOTE.log(Level.SEVERE, "Error binding remote manager", e);
            return false;            
        }
        
        // register port number with host table
        host.getSetup().addParameter("rmi", "Remote (RMI) Port", Integer.toString(port));
        // The rmi parameter just added is what peers read in getRemote and remoteHostIsAlive.
        // Storing the host makes that port visible to them; peers treat a missing parameter or a
        // port below 1024 as having no RMI endpoint.
        DatabaseManager.putHost(host);

        // adding new host -- need to update monitors using collectives
        updateMonitorTargets(host);
        
        // Returning true stops the watchdog from retrying. Either earlier failure returns false
        // before the host row or any monitor targets are touched.
        return true;
    }

    /**
     * Adds the host's name to the targets of each monitor that supports collectives, uses them and
     * has auto-targeting of new hosts enabled. Each changed user is saved and has its monitors
     * reloaded; a user with no changed monitor is neither saved nor reloaded.
     */
    private void updateMonitorTargets(Host host) {
        String name = host.getName();
        Account[] accounts = DatabaseManager.getUserAccounts();
        for (int i=0; i<accounts.length; i++) {
            User user = DatabaseManager.getUser(accounts[i].getUserName());
            boolean updated = false;
            
            Factory[] factories = user.getFactories();
            for (int j=0; j<factories.length; j++) {
                Monitor[] monitors = factories[j].getMonitors();
                for (int k=0; k<monitors.length; k++) {
                    Monitor monitor = monitors[k];
                    if (monitor.supportsCollectives()) {
                        if (monitor.useCollectives() && monitor.autoTargetNewHost()) {
                            Targets targets = monitor.getTargets();
                            // The membership test compares Host objects from getHosts through
                            // Host.equals, while addHost takes only the name string.
                            if (!Arrays.asList(targets.getHosts()).contains(host)) {
                                targets.addHost(name);
                                updated = true;
                            }
                        }
                    }
                }
            }
            
            // The save happens once per user after all factories are scanned, so several added
            // targets cost one write and one reload.
            if (updated) {
                DatabaseManager.putUser(user);
                
                // re-instantiate local monitors for this user
                MonitorManager mm = MonitorManager.getMonitorManager();
                mm.addAccountMonitors(user);

            }
        }   
    }

    //************************************************************************
    // Server Shutdown
    //************************************************************************


    public void destroy() {
        // A null registry means initRmi never obtained one, so nothing was bound and the method
        // returns at once.
        if (registry == null) return;
        
        if (watchdog != null) {
            // close sets the stop flag, interrupts the sleep and joins, so destroy waits for the
            // watchdog's current pass to end before going on.
            watchdog.close();
        }
        
        // remove from hosts table
        boolean shutdownTakeover = preferences.getBoolean("shutdown_takeover", true);
        Host host = Service.getHost();
        // With takeover on shutdown enabled, which is the default, the host row stays in the
        // table, where a peer's watchdog can find the unbound name unreachable and take over.
        // Removing the row keeps this host out of that check.
        if (!shutdownTakeover) {
            DatabaseManager.removeHost(host);
        }
        
        // unbind url and name
        String name = host.getName();
        // The port comes from the host's stored rmi parameter rather than preferences, matching
        // what initRmi recorded in the setup.
        int port = host.getPort("rmi");
        try {
            String url = "//" + name + ":" + Integer.toString(port) + "/FlipEngine"; 
            Naming.unbind(url);
            REMOTE.info("Remote manager unbound");
        }
        catch (Exception e) {
            REMOTE.log(Level.SEVERE, "Error unbinding remote manager", e);
        }
    }

    
    //************************************************************************
    // Service Configuration Utils
    //************************************************************************


    /**
     * Returns all remote services for all other hosts. 
     */
    public Remote[] getRemotes() {
        // Hosts without an rmi parameter or with a port below 1024 are skipped, and a failed
        // lookup is logged and skipped. The result therefore holds only peers whose lookup
        // succeeded and may be empty.
        Host hosts[] = DatabaseManager.getHosts(Service.getHost());
        Vector remotes = new Vector();
        
        for (int i=0; i<hosts.length; i++) {
            String name = hosts[i].getName();

            // get host's rmi port
            Parameter param = hosts[i].getSetup().getParameter("rmi");
            if (param == null) continue;
            int port = param.getValueAsInt();
            if (port < 1024) continue;
            
            // get remote with rmi url
            String url = "//" + name + ":" + Integer.toString(port) + "/FlipEngine";
            try {
                Remote remote = (Remote) Naming.lookup(url);
                remotes.addElement(remote);
            }
            catch (Exception e) {
                REMOTE.log(Level.SEVERE, "Error connecting to host: " + url, e);
            }
            
        }

        // copyInto fills an array sized to the Vector, turning the raw Vector into a typed Remote
        // array.
        Remote [] array = new Remote[remotes.size()];
        remotes.copyInto(array);
        
        return array;
    }
    

    /**
     * Returns remote service for the specified host using the host's
     * rmi port from the setup. 
     */
    public Remote getRemote(Host host) {
        // Returns null for a null host, a missing rmi parameter, a port below 1024 or a failed
        // lookup; callers cannot tell these cases apart.
        if (host == null) return null;
        
        String name = host.getName();
        
        // get host's rmi port
        Parameter param = host.getSetup().getParameter("rmi");
        if (param == null) return null;
        int port = param.getValueAsInt();
        if (port < 1024) return null;
        
        // get remote with rmi url
        String url = "//" + name + ":" + port + "/FlipEngine";
        Remote remote = null;
        try {
            // lookup returns a stub from the remote registry; the watchdog calls isAlive on the
            // stub to confirm the object itself answers.
            remote = (Remote) Naming.lookup(url);
        }
        catch (Exception e) {
            REMOTE.log(Level.SEVERE, "RMI error getting host: " + url, e);
        }
        
        return remote;
    }


    //************************************************************************
    // Remote Methods
    //************************************************************************
    
    public String getName() throws RemoteException {
        // Peers get this server's host name, the same name used in its RMI URL.
        return Service.getHost().getName();
    }
    
    public int getMetric() throws RemoteException {
        // The metric reported to peers is the size of DatabaseManager's cache.
        return DatabaseManager.getCacheSize();
    }
    
    public void submitMessage(String messageXml) throws RemoteException {
        try {
            // A parse error becomes a RemoteException carrying the cause, so the calling peer sees
            // why. This path hands the message to submitMessage, while acceptMessage below uses
            // MonitorManager.acceptMessage.
            Message message = new Message(messageXml);
            MonitorManager mm = MonitorManager.getMonitorManager();
            mm.submitMessage(message);
        }
        catch (MdmlException e) {
            throw new RemoteException("Could not parse message xml", e);
        }
    }
    
    public void acceptMessage(String messageXml) throws RemoteException {
        try {
            Message message = new Message(messageXml);
            MonitorManager mm = MonitorManager.getMonitorManager();
            // Same parsing and error handling as submitMessage; only the MonitorManager entry
            // point differs.
            mm.acceptMessage(message);
        }
        catch (MdmlException e) {
            throw new RemoteException("Could not parse message xml", e);
        }
    }

    public String getUser(String userName) throws RemoteException { 
        User user = DatabaseManager.getUser(userName);
        // An unknown user yields null; otherwise the peer receives the user's XML serialization,
        // which updateAccountMonitors on another host can parse back.
        if (user == null) return null;
        return user.serialize();
    }
    
    public String getMessage(String uuid) throws RemoteException {
        Message message = DatabaseManager.getMessage(uuid);
        if (message == null) return null;
        return message.serialize();
    }
    
    public String getMessageStatus(String uuid) throws RemoteException {
        Message message = DatabaseManager.getMessage(uuid);
        // Only the status part of a stored message is serialized, so a missing message returns
        // null rather than an empty status.
        if (message == null) return null;
        Status status = message.getStatus();
        return status.serialize();
    }
    
    public boolean isAlive() throws RemoteException {
        // Reaching this method at all shows the remote object is exported and answering;
        // remoteHostIsAlive relies on that.
        return true;
    }

    /**
     * Signal listeners of PropertyChange's.
     */
    public void signalListeners(String uuid, String user) 
    throws RemoteException {
        // Only uuid and user are forwarded; the first and last arguments to
        // DatabaseManager.signalListeners are passed as null.
        DatabaseManager.signalListeners(null, uuid, user, null);
    }
    
    /**
     * Updates account monitors for the user specified with the xml
     * serialization of the User.
     */
    public void updateAccountMonitors(String userXml) throws RemoteException {
        try {
            User user = new User(userXml);
            MonitorManager mm = MonitorManager.getMonitorManager();
            // addLocalAccountMonitors is used here without saving the user, unlike the
            // save-then-addAccountMonitors sequence elsewhere in this class, so a peer can push a
            // changed user to be reloaded on this host.
            mm.addLocalAccountMonitors(user);
        }
        catch (MdmlException e) {
            throw new RemoteException("Could not parse User xml", e);
        }
    }
    
    /**
     * Sends a request to the StorageProvider of the message.
     */
    public String sendMessageRequest(String uuid, int type)
    throws RemoteException {
        // Only a message held in the local cache is answered. A request of the given type is
        // attached with setObject and the serialized message is returned; a uuid not in the cache
        // gives null. The watchdog attaches REMOVE requests the same way during a database outage.
        Message message = DatabaseManager.getCacheMessage(uuid);
        if (message != null) {
            MessageRequest req = new MessageRequest(type);
            message.setObject(req);
            return message.serialize();
        }
        return null;
    }
    
    /**
     * Creates a folder share on this host.
     */
    public boolean createShare(String name, String path) throws RemoteException {
        // refuse values that the command shell would interpret
        if (containsShellMetacharacters(name) || containsShellMetacharacters(path)) {
            // Rejected input and any failure starting or waiting for the process return false. The
            // exit code is not read, so true means only that the process ran to completion.
            return false;
        }
        try {
            // With an argument array the command line is not passed through a shell as one string.
            // Name and path are joined into a single argument, e.g. name "media" and path "D:\in"
            // give "media=D:\in".
            String[] command = { "net", "share", name + "=" + path };
            Process p = Runtime.getRuntime().exec(command);
            p.waitFor();
        }
        catch (Exception e) {
            // InterruptedException from waitFor lands here too, so an interrupted wait also
            // reports false.
            return false;
        }
        return true;
    }

    /**
     * Deletes a folder share on this host.
     */
    public boolean deleteShare(String name)  throws RemoteException {
        // refuse values that the command shell would interpret
        if (containsShellMetacharacters(name)) {
            return false;
        }
        try {
            // The share name is passed as its own argument, followed by the /DELETE switch.
            String[] command = { "net", "share", name, "/DELETE" };
            Process p = Runtime.getRuntime().exec(command);
            p.waitFor();
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the value holds characters with special meaning to
     * the Windows command shell.
     */
    private static boolean containsShellMetacharacters(String value) {
        // A null value passes this check; Runtime.exec then fails on the null array element and
        // the caller's catch returns false.
        if (value == null) {
            return false;
        }
        for (int i=0; i<value.length(); i++) {
            // Each character is tested against the set of ampersand, pipe, angle brackets, caret,
            // double quote, percent, carriage return and line feed. For example "a&b" returns true
            // at index 1, while "share_1" returns false.
            if ("&|<>^\"%\r\n".indexOf(value.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }
        
    
    //************************************************************************
    // Watchdog Thread
    //************************************************************************

    private class RemoteWatchdog extends Thread {
        /**
         * Set by close and checked after each one-minute sleep; the run loop returns once it sees
         * true.
         */
        private boolean shutdown = false;

        /**
         * Ctor
         */
        public RemoteWatchdog() {
            // Naming the thread makes it identifiable in thread dumps and logs.
            super("RemoteWatchdog");
        }
        
        /**
         * Stops the watchdog and waits for it to finish.
         */
        public void close() {
            // The flag is set before the interrupt, so the loop, woken early from its sleep, sees
            // it and returns instead of starting another pass.
            shutdown = true;
            interrupt();
            try {
                // If the joining thread is interrupted, close returns without the watchdog having
                // ended.
                join();
            }
            catch (InterruptedException e) {
                // closed
            }
        }
        
        @Override
        public void run() {
            REMOTE.info("Remote service watchdog started.");
            
            // Tracks whether the database was reachable on the last pass, so the outage and
            // recovery steps run only on a change of state.
            int state = 1;              // 0 = down, 1 = up
            // Holds users read on the last successful pass. disableLocalMonitors uses it during an
            // outage, when users cannot be read from the database.
            Vector cache = null;        // cache for user accounts
            // Keeps the list from the last getHostsWithLocks across passes so an outage can still
            // consult it.
            Host [] lostHosts = null;   // list of temp lost hosts
            
            while (true) {

                // check every minute
                try {
                    // The sleep comes first, so the first check runs one minute after start; an
                    // interrupt only shortens the wait.
                    sleep(60000L);
                }
                catch (InterruptedException e) {
                    // service closed
                }

                // shutdown flag was set
                if (shutdown) {
                    REMOTE.info("Remote service watchdog service stopping...");
                    return;
                }
                
                //
                // skip if not yet started RMI
                //
                
                if (instance == null) {
                    // Waits for getRemoteManager to have produced an instance before any RMI or
                    // database work.
                    continue;
                }

                //
                // initialize RMI
                //
                
                if (!rmiConnected) {
                    // Retries RMI setup each minute until it succeeds.
                    rmiConnected = initRmi();
                }
             
                //
                // check db connectivity
                //
                
                if (!databaseConnectionOkay()) {
                    // Only the change from up to down runs the outage steps; later failed passes
                    // skip straight to the next sleep until the connection returns.
                    if (state == 1) {
                        REMOTE.info("Lost connection to database... Trying to re-connect.");

                        state = 0;

                        // unblock locally waiting messages
                        Message[] messages = DatabaseManager.getCacheMessages();
                        for (int i=0; i<messages.length; i++) {
                            if (messages[i] != null) {
                                // A REMOVE request is attached to each cached message, the same
                                // mechanism sendMessageRequest uses, so anything waiting on those
                                // messages locally is released.
                                MessageRequest request = new MessageRequest(MessageRequest.REMOVE);
                                messages[i].setObject(request);
                            }
                        }
                        
                        // disable monitors that can be taken over
                        if (lostHosts != null && lostHosts.length > 0) {
                            // cache is assigned before lostHosts in the same pass, so whenever
                            // lostHosts is set cache is too. If the database is lost before any
                            // successful pass, both are null and this step is skipped.
                            disableLocalMonitors(cache, lostHosts);
                        }

                    }
                    continue;
                }
                
                //
                // check if host was removed from db
                //

                Host host = Service.getHost();
                // A host row missing from the table, for example one removed by a peer that took
                // this host over, is handled the same way as a reconnection.
                if (state == 0 || DatabaseManager.getHost(host.getName()) == null) {
                    REMOTE.info("Re-gained database connection... Adding us back into host table.");
                    // Putting the row back makes this host visible to peers again before its
                    // monitors and jobs restart.
                    DatabaseManager.putHost(host);
                    
                    // re-instantiate local monitors
                    updateLocalMonitors();

                    // restart jobs
                    restartJobs(host);
                    
                    // Marking the state up here means the outage steps run again on the next loss.
                    state = 1;
                }
                
                //
                // cache user accounts for reenabling downed monitors
                //
                
                cache = cacheUserAccounts();

                //
                // check for lost remote engines
                //
                
                Host lostHost = null;
                
                // checks if any remote engines are lost
                lostHosts = DatabaseManager.getHostsWithLocks(Service.getHost());
                // Only the first unreachable host in the list is removed and taken over on each
                // pass; any others wait for later passes. Each failed check takes about 20 seconds
                // because of the two retries.
                for (int i=0; i<lostHosts.length; i++) {
                    if (!remoteHostIsAlive(lostHosts[i])) {
                        DatabaseManager.removeHost(lostHosts[i]);
                        lostHost = lostHosts[i];
                        break;
                    }
                }
                // closeHostsLock pairs with getHostsWithLocks and runs after the loop, so the
                // checks and the removal happen between the two calls, and the takeover runs after
                // the lock is released.
                DatabaseManager.closeHostsLock();


                if (lostHost != null) {
                    // Takeover runs for at most one host per pass, after that host's row has been
                    // removed so no other server picks it up again.
                    takeoverRemoteServer(lostHost);
                }
                
            }
        }
                
        private boolean databaseConnectionOkay() {
            // Tries twice with a 10 second pause after each failure, so a lost connection is
            // reported after about 20 seconds. The connection is closed at once, since only
            // getting one matters.
            for (int i=0; i<2; i++) {
                try {
                    DatabaseManager.getConnection(true).close();
                    return true;
                }
                catch (SQLException e) {
                    // 10 seconds
                    try {
                        sleep(10000L);
                    }
                    catch (InterruptedException e1) { }
                }
            }
            return false;
        }
                    
        private boolean remoteHostIsAlive(Host host) {
            String name = host.getName();
            
            //
            // use RMI port to check for connectivity
            //

            // get rmi port
            Parameter param = host.getSetup().getParameter("rmi");
            if (param == null) {
                // A peer with no rmi parameter or with a port below 1024 is reported alive, so it
                // is never taken over.
                return true;
            }
            int port = param.getValueAsInt();
            if (port < 1024) {
                return true;
            }

            // check twice at 10 second intervals, if unable to connect then
            // we declare host down.
            String url = "//" + name + ":" + Integer.toString(port) + "/FlipEngine";
            Remote remote = null;
            // Each try does a fresh lookup; a failed lookup or a false from isAlive leads to the
            // 10 second wait and, after the second try, to false.
            for (int i=0; i<2; i++) {
                try {
                    remote = (Remote) Naming.lookup(url);
                    if (remote.isAlive()) {
                        return true;
                    }
                }
                catch (Exception e) {
                    //something is wrong... try again
                }
                try {
                    sleep(10000L);            // wait 10 seconds
                }
                catch (InterruptedException e) {
                    // continue...
                }
            }
            return false;
        }

        private void takeoverRemoteServer(Host host) {
            REMOTE.info("Remote engine '" + host.getName() 
                    + "' not responding... taking over.");
            
            // transfer monitors
            takeoverMonitors(host);
            
            // restart jobs
            takeoverJobs(host);
            
            // notify admins
            String email = Util.getAdminEmail();
            // An email is sent only when an admin address is set and differs from the literal
            // compared here. The taking-over server's name comes from the "host" preference under
            // the engine node, with "localhost" as the fallback.
            if (email.length() != 0 && !email.equals("FlipFactory")) { 
                Preferences pref = Preferences.systemRoot().node("/net/sylerix/flip/engine");    
                String server = pref.get("host", "localhost");
                Util.emailAlarm(email, "FlipFactory Server Failure", 
                        "FlipFactory server '" + host.getName() + "' not responding."
                        + "  Responsibilities taken over by '" + server + "'.");
            }
            else {
                REMOTE.log(Level.WARNING, "No email address to notify regarding failure of host '" + host.getName() + "'.");
            }
        }
        
        private void takeoverMonitors(Host lostHost) {
            // Monitors are matched by the lost host's name; the host itself comes from
            // Service.getHost().
            String name = lostHost.getName();
            Host host = Service.getHost();

            // update all user accounts
            Account[] accounts = DatabaseManager.getUserAccounts();        
            for (int i=0; i<accounts.length; i++) {
                User user = DatabaseManager.getUser(accounts[i].getUserName());
                boolean updated = false;
                
                Factory[] factories = user.getFactories();
                for (int j=0; j<factories.length; j++) {
                    Monitor[] monitors = factories[j].getMonitors();
                    for (int k=0; k<monitors.length; k++) {
                        Monitor monitor = monitors[k];
                        Host mhost = monitor.getHost();
                        if (mhost == null) {
                            continue;
                        }
                        String mname = mhost.getName();
                        
                        // check if monitor on lost host and takeover is enabled
                        if (!name.equalsIgnoreCase(mname) || !monitor.takeoverEnabled()) {
                            continue;
                        }
                        
                        // update monitor
                        String takeoverHost = monitor.getTakeoverHost();
                        // Any matching monitor marks the user changed, whichever branch below
                        // assigns its new host.
                        updated = true;
                        // A named takeover host other than this one receives the monitor. If that
                        // name is not in the host table, the monitor falls back to this host.
                        if (takeoverHost != null && !takeoverHost.equalsIgnoreCase(host.getName())) {
                            Host newHost = DatabaseManager.getHost(takeoverHost);
                            monitor.setHost( setMatchingStore(newHost != null ? newHost : host, monitor));
                            REMOTE.info("Transferring '" + monitor.getName() + "'" +
                                    " monitor from '" + mname + "' to '" + takeoverHost + "'.");
                        }
                        else {
                            monitor.setHost( setMatchingStore(host, monitor));
                            REMOTE.info("Taking over '" + monitor.getName() + "'" +
                                    " monitor from '" + mname + "'.");
                        }
                    }
                }
                
                if (updated) {
                    // save and restart
                    DatabaseManager.putUser(user);
                    MonitorManager monitorManager = MonitorManager.getMonitorManager();
                    // The user is saved before monitors are reloaded, so the reload reads the new
                    // host assignments.
                    monitorManager.addAccountMonitors(user);
                }
            }
        }
         
        // If possible, matches up the original store on the new takeover
        // host.
        
        private Host setMatchingStore(Host takeoverHost, Monitor monitor) {
            Host host = null;
            
            if (takeoverHost != null) {
                // Returns null when takeoverHost is null; otherwise it works on the element
                // returned by cloneElement.
                host = (Host) takeoverHost.cloneElement();

                // Only the monitor's first store on the old host is matched, by name.
                Store oldStore = monitor.getHost().getFirstStore();
                if (oldStore == null) {
                    return host;
                }
                
                /*
                 * find store on new host that corresponds to the old
                 * store on the old host -- we assume the names are the
                 * same
                 */
                
                Host matchHost = DatabaseManager.getHost(host.getName());
                // Stores are read from the table's row for the takeover host. When a store's name
                // equals the old store's name, every store on the returned host is removed and
                // that store is added, so the host ends with just the matching store; with no
                // match it keeps its own stores.
                if (matchHost != null) {
                    Store[] mstores = matchHost.getStores();
                    for (int i=0; i<mstores.length; i++) {
                        Store mstore = mstores[i];
                        if (mstore.getName().equals(oldStore.getName())) {
                            
                            /*
                             * Remove all stores on new take over host and add
                             * the matching store
                             */
                            
                            Store store = mstore;
                            Store[] hstores = host.getStores();
                            for (int j=0; j<hstores.length; j++) {
                                host.removeStore(hstores[j]);
                            }
                            host.addStore(store);
                        }
                    }
                }
            }
            
            return host;
        }
        
        /**
         * Reloads every user's monitors locally after reconnection, without saving anything, so
         * monitors disabled during the outage come back from the stored users.
         */
        private void updateLocalMonitors() {
            // update all user accounts
            Account[] accounts = DatabaseManager.getUserAccounts();        
            for (int i=0; i<accounts.length; i++) {
                User user = DatabaseManager.getUser(accounts[i].getUserName());
                MonitorManager monitorManager = MonitorManager.getMonitorManager();
                monitorManager.addLocalAccountMonitors(user);
            }
        }
        
        /**
         * Runs while the database is unreachable, so it works on cached users and only reloads
         * monitors locally, without saving the users.
         */
        private void disableLocalMonitors(Vector cache, Host[] lostHosts) {
            String hostName = Service.getHost().getName();
            for (int i=0; i<cache.size(); i++) {
                User user = (User)cache.elementAt(i);
                
                // disable monitors that can be taken over
                boolean updated = false;
                
                Factory[] factories = user.getFactories();
                for (int j=0; j<factories.length; j++) {
                    Monitor[] monitors = factories[j].getMonitors();
                    for (int k=0; k<monitors.length; k++) {
                        Monitor monitor = monitors[k];
                        Host mhost = monitor.getHost();
                        if (mhost == null) {
                            continue;
                        }
                        String mname = mhost.getName();
                        if (!hostName.equalsIgnoreCase(mname)) {
                            continue;
                        }
                        if (!monitor.takeoverEnabled()) {
                            continue;
                        }
                        
                        // assume should be disabled
                        boolean disable = false;
                        // A monitor on this host with takeover enabled is disabled when it names
                        // no takeover host, or when its takeover host is among the hosts listed on
                        // the last pass. For example, takeover host "B" with "B" in lostHosts is
                        // disabled, while "C" not in the list keeps running.
                        String takeoverHost = monitor.getTakeoverHost();
                        if (takeoverHost == null) {
                            disable = true;
                        }
                        // check if already taken up (by matching takeoverHost to locked host)
                        else for (int l=0; l<lostHosts.length; l++) {
                            if (takeoverHost.equalsIgnoreCase(lostHosts[l].getName())) {
                                disable = true;
                            }
                        }
                            
                        // disable monitor
                        if (disable) {
                            // The flag changes only the cached User, so the reload below uses it
                            // and the database copy stays enabled.
                            monitor.setEnableFlag(false);
                            updated = true;
                            REMOTE.info("Disabling monitor '" + monitor.getName() + "'.");
                        }
                            
                    }
                }
            
                if (updated) {
                    MonitorManager monitorManager = MonitorManager.getMonitorManager();
                    monitorManager.addLocalAccountMonitors(user);
                }
            }
        }
        
        /**
         * Users that getUser returns as null are left out, so the Vector may hold fewer entries
         * than there are accounts.
         */
        private Vector cacheUserAccounts() {
            Vector cache = new Vector();
            Account[] accounts = DatabaseManager.getUserAccounts();
            for (int i=0; i<accounts.length; i++) {
                User user = DatabaseManager.getUser(accounts[i].getUserName());
                if (user != null) {
                    cache.addElement(user);
                }
            }
            return cache;
        }

        
        /**
         * Picks up the lost host's messages that are not tied to an exclusive host and requeues
         * them on this server.
         */
        private void takeoverJobs(Host host) {
            String name = host.getName();
            
            // get all shared messages with host set to 'host'
            Message messages[] = DatabaseManager.getTakeoverMessages(name);
            for (int i=0; i<messages.length; i++) {
                Message message = messages[i];

                /*
                 * Non-shared (exclusive host) messages are restarted on the remote
                 * host when the connection comes back up... here we simply
                 * skip all non-shared messages, since they should restart themselves
                 */
                
                if (message.exclusiveHost()) {
                    continue;
                }
                
                // add monitor action
                Status status = message.getStatus();
                // Each recovered job gets a "monitor" action stamped with the database date,
                // recording which host failed.
                Action action = status.addAction("monitor", DatabaseManager.getDate());
                action.setDetail(name + " failed to complete job");
                
                // get original message
                Message original = DatabaseManager.getRemoteMessage(message.getUuid());
                // The subject is read before the null check so the warning can name the job.
                String messageName = message.getEnvelope().getSubject();
                if (original == null) {
                    REMOTE.log(Level.WARNING, "No original Message for '" + messageName + "'.");
                    continue;
                }

                // replace original status with failed status
                Status originalStatus = original.getStatus();
                // The original's status is emptied and refilled with the actions from the takeover
                // copy, including the new monitor action, before it is stored for acceptance on
                // this server.
                originalStatus.removeAll();
                Action[] actions = status.getActions();
                for (int j=0; j<actions.length; j++) {
                    originalStatus.addAction(actions[j]);
                }
                
                // resubmit message accept message
                DatabaseManager.putStoreMessage(Service.getHost(), "accept", original);
                REMOTE.info("Job '" + messageName + "' recovered from host '" + name + "'.");
            }
        }
 
        
        /*
         * Restarts all locally running jobs back to the beginning of the
         * monitor
         */

        private void restartJobs(Host host) {
            // Called with this server's own host after reconnection. Only exclusive-host messages
            // are handled; each gets a restart action and is requeued as accept to the given host,
            // while shared messages are skipped.
            String name = host.getName();

            // get all shared messages with host set to 'host'
            Message messages[] = DatabaseManager.getTakeoverMessages(name);
            for (int i=0; i<messages.length; i++) {
                Message message = messages[i];

                /*
                 * Restart locally running exclusive host messages... our connection to
                 * the db was dropped -- so just pick up where we started.
                 */
                
                if (!message.exclusiveHost()) {
                    continue;
                }
                
                // add monitor action
                Status status = message.getStatus();
                // The action is stamped with the database date and notes the reason for the
                // restart.
                Action action = status.addAction("monitor", DatabaseManager.getDate());
                action.setDetail("Lost connection to DB... restarting job.");
                
                // get original message
                Message original = DatabaseManager.getRemoteMessage(message.getUuid());
                String messageName = message.getEnvelope().getSubject();
                if (original == null) {
                    REMOTE.log(Level.WARNING, "No original Message for '" + messageName + "'.");
                    continue;
                }
                
                // replace original status with failed status
                Status originalStatus = original.getStatus();
                // As in takeoverJobs, the original's status is replaced with the copied actions so
                // the restarted job keeps its history plus the restart note.
                originalStatus.removeAll();
                Action[] actions = status.getActions();
                for (int j=0; j<actions.length; j++) {
                    originalStatus.addAction(actions[j]);
                }
                
                // resubmit message accept message
                DatabaseManager.putStoreMessage(host, "accept", original);
                REMOTE.info("Job '" + messageName + "' restarted on host '" + name + "'.");
            }
        }
        
    }
}
