package net.sylerix.flip.engine.plugin;

import java.io.IOException;

import net.sylerix.flip.engine.DatabaseManager;
import net.sylerix.flip.engine.PluginManager;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Setup;
import net.sylerix.mdml.Status;
import net.sylerix.mdml.User;

/**
 * Implements a file and directory path interface
 * intended for use by Factory File Monitors.
 */
public abstract class NodeContext
{
    protected Node root = null;          // root node
    protected Node last = null;          // last root node
    protected PluginContext context = null;  // plugin context
    protected net.sylerix.mdml.Monitor monitor = null;    // monitor instance
    protected Account account = null;   // user name / password
    protected String path = null;        // root path
    protected boolean recurse = false;   // recurse flag
    protected boolean recover = false;   // media recovery flag
    protected String acceptPattern = null; // input filter
    protected String rejectPattern = null; // cull filter
    protected boolean submitImmediately = false;
    protected String immediatePattern = null;
	private String factoryName = null;
	private String username = null;
    protected static int DELAY_NUMBER_OF_PASSES = 0;  // Number of reads for settling root node tree
    private int delayCounter = 0;	// Counter for number of times getRootNode() is called during settling
    protected String connectedDetail = ""; //Reason detail for online/offline status
    protected String fileDetectedDetail = ""; //Reason detail for new/no-new files detected status
    protected boolean fileDetectedStatus = false;
    protected boolean atLeastOneFileNotReady;   // True if one file not ready
    protected boolean monitorOfflineNotifySent = false;
	protected boolean metadata = false;
	protected boolean parseFilename = false;
	protected boolean parseHouseId = false;
	protected boolean parseIsci = false;
	protected boolean parseDuration = false;
	protected boolean parseTitle = false;
    protected boolean parseClient = false;
	protected boolean palFramerate = false; // default is NTSC
	protected String xmlPath = null;
	
	public static final String TITLE_PARSE_FILENAME = "Parse media filename";
	public static final String TITLE_GET_XML_FILE   = "XML file";
	public static final String TITLE_HOUSE_ID       = "House Identifier";
	public static final String TITLE_ISCI           = "ISCI Identifier";
	public static final String TITLE_DURATION       = "Duration";
	public static final String TITLE_SPOT_TITLE     = "Spot Title"; 
    public static final String TITLE_CLIENT_ID      = "Client Identifier";

    protected boolean playbackLabel = false;
    protected String startTime = "";
    protected String endTime = "";

    /**
     * Construct a node context from a plugin, a plugin context,
     * a user name/password account, and a monitor.
     * @param Plugin optional plugin
     * @param PluginContext mandatory plugin context
     * @param account mandatory user name/password account
     * @param monitor monitor instance
     */
    public NodeContext(Plugin plugin, PluginContext context, Account account, net.sylerix.mdml.Monitor monitor)
    {
        this.context = context;
        this.monitor = monitor;

		Setup setup = monitor.getSetup();
		Parameter parameter = setup.getParameter("recurse");
		if (parameter != null)
			recurse = parameter.getValueAsBoolean(false);

		recover = monitor.mediaRecoveryEnabled();

        Parameter acceptParameter = setup.getParameter("accept");
        if(acceptParameter != null)
        {
            acceptPattern = acceptParameter.getValue();
        }
        // An absent accept parameter, or one with no value, falls back to "*", so acceptName()
        // always has a pattern to match.
        if(acceptPattern == null)
        {
            acceptPattern = "*";
        }

        Parameter rejectParameter = setup.getParameter("reject");
        if(rejectParameter != null)
        {
            rejectPattern = rejectParameter.getValue();
        }
        
        Parameter parm = setup.getParameter("submit-immediately");
        
        if (parm != null)
        {
            submitImmediately = parm.getValueAsBoolean(false);
            
            // Submit-immediately stays on only when the nested "immediate" parameter supplies a
            // pattern. submitImmediately(Node) can therefore rely on immediatePattern being set.
            if (submitImmediately) 
            {
                Parameter immediateParameter = parm.getParameter("immediate");
                
                if (immediateParameter == null)
                {
                    submitImmediately = false;
                }
                else
                {
                    immediatePattern = immediateParameter.getValue();
                    
                    if (immediatePattern == null)
                        submitImmediately = false;
                }
            }
        }
        
		parm = setup.getParameter("metadata");

		if (parm != null)
			metadata = parm.getValueAsBoolean( false );

		if (metadata)   {

			Parameter meta = parm.getParameter ( "metadata-source" );

			if (meta != null)   {

				// Any metadata source other than filename parsing takes its settings from
				// "xml-path".
				parseFilename = meta.getValue().equals(TITLE_PARSE_FILENAME);

				if (parseFilename)  {

					Parameter[] parms = meta.getParameters( "parse-fields" );

			        for (int i=0; i < parms.length; i++)    {

						if (parms[i].getValue().equals( TITLE_HOUSE_ID ))
							parseHouseId = true;

						if (parms[i].getValue().equals( TITLE_ISCI ))
							parseIsci = true;

						if (parms[i].getValue().equals( TITLE_DURATION ))   {

							parseDuration = true;

                    		Parameter dur = parms[i].getParameter( "framerate" );

                        	if (dur != null)	{

                            	if (dur.getValue().equals( "PAL" ))
                                	palFramerate = true;
                        	}
                    	}

						if (parms[i].getValue().equals( TITLE_SPOT_TITLE ))
							parseTitle = true;

						if (parms[i].getValue().equals( TITLE_CLIENT_ID ))
                            parseClient = true;
			        }
				}
				else    {

					Parameter xmlPathParm = meta.getParameter ( "xml-path" );
                		if (xmlPathParm != null)
                    		xmlPath = xmlPathParm.getValue();
				}
			}
		}

        // playback label
        parameter = setup.getParameter("playback_label");
        if (parameter != null)
            playbackLabel = parameter.getValueAsBoolean(false);

        if (playbackLabel) {
            Parameter startParam = parameter.getParameter("start");
            if (startParam != null) {
                startTime = startParam.getValue();
                debug("NodeContext: startTime = " + startTime);
            }
            Parameter endParam = parameter.getParameter("end");
            if (endParam != null) {
                endTime = endParam.getValue();
                debug("NodeContext: endTime = " + endTime);
            }
        }

        // With no plugin, account or factory, username and factoryName remain null. getUFMString()
        // and the status alarm then show "null".
        this.account = account;

        if (plugin == null)
        	return;

        if (account == null)
        	return;

        Factory factory = account.getFactory();
        
        if (factory == null)
        	return;

        username = account.getUserName();
        
        if (username == null)
           	return;
        
        factoryName = factory.getName();
	}

	/**
	 * Send a log message.
	 * @param message message
	 */
	public void log(String message)
	{
        context.log(message);
	}

	/**
	 * Send a debug message.
	 * @param message message
	 */
	public void debug(String message)
	{
        context.debug(message);
	}

    /**
     * Return a user, factory and monitor name string
     * @return String user, factory and monitor name string
     */
    public String getUFMString()
    {
        // Each part is followed by a "." so the result can serve directly as a log prefix.
        return username + "." + factoryName + "." + monitor.getName() + ".";
    }

    /**
     * Return monitor instance.
     * @return Monitor monitor instance
     */
    public net.sylerix.mdml.Monitor getMonitor()
    {
        return monitor;
    }

	/**
     * Force and return the current root node
     * @return Node: current root node
     */
	public Node getRootNode() throws IOException {

		if (root != null) {
			return root;
		}

		String exceptionMessage = "";

		try {
			/* 
       * Read and load root node tree. Check for exception.
       */
			validate();

			// increment or reset.
			if (delayCounter < 0) delayCounter = 0;
			delayCounter++;
		} catch (Exception e) {
			/* Exception so reset counter to avoid incrementing 
       * or decrement if previous validate() successful.
       */
			debug(getUFMString() + "getRootNode: validate() failed: " + e.getMessage());
			exceptionMessage = e.getMessage();
			// A failure after successes restarts the negative streak from -1, so only unbroken
			// runs of one outcome count.
			if (delayCounter > 0) delayCounter = 0;
			delayCounter--;
		}

		/* If after DELAY_NUMBER_OF_PASSES reads and nothing has changed, 
		 * then continue.
		 */
		if (delayCounter > DELAY_NUMBER_OF_PASSES) {
			//reset delay Counter
			delayCounter = 0;

			if (root == null) { //check if root is null
				debug(getUFMString() + "getRootNode: delayCounter > DELAY_NUMBER_OF_PASSES. root is null");
			} else {
				debug(getUFMString() + "getRootNode: delayCounter > DELAY_NUMBER_OF_PASSES. root is non-null");
				// A tree kept by invalidate() replaces the one just built, so the earlier node
				// state survives the outage.
				if (last != null) {
					root = last;
					last = null;
				}
				// Recovery applies only to the first settled tree. Later rebuilds call init(0)
				// rather than reading the stored recovery time again.
				recover = false;
				debug(getUFMString() + "getRootNode: The root node tree has been built." + " The root path is: " + root.getPath());
				debug(getUFMString() + "getRootNode: The stored time is: " + Long.toString(getTime(false)));

			}

			// Update status detail
			initStatus(exceptionMessage);

		} else if (delayCounter < -DELAY_NUMBER_OF_PASSES) {
			debug(getUFMString() + "getRootNode: delayCounter < -DELAY_NUMBER_OF_PASSES." + "  Counter expired. Exception is: " + exceptionMessage
					+ ", root is null");

			// Too many consecutive failures publish the offline state and start a fresh streak.
			delayCounter = 0;
			root = null;

			//Update status detail to offline with exception
			initStatus(exceptionMessage);
		} else {  //While delayCounter within acceptable range, need to wait for stabilizing to occur.
			if (root == null) {
				debug(getUFMString() + "getRootNode: Continuing to increment/decrement. root is null");
				debug(getUFMString() + "getRootNode: The root node initializing delayCounter is: " + Integer.toString(delayCounter));
			} else {
				debug(getUFMString() + "getRootNode: Continuing to stabilize. root is non-null");
				debug(getUFMString() + "getRootNode: The root node initializing delayCounter is: " + Integer.toString(delayCounter) + " root.getPath() is: "
						+ root.getPath());
			}
			//Not yet stabilized so set root to null as await later passes.
			root = null;
		}

		return root;
	}

	public String getXmlPath()
	{
		return ( xmlPath == null ) ? "" : xmlPath;
	}

	public boolean getMetadata()
	{ 
		return metadata;
	}

	public boolean getParseFilename()
	{	
		return parseFilename;
	}

	public boolean getParseHouseId()
	{	
		return parseHouseId;
	}
    
	public boolean getParseIsci()
	{	
		return parseIsci;
	}

	public boolean getParseDuration()
	{
		return parseDuration;
	}

	public boolean getParseTitle()
	{ 
		return parseTitle;
	}

	public boolean getPalFrameRate()
	{
		return palFramerate;
	}

    public boolean getParseClient()
    {
        return parseClient;
    }

    public boolean getPlaybackLabel()
    {
        return playbackLabel;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public String getEndTime()
    {
        return endTime;
    }

	/**
     * Build and initialize the root node tree for the monitored path.
     * @exception IOException if validation fails
     */
	public void validate() throws IOException {
		try {

			// On any failure, root is cleared and the error is rethrown as an IOException carrying
			// only the original message. disconnect() runs in every case, after success as well as
			// failure.
			if (path == null) {
				throw new IOException("'Monitored Folder' not specified");
			}

			// Make sure connected
			// Exception if cannot connect.
			connect();

			log(factoryName + ", validate: path is: " + path);

			// Create new root node - exception if not.
			root = newRootNode(path);

			if (root == null) { 
				throw new IOException("'" + path + "' root node not generated - connection problem");
			}

			if (!root.exists()) {
				throw new IOException("'" + path + "' does not exist");
			}

			root.setParent();

			if (recover) {
				long recoveryTime = 0;

				// When the monitor has a user-defined start time enabled, it takes precedence over
				// the recovery time stored in the database.
				if (monitor.userDefinedTimeEnabled() == false) {
					// Use the recovery timestamp stored in the database.
					recoveryTime = getTime(recover);
				} else { 
					recoveryTime = monitor.userDefinedTime();
				}

				root.init(recoveryTime);

			} else {
				root.init(0);
			}
			
			root.show();

			/* Apparently none of the above failed,
         	 * so root is now available.
         	 */
		} catch (Exception e) {
			log("validate: Exception caught: " + e.getMessage());

			root = null;
			throw new IOException(e.getMessage());
		} finally {
			// Ensure disconnect as soon as we know
			// connecting was successful or not.

			disconnect();
		}
	}

	/**
	 * Update monitor status.
	 */
	public void updateStatus()
	{
        // An online update clears the alarm flag, so the next offline transition raises the alarm
        // again.
        if (root != null) {
			monitorOfflineNotifySent = false;
        	Status status = monitor.getStatus();
        	status.removeAll();
            // Modify status detail to include file detection.
			status.addAction("monitor", context.getDate()).setDetail(getStatusDetail());
			debug(getUFMString() + "updateStatus: new action detail");
        } else {
            Status status = monitor.getStatus();
            status.removeAll();
            status.addFailure("monitor", context.getDate()).setDetail(connectedDetail);
			debug(getUFMString() + "updateStatus: new failure detail");
			// report error via alarm only once
			if (!monitorOfflineNotifySent) {
                User user = DatabaseManager.getUser(username);
                if (user == null)
                    return;
                    
			    Account account = user.getAccount();
	            if (account != null && account.getMonitorNotify()) {
                    if (context instanceof PluginManager)   {

			    		((PluginManager)context).alarm(account, "FlipFactory Monitor \""+monitor.getName()+"\" is Offline", "Monitor: " + monitor.getName() + "\n" +
				        	   "User: " + username + "\n" +
					           "Factory: " + factoryName + "\n" +
					           "Status: " + connectedDetail);
                	}
				    // Store the fact that you sent communication off
				    // Set it to false within updateStatus once online again.
					monitorOfflineNotifySent = true;
				}
			}
        }
	}
    
    protected String getStatusDetail() {
        return connectedDetail + ", " + fileDetectedDetail;
    }

    public void updateFileDetected() { 
        // Set fileDetectedStatus if any file is not ready
        if (atLeastOneFileNotReady != fileDetectedStatus) {
            //Have change since last time
            fileDetectedStatus = atLeastOneFileNotReady;
            if (fileDetectedStatus) {
                fileDetectedDetail = "new file(s) detected";
                debug(getUFMString() + "fileDetected: new file(s) detected");
            } else {
                fileDetectedDetail = "no new file(s) detected";
                debug(getUFMString() + "fileDetected: no new file(s) detected");
                
                // When no new files remain, the user-defined start time is switched off for this
                // monitor and the user record is stored again. A later recovery then uses the
                // stored recovery time.
                if (monitor.userDefinedTimeEnabled() == true) {
                    //Retrieve user object from uDB.
                    User user = DatabaseManager.getUser(username);
                    if (user != null) {
                        // Retrieve a specific factory object from the user
                        Factory factory = user.getFactory(factoryName);
                        
                        if (factory != null) {
                            net.sylerix.mdml.Monitor[] factory_monitors = factory.getMonitors();
                            for (int i=0; i<factory_monitors.length; i++) {
                                // find the monitor in the factory that is in the database
                                if (factory_monitors[i].equals(monitor)) {
                                    // disable the userDefinedTimeFlag
                                    factory_monitors[i].setUserDefinedTimeFlag(false);
                                }
                            }
                        }
                        // Store user object in uDB
                        DatabaseManager.putUser(user);
                    }
                }
            }
            // Update Monitor Status
            updateStatus();
        }
    }

    /**
     * Resets file detection and sets the online or offline detail from whether root is currently
     * set. It must run after root has been assigned or cleared.
     */
    protected void initStatus(String exceptionMessage) {
        //Initialize values on validation of root.
        fileDetectedStatus = false;
        fileDetectedDetail = "no new file(s) detected";
        
        if (root != null) {
            connectedDetail = "Online: '" + path + "'";
        } else {
            connectedDetail = "Offline: " + exceptionMessage;
        }
        // update status based on values of connectedDetail and fileDetectedStatus
        updateStatus();
    }

	/**
	 * Invalidate current root node. Indicates that an exception
	 * was caught, so need to do something, e.g., periodic revalidation.
	 * Until then, root shall be null.
	 */
	public void invalidate(Exception e) {

		// Keep track of the previous root so that getRootNode() can
		// restore it once a new root node tree has settled.
		last = root;
		root = null;

		debug(getUFMString() + "NodeContext.invalidate: " + e.getMessage());

        // Update status detail for offline at time of invalidation. 
		initStatus(e.getMessage());
	}

    /**
     * Assign current root node
     * @param:  root Node
     */
	public void setRootNode(Node root) 
	{
		this.root = root;
	}

    /**
     * Match a text string with a (partially wildcarded) pattern.
     * Wildcards supported are '*' (any number of characters) and
     * '?' (any one character). Multiple alternatives are supported
     * by separating the patterns with the '|' character; an
     * alternative prefixed with '~' is matched case-insensitively.
     * @param text text to match
     * @param pattern partially wildcarded or not wildcarded pattern
     * @param caseSensitive if false, characters are compared case-insensitively
     * @return boolean if match true
     */
    public boolean match(String text, String pattern, boolean caseSensitive)
    {
        int i = 0;
        boolean callerCaseSensitive = caseSensitive;
        //Handle each '|' separated alternative in pattern
        while(true)
        {
            // Each pass of this loop handles one '|'-separated alternative, and i points at its
            // first character. A leading '~' is skipped and makes only that alternative
            // case-insensitive. For "*.mov|~*.MXF", "a.mxf" fails the first alternative and
            // matches the second.
            if(i >= pattern.length() || pattern.charAt(i) != '~')
            {
                boolean endText = false;
                boolean endPattern = false;
                int j = 0;
                while(true)
                {
                    // endText and endPattern are both tested on every step. Matching ends only
                    // when the text and the current alternative run out together.
                    if(j >= text.length())
                    { 
                        endText = true;
                    }
                    if(i >= pattern.length() || pattern.charAt(i) == '|')
                    {
                        endPattern = true;
                    }
                    if(endText && endPattern)
                    {
                        return true;
                    }
                    boolean advance = false;
                    // Once the text is consumed, the pattern may still advance over '*' or '?'.
                    // Any literal left over fails this alternative.
                    if(endText && !endPattern)
                    {
                        char p = pattern.charAt(i);
                        if(p == '*' || p == '?')
                        {
                            advance = true;
                        }
                    }
                    if(!endText && !endPattern)
                    {
                        char p = pattern.charAt(i);
                        char c = text.charAt(j);
                        if(p == '?')
                        {
                            advance = true;
                        }
                        else if(p == '*')
                        { 
                            // For '*', every tail of the text from the end back to j is tried
                            // against the rest of this alternative, starting with the empty tail.
                            // The rest is cut at the next '|', so the recursion never sees later
                            // alternatives.
                            i++;
                            int end = pattern.indexOf('|', i);
                            if(end == -1)
                            {
                                end = pattern.length();
                            }
                            // If no tail matches, advance stays false and control moves to the
                            // next alternative.
                            for(int m = text.length(); m >= j; m--)
                            {
                                if(match(text.substring(m), pattern.substring(i, end), caseSensitive))
                                {
                                    return true;
                                }
                            }
                        }
                        else
                        {
                            if(!caseSensitive)
                            {
                                p = Character.toLowerCase(p);
                                c = Character.toLowerCase(c);
                            }
                            if(p == c)
                            {
                                advance = true;
                            }
                        }
                    }
                    if(!advance)
                    {
                        // No match: move on to the next alternative
                        i = pattern.indexOf('|', i);
                        if(i == -1)
                        {
                            return false;
                        }
                        // The next alternative is compared as the caller asked, or
                        // case-insensitively when it starts with '~'.
                        caseSensitive = callerCaseSensitive;
                        break;
                    }
                    j++;
                    i++;
                }
            }
            else
            {
                caseSensitive = false;
            }
            i++;
        }
    }

	/**
	 * Return whether a node should be accepted or not.
     * @param name name
	 * @return boolean if true, the node is accepted for processing.
	 */
	public boolean acceptName(String name)
	{
	    boolean matches;

		// A reject match overrides everything, including the submit-immediately and accept
		// patterns.
		if (rejectPattern != null) {
            try {
                if (match(name, rejectPattern, false))
                    return false;
            } catch (Exception ex) {
                // Any exception from match() is reported as a pattern syntax error naming the
                // filter involved.
                throw new RuntimeException ("Invalid \"Reject filename pattern\" syntax");
            }
        }
        
        matches = false;
        
        // A name matching the submit-immediately pattern is accepted even when the accept pattern
        // would not match it.
        if (immediatePattern != null) {
            try {
                matches = match(name, immediatePattern, false);
            } catch (Exception ex) {
                throw new RuntimeException ("Invalid \"Submit Immediately filename pattern\" syntax");
            }
        }
        
        try {
            if (matches == false) 
                matches = match(name, acceptPattern, false);
        } catch (Exception ex) {
            throw new RuntimeException("Invalid \"Accept filename pattern\" syntax");
        }

        return matches;
    }

    public boolean submitImmediately (Node node) {
        
        if (submitImmediately == false)
            return false;
        
        String name = new FileParser(node.getPath()).getName();
        
        boolean matches = false;
        try {
            matches = match(name, immediatePattern, false);
        } catch (Exception ex) {
            throw new RuntimeException("Invalid \"Submit-Immediately\" filename pattern syntax.");
        }

        return matches;        
    }
    
    /**
     * Update/set the time stored in the database
     * @param: long
     */	
	public void setTime(long time)
	{
		DatabaseManager.putFileRecoveryTime(monitor.getName(), account, time);
	}

    /**
     * Retrieve the recovery time stored in the database
     * @return long
     */
	public long getTime(boolean recover)
	{
		
		return DatabaseManager.getFileRecoveryTime(monitor.getName(), account);
	}

    /**
     * Update the time by comparing to node modified date and time
     * @param Node: Node
     */	
	public void updateTime(Node node)
	{
		debug("NodeContext.updateTime:");
		
		// The stored time only moves forward. An older modification time leaves it unchanged.
		if (node.modified > getTime(false)) {
		
			setTime(node.modified);

			debug("NodeContext.updateTime: New node.modified = "+node.modified);
		}
	}
    /**
     * Connect dataset, if remote.
     * This is usually overridden by descendent classes.
     */
    public void connect() throws IOException {
    }

    /**
     * Disconnect dataset, if remote.
     * This is usually overridden by descendent classes.
     */
    public void disconnect() {
    }

	/**
	 * Create and return a new node.
	 * @param path path
     * @param name name
	 * @return a new node instance.
	 */
	public abstract Node newNode(String path, String name) throws IOException;

	/**
	 * Create and return a new root node.
	 * @param path path
	 * @return a new node instance.
	 */
	public abstract Node newRootNode(String path) throws IOException;

	/**
	 * Return whether a node should be accepted or not.
	 * @param node node
	 * @return boolean if true, the node is accepted for processing.
	 */
	public abstract boolean accept(Node node);

}
