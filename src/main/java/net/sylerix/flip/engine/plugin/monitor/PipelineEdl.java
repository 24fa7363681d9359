/*
 * Runs a background thread that scans each registered account's network folder for new EDL files,
 * turns each usable cut event into a Pipeline capture message, and then renames the file. The
 * plugin host is expected to call init() to store the context, clamp the scan period and start the
 * thread. It calls getMonitor() to obtain the monitor descriptor and license state, and
 * addAccount() to register, update or remove accounts in the static accounts table. Each cycle,
 * run() locks that table, asks each account's node tree for added files, parses them with
 * readEdlFile() and submits messages through the plugin context; destroy() ends the loop.
 */
package net.sylerix.flip.engine.plugin.monitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.License;
import net.sylerix.flip.engine.Service;
import net.sylerix.flip.engine.plugin.Monitor;
import net.sylerix.flip.engine.plugin.PluginContext;
import net.sylerix.flip.engine.plugin.PluginException;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Action;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Connection;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Envelope;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.Letter;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Pipe;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Setup;
import net.sylerix.mdml.Status;
import net.sylerix.mdml.Store;
import net.sylerix.mdml.Stream;
import net.sylerix.util.Dictionary;
import net.sylerix.util.EdlEvent;
import net.sylerix.util.EdlParser;

public class PipelineEdl extends Thread implements Monitor
{
  /**
   * License feature name checked out by CheckLicense() and recorded in the private parameters when
   * the checkout succeeds.
   */
  public static final String LICENSE = "PIPELINE_EDL";
	/**
	 * Descriptor built by getMonitor(); addAccount() rejects any non-null monitor that does not
	 * equal it, so getMonitor() must run before accounts are added.
	 */
	private net.sylerix.mdml.Monitor monitor = null;
	private PluginContext context = null;
	/**
	 * Seconds between scans, read from preferences in init() and clamped to the range 5 to 86400.
	 */
	private int	period;																						// Monitor scan cycle
	/**
	 * Set by destroy(); run() checks it after each sleep and again after each scan pass.
	 */
	private boolean shutdown = false;																	// Monitor invalid state flag
	/**
	 * Starts true and is only updated by getMonitor(); while false, run() marks every account as
	 * failed and skips scanning.
	 */
	private boolean licensed = true;																	// Monitor licensed flag
	/**
	 * Static, so all instances share one table mapping each Account to its PipelineEdlContext;
	 * every read and write here synchronizes on this object.
	 */
	private static Dictionary accounts = new Dictionary();										// Monitored accounts
	/**
	 * System-level preference node holding the persisted cycle value.
	 */
	private Preferences preferences =	Preferences.systemRoot().node("net/sylerix/flip/engine/plugin/monitor/pipelineEdl");	// Monitor preferences permanent persistence.

	public PipelineEdl() {
		// Names the scan thread.
		super("PipelineEdl");
	}
	
	private void log(String message) {
		context.log(message);
	}
	
	private void log(String message, Throwable throwable) {
		context.log(message, throwable);
	}
	
	private void debug(String message) { 
		context.debug(message);
	}

	/**
	 * Checks out the PIPELINE_EDL feature from a fresh License object on each call.
	 */
	private boolean CheckLicense()
	{
	  License mylic = new License();
	  return mylic.checkout(PipelineEdl.LICENSE);
	}
		
	/**
	 * Builds a fresh descriptor on every call, replacing the stored one: a net destination
	 * protocol whose pull connection takes a domain and a monitored folder, setup parameters for
	 * the Pipeline device, recursion, accept/reject patterns and rename extension, and private
	 * version and license entries. Also refreshes the licensed flag. Returns null if any MDML call
	 * throws. Reads context.getVersion(), so init() must have stored the context first.
	 */
	public net.sylerix.mdml.Monitor getMonitor()
	{
	  try
	  {
  	  monitor = new net.sylerix.mdml.Monitor();
    	monitor.setUuid("{14EEC080-C81B-11DB-8314-0800200C9A66}");
  		monitor.setName("Pipeline EDL");
	    monitor.setType("account");
	    monitor.setDescription("Monitors network EDL folder for submission to Pipeline.");
	    monitor.setSupportsMediaRecovery(false);
  		getManual(monitor);
  		
      // Destination Protocol.
  		Protocol netProtocol = null;
      netProtocol = monitor.newProtocol();
      netProtocol.setType("net");
      netProtocol.setRole("DESTINATION");
      netProtocol.setName("Pipeline EDL Windows Networking");
      netProtocol.setSeperator("/");
      Connection connection = netProtocol.newConnection();
      connection.setType("pull");
      connection.setName("Network Folder");
      // Domain or workgroup name for the monitored share; empty by default.
      connection.addParameter("domain", "domain", "Domain/Workgroup Name", "");
      Parameter pathParm = connection.addParameter("path", "file", "Monitored Folder", "");
      pathParm.setAttribute("file-select", "path");
      
      // Parameters.
      Setup setup = monitor.getSetup();
      Protocol protocol = null;
      Parameter param = null;
      // Pipeline path parameter, carrying a Pipeline protocol.
      protocol = new Protocol();
      protocol.setType("Pipeline");
      protocol.setRole("DESTINATION");
      protocol.setName("Pipeline");
      protocol.setSeperator("/");
      Connection pipelineConnection = protocol.newConnection();
      pipelineConnection.setType("pull");
      pipelineConnection.setName("Pipeline");
     	// run() reads pipeline_path as 'name/device'; the attached Pipeline protocol goes with
     	// this parameter in the setup.
     	param = setup.addParameter("pipeline_path", "file", "Pipeline Device", "");
     	param.appendChild(protocol);
     	
     	setup.addParameter("recurse", "boolean", "Look in subfolders","false");
    	setup.addParameter("accept", "text", "Accept filename patterns", "*");
    	// The default reject pattern *.done matches the name a processed file gets with the
    	// default rename extension, done.
    	setup.addParameter("reject", "text", "Reject filename patterns", "*.done");
    	setup.addParameter("rename", "text", "Change EDL extension to", "done");
    	    	   
    	// Private Parameters.
      Private privateParms = monitor.newPrivate("net.sylerix");
      privateParms.addParameter("version", "Version", context.getVersion());
      // License check
      this.licensed = CheckLicense();
      if ( this.licensed )
      {
        privateParms.addParameter("license", "License", "PIPELINE_EDL");
      }
      return monitor;
	  } catch (MdmlException e) {
	    // Any MDML failure yields no descriptor rather than a partial one.
	    return null;
  	}
	}

	/**
	 * The thread must not already be running, since Thread.start() throws on a second call.
	 */
	public void init(PluginContext context) throws PluginException	{
		if (context == null) {
			throw new PluginException("Null context");
		}
		
		// Store the context
		this.context = context;

		// Configure the monitor
		period = preferences.getInt("cycle", 60); // 60-second preference
		// Example: a stored cycle of 2 becomes 5 and 100000 becomes 86400; the clamped value is
		// written back so the preference stays in range.
		if (period < 5) {
			period = 5; // 5-second minimum
		} else if (period > (24 * 60 * 60)) {
			period = (24 * 60 * 60); // 24-hour maximum
		}
		preferences.putInt("cycle", period);

		// Start the monitor thread
		start();
	}

	/**
	 * Reconciles the accounts table with the given monitor. A null monitor removes an existing
	 * account, and an unknown account with a monitor is added with a fresh context. An existing
	 * account is re-inserted, keeping its context only when compareTo() reports the monitors
	 * match. A null monitor for an unknown account changes nothing.
	 */
	public void addAccount(Account account, net.sylerix.mdml.Monitor monitor) throws PluginException {
		if (account == null) {
			throw new PluginException("Account not specified");
		} else if ((monitor != null) && !(this.monitor.equals(monitor))) {
			throw new PluginException("Incorrect monitor");
		} else {	
			PipelineEdlContext	accountContext;	// Monitored account's context.
			net.sylerix.mdml.Monitor accountMonitor; 				// Monitored account's monitor.
      
			synchronized (accounts) {
				// Get any existing context & monitor
				accountContext = (PipelineEdlContext) accounts.get(account);
				if (accountContext == null) {
					accountMonitor = null;
				} else {
					accountMonitor = accountContext.getMonitor();
				}
				
  			// Stop/remove account if monitor not specified
  			if ((accountMonitor != null) && (monitor == null)) {
  				accounts.remove(account);			// Remove the account from the list
  				debug("Removed account: " + account.toString() + " from monitor: " + this.monitor.toString());
  				return;
  			}

  			// Add account if none already exists.
  			if ((accountMonitor == null) && (monitor != null)) {
  				accountContext = new PipelineEdlContext(this, this.context, account, monitor);
  				accounts.put(account, accountContext);      	// Add the account to the list
  				debug("Added account: " + account.toString() + " to monitor: " + this.monitor.toString());
  				return;
  			}
  			
  			// Modify existing account
  			if ((accountMonitor != null) && (monitor != null)) {
  				// Removing first means the put below starts a new entry even when the context
  				// object is kept.
  				accounts.remove(account);							// Remove account from list to cause a complete reset.
  				if (!accountMonitor.compareTo(monitor)) {
  					accountContext = new PipelineEdlContext(this, this.context, account, monitor);
  				}
  				accounts.put(account,accountContext);
  				debug("Updated account: " + account.toString() + " on monitor: " + this.monitor.toString());
  				return;
  			}
			}
		}
		return;
	}

	/**
	 * Copies the keys under the lock, so the caller gets a snapshot that later changes to the
	 * table do not alter.
	 */
	public Account[] getAccounts() throws PluginException {
		Vector<Account> list = new Vector<Account>();
		synchronized (accounts) {
			Enumeration e = accounts.keys();
			while (e.hasMoreElements()) {
				list.addElement((Account)e.nextElement());		// Collect accounts included in list.
			}
		}
		Account[] result = new Account[list.size()];
		list.copyInto(result);
		return result;
	}

	/**
	 * Returns null for an unknown account; only the lookup itself is under the lock.
	 */
	public net.sylerix.mdml.Monitor getMonitor(Account account) throws PluginException {
		PipelineEdlContext	accountContext = null;
		synchronized (accounts) {
			accountContext = (PipelineEdlContext) accounts.get(account);
		}
		if (accountContext == null) {
			return null;
		} else {
			return accountContext.getMonitor();
		}
	}

	@Override
	public void destroy() {
		shutdown = true;
		interrupt();
		try {
			join(60000); // 60-second timeout
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Attaches the HTML manual resource path to the given descriptor.
	 */
	public void getManual(net.sylerix.mdml.Monitor mon)
	{
	 	mon.addManual("text/html").setPath("net/sylerix/flip/engine/plugin/monitor/PipelineEdl.html");
	 	return;
	}
	 	
	@Override
	public void run() {
		log("Pipeline EDL network folder monitor started.");

		while (true)
		{
			// Wait for the expiration of the period or an interrupt
				try
				{
					// With period clamped to at most 86400, period * 1000 stays within int range.
					sleep(period * 1000);
				} catch (InterruptedException e) { }
				
				// Check for shutdown
				if (shutdown) {
					log("Pipeline EDL network folder monitor stopping...");					
					break;
				}
				
				// for all accounts, read files in this account's monitored folder
				// and process any new files that aren't already in the MDML for submission.
				synchronized (accounts) {
					// Status is cleared, not appended to, so each cycle leaves a single 'Missing
					// license' failure per account.
					if (!this.licensed) {
						Enumeration e = accounts.keys();						// Get the accounts
						while (e.hasMoreElements())
						{
							Account account = null;
							account = (Account)e.nextElement();
							net.sylerix.mdml.Monitor monitor = ((PipelineEdlContext)accounts.get(account)).getMonitor();
							// Set status to missing license.
							Status status = monitor.getStatus();
							status.removeAll();
							status.addFailure("monitor", context.getDate()).setDetail("Missing license");
						}
					}
					if (!this.licensed)
					{
						// Skips the scan until a later getMonitor() call finds the license.
						continue;
					}
				}
				
				synchronized (accounts) 
				{
					Enumeration e = accounts.keys();						// Get the accounts
					while (e.hasMoreElements())										// Check each account
					{
						PipelineEdlContext accountContext = null;
						try
						{
							Account account = null;
							account = (Account)e.nextElement();	// Get the account
							accountContext = (PipelineEdlContext)accounts.get(account);
							
							// get PipelineEdlNode tree
							PipelineEdlNode rootNode = (PipelineEdlNode) accountContext.getRootNode();
							if (rootNode == null)
							{
								continue;																		// No root node yet.
							}
								
							Vector removed = new Vector();
							Vector added = new Vector();
							
							// Check for changes & returned updated monitored files tree.
							rootNode = (PipelineEdlNode)rootNode.getChanges(removed, added);
	
							accountContext.setRootNode(rootNode);// Update root node
							
							net.sylerix.mdml.Monitor monitor = accountContext.getMonitor();
							Host host = monitor.getHost();
							Store store = null;
							if (host != null)
							{
								// Store stays null when the monitor has no host; it is passed to
								// each content as is.
								store = host.getFirstStore();
							}
							Setup setup = monitor.getSetup();
							
							// Log each added node. 
							for (int i = 0; i < added.size(); i++) {
								PipelineEdlNode node = (PipelineEdlNode) added.elementAt(i);
								debug("run: PipelineEdlNode submitted. " + node.getPath());
							}
							
							// Scan for new EDL files to read. 
							for (int i = 0; i < added.size(); i++) {
								PipelineEdlNode node = (PipelineEdlNode) added.elementAt(i);
								// Read the EDL file.  Generates an array of labels, one per entry in the EDL file.
								Label[] labels = readEdlFile(node);
								if (labels == null) {
									// Not opened: the file is read again on a later scan.
									node.setSubmitWhenReady();
									continue;
								}
								
								// Build and submit a message for each label.
 								for (int j = 0; j < labels.length; j++) {
									Message message;
									// Subject falls back to 'no subject' when the label has no
									// clipname, and clipName to 'noClipName'.
									String subject = "no subject";											
									String clipName = "noClipName";
									Parameter parameter = labels[j].getParameter("clipname");
									if (parameter != null) {
										clipName = parameter.getValue();
										if (clipName != null) subject = clipName;
									}
									
									// Get the parameters
									String pipelinePath = null;
									String pipelineName = null;
									// A pipeline named in the EDL metadata wins over the name
									// taken from the setup path.
									parameter = labels[j].getParameter("pipeline");
									if (parameter != null)
									{
										pipelineName = parameter.getValue();
									}
									parameter = setup.getParameter("pipeline_path");
									if (parameter == null) {
										log("No Pipeline Path specified for User '" + account.getUserName() + "', Factory '" + account.getFactory() + "'.");
										continue;
									}
									pipelinePath = parameter.getValue();
									if (pipelinePath == null) {
										log("Invalid Pipeline Path for User '" + account.getUserName() + "', Factory '" + account.getFactory() + "'.");
										continue;
									}
									String pipelineDevice = null;
									// Splits pipeline_path at the first slash: 'studio/dev1' gives
									// device 'dev1' and, when the label names no pipeline, name
									// 'studio'. A path with no slash or a leading slash sets
									// neither, and 'studio/' sets only the name.
									int pipelinePathSeparator = pipelinePath.indexOf("/");
									if (pipelinePathSeparator > 0)
									{
										if (pipelinePath.length() > pipelinePathSeparator + 1)
										{
											pipelineDevice = pipelinePath.substring(pipelinePathSeparator + 1);
										}
										if (pipelineName == null) {
											pipelineName = pipelinePath.substring(0, pipelinePathSeparator);
										}
									}
									//
									// Create the message
									//
									message = null;
									try {
										message = new Message();
									} catch (MdmlException e1) {
										log("Unable to create Message for User '" + account.getUserName() + "', Factory '" + account.getFactory() + "'. " + e1.toString());
										continue;
									}
									
									// Add addresses
									Envelope envelope = message.getEnvelope();
									
									// Add From
									envelope.getFrom().setMonitor(monitor);
									envelope.getFrom().addAccount(account);
			
									// Add To
									envelope.getTo().addAccount(account);
										
									// Add subject line.
							    envelope.setSubject(subject);

									// Add monitor action with a session for the EDL file
									Action action = message.getStatus().addAction("monitor", context.getDate());
									action.setName("Folder");
									action.addSession(node.getPath(), context.getDate()).setCompleted(context.getDate());
			
									// Add content
									Content content = message.getParcel().addContent();
									content.setName(subject);
									content.setType("movie");
									content.setStore(store);
									content.addLabel(labels[j]);															
									
									// A localize preference of 'tifo', in any case, sends the clip
									// as an original file tied to the Pipeline destination
									// protocol; otherwise it goes through a pipe with the Pipeline
									// decode stream.
									String property = Preferences.systemRoot().node("net/sylerix/flip/engine/localize").get("pipeline", "");
									if (property.equalsIgnoreCase("tifo"))
									{
										content.addFile(pipelineName + "/" + pipelineDevice, "original").setProtocol(GetPipelineProtocol());
									}
									else
									{
										// Add content pipe
										Pipe pipe = content.addPipe(pipelineName + "/" + pipelineDevice);
										pipe.setName(clipName);
										Stream stream = GetPipelineStream();
										// Without a Pipeline decode stream the label is dropped
										// and no message is submitted for it.
										if (stream == null) {
											log("Unable to get Stream for User '" + account.getUserName() + "', Factory '" + account.getFactory() + "', Pipeline '" + pipelineName + "'.");
											continue;
										}
										pipe.setStream(stream);												
									}
									
									// Set the priority
									message.setPriority(monitor.getPriority());
	
									// Set the letter
									Letter letter = message.getLetter();
									String tapeName = null;
									String markIn = null;
									String markOut = null;
									parameter = labels[j].getParameter("tapename");
									if (parameter != null)
									{
										tapeName = parameter.getValue();
									}
									parameter = labels[j].getParameter("markin");
									if (parameter != null)
									{
										markIn = parameter.getValue();
									}
									parameter = labels[j].getParameter("markout");
									if (parameter != null)
									{
										markOut = parameter.getValue();
									}
									// StringBuffer appends a missing tape name or mark as the text
									// 'null'.
									StringBuffer text = new StringBuffer();
									text.append("Tape Name: "); text.append(tapeName); text.append("\n");
									text.append("Clip Name: "); text.append(clipName); text.append("\n");
									text.append("Mark In: "); text.append(markIn); text.append("\n");
									text.append("Mark Out: "); text.append(markOut); text.append("\n");
									text.append("--\n");
									letter.setText(text.toString());
									letter.setTextPlain(text.toString());
	
									//
									// Submit the message
									//
									context.submitMessage(message);
								}

								// Now change the EDL file suffix so it won't be processed again.
								if (added.size() != 0)
								{
									Parameter parameter = setup.getParameter("rename");
									if (parameter == null)
									{
										// No suffix specified. Skip rename.
										log("No extension parameter... skip renaming of EDL file.");
									}
									else
									{
										String fileExt = parameter.getValue();
										if (fileExt == null)
										{
											// No suffix specified.  Skip rename.
											log("No extension specified... skip renaming of EDL file.");
										}
										else
										{
											String oldPath = node.getPath();
											java.io.File oldFile = new java.io.File(oldPath);
											// Files without an extension get the new extension appended
											int extensionIndex = oldPath.lastIndexOf(".");
											// Replaces the text after the last dot:
											// '/edl/reel1.edl' with 'done' becomes
											// '/edl/reel1.done', and '/edl/reel1' also becomes
											// '/edl/reel1.done'.
											String leadPart = extensionIndex >= 0 ? oldPath.substring(0, extensionIndex) : oldPath;
											String newPath = leadPart.concat("." + fileExt);
											java.io.File newFile = new java.io.File(newPath);
											// Deletes any file already at the target so
											// renameTo(), which may refuse to overwrite, can
											// succeed.
											newFile.delete();
											boolean success = oldFile.renameTo(newFile);
											if (!success)
											{
												// A failed rename is only logged; the file keeps its
												// name, and whether later scans pick it up depends
												// on the accept and reject patterns.
												log("Could not rename EDL file from '" + oldFile.getName() + "' to '" + newFile.getName() + "'.  Check permissions.");												        
											}
										}
									}
								}
							}														
	
						} catch (IOException exception) {
							// An IOException from one account invalidates that account's context;
							// the loop carries on with the remaining accounts.
							accountContext.invalidate(exception);
							log("Monitor scan failed: " + exception.toString());
						}
					}
				}							
				
				if (shutdown) {
					log("PipelineEdl network folder monitor stopping");					
				  break;
				}
		}

		return;
	}
	
	/**
	 * Read an EDL File.
	 * 
	 * Read an EDL file and return an array of labels, one for each entry in the EDL file.
	 * 
	 * @param 	node	Node for the EDL file we wish to read.
	 * 
	 * @return			Array of Labels, or null if the file cannot be opened
	 */
	private Label[] readEdlFile(PipelineEdlNode node) {
		// Returns null only when the parser cannot open the file. A read error partway through
		// ends parsing and returns the labels gathered so far, and an empty or cut-free file gives
		// an empty array.
		String path = node.getPath();
		String name = node.getFile().getName();
		
		debug("readEdlFile: Reading EDL file '" + name + "'.");

		EdlParser                       edlParser;
		edlParser = null;
		try {
		    edlParser = new EdlParser(path);
		} catch (FileNotFoundException exception) {
			log("readEdlFile: File '" + name + "' not found." + exception.toString());
			return null;
		} catch (IOException exception) {
			log("readEdlFile: Error reading file '" + name + "'." + exception.toString());
			return null;
		}

		Vector<Label> collectedLabels = new Vector<Label>();
									
		while (true) {
		    // get the next event
  		  EdlEvent nextEvent = null;
  		  try {
  		      nextEvent = edlParser.getEvent();
  		  } catch (IOException exception) {
					log("readEdlFile: Error getting event '" + name + "'." + exception.toString());
  		      break;
  		  }
  		  // A null event marks the end of the file.
  		  if (nextEvent == null) break;
  		  
  		  // report a cut event only
  		  if (!nextEvent.validEvent || !nextEvent.isCut()) continue;
  		  
	      // this one's a cut event: does the next line belong to the same event? (i.e. is this a multi-line event?)
	      EdlEvent followupEvent = edlParser.peekNextEvent();
	      String startTime = nextEvent.sourceIn;
	      String endTime = nextEvent.sourceOut;
	      // A valid following line with the same event number makes this a multi-line event, such
	      // as event 12 spread over two lines; its second line is consumed and the whole event is
	      // dropped.
	      if (followupEvent != null && followupEvent.validEvent && (nextEvent.eventNum == followupEvent.eventNum)) {
	          // multi-line event: consume the follow-up line and skip the event
	          try {
      		    edlParser.getEvent();
	          } catch (IOException exception) {
					    log("readEdlFile: Error getting multi-line event #" + followupEvent.eventNum + " from '" + name + "'." + exception.toString());
	          }
	          continue;
	      }
        Label label = null;
        try {
          label = new Label();
        } catch (MdmlException exception) {
				    log("readEdlFile: Error creating MDML Label for event #" + followupEvent.eventNum + " from '" + name + "'." + exception.toString());
          continue;
        }

        // A fixed UUID and name mark the label as Pipeline metadata.
        label.setUuid("{C9E5D677-FE31-419f-A831-F673E4346318}");
        label.setName("Pipeline Metadata");
  		  label.addParameter("markin", "time", "Mark In", startTime);
        label.addParameter("markout", "time", "Mark Out", endTime);
        String audio = "false", video = "false";
        // Audio and video flags come from the channel field: 'AV' sets both, 'A' only audio, 'V'
        // only video.
        if (nextEvent.avChannels.indexOf("A") >= 0) audio = "true";
        if (nextEvent.avChannels.indexOf("V") >= 0) video = "true";
        label.addParameter("audio", "boolean", "Capture Audio", audio);
        label.addParameter("video", "boolean", "Capture Video", video);

        // if it's a clip name, next may be long clip name, and then some decorations..
		    if (followupEvent != null && followupEvent.isClipNote) {
          label.addParameter("clipname", "text", "Clip Name", followupEvent.clipName);
          try {
            nextEvent = edlParser.getEvent(); 
          } catch (IOException exception) {
					    log("readEdlFile: Error getting long clip name on line#" + followupEvent.lineNum + " from '" + name + "'." + exception.toString());
          }
          // we still need to peek ahead to see if there's Begin and End Metadata to process
          followupEvent = edlParser.peekNextEvent();
          // if it's "BEGIN", we've got pipeline decorations following it.
          if (followupEvent != null && followupEvent.isMetadata && followupEvent.metaLabel.equals("BEGIN")) {
            boolean metadataDone = false;
            // read and discard the "BEGIN" line. 
            try {
              nextEvent = edlParser.getEvent(); 
            } catch (IOException exception) {
					    log("readEdlFile: Error getting begin metadata on line#" + followupEvent.lineNum + " from '" + name + "'." + exception.toString());
            }
            // and read data lines until we get to "END"
            while (!metadataDone) {
              try {
                nextEvent = edlParser.getEvent(); 
              } catch (IOException exception) {
					      log("readEdlFile: Error getting metadata on line#" + followupEvent.lineNum + " from '" + name + "'." + exception.toString());
              }
              if (nextEvent == null) break;
              if (nextEvent.isMetadata) {
                if (nextEvent.metaLabel.equals("PIPELINE")) {
                  label.addParameter("pipeline", "text", "Pipeline", nextEvent.metaValue);
                } else if (nextEvent.metaLabel.equals("PREROLL")) {
                  label.addParameter("preroll", "numeric", "Preroll", nextEvent.metaValue);
                } else if (nextEvent.metaLabel.equals("OFFSET")) {
                  label.addParameter("offset", "numeric", "Offset", nextEvent.metaValue);
                } else if (nextEvent.metaLabel.equals("ABORT")) {
                  label.addParameter("abort", "numeric", "Abort on dropped frames", nextEvent.metaValue);
                } else if (nextEvent.metaLabel.equals("ANAMORPHIC")) {
                  label.addParameter("anamorphic", "numeric", "Set anamorphic flag", nextEvent.metaValue);
                } else if (nextEvent.metaLabel.equals("TAPENAME")) {
                  label.addParameter("tapename", "text", "Tape Name", nextEvent.metaValue);
                } else if (nextEvent.metaLabel.equals("DESCRIPTION")) {
                  label.addParameter("description", "text", "Description", nextEvent.metaValue);
                } else if (nextEvent.metaLabel.equals("SCENE")) {
                  label.addParameter("scene", "text", "Scene", nextEvent.metaValue);
                } else if (nextEvent.metaLabel.equals("TAKE")) {
                  label.addParameter("take", "text", "Take", nextEvent.metaValue);
                } else if (nextEvent.metaLabel.equals("NOTES")) {
                  label.addParameter("notes", "text", "Notes", nextEvent.metaValue);
                } else if (nextEvent.metaLabel.equals("END")) {
                  metadataDone = true;
                }
              }
            }
          }  
        }
		    // done processing for one event.
        collectedLabels.add(label);
	  }
	  // Reached both at end of file and after a read error, so the parser is closed in either
	  // case.
	  edlParser.closeEdlFile();
 	  Label[] labelArray = new Label[collectedLabels.size()];
	  collectedLabels.copyInto(labelArray);
    return labelArray;		
  }
  /**
   * Finds the destination protocol whose toString() is 'Pipeline' in the service capability;
   * returns null when there is no capability or no match.
   */
  private Protocol GetPipelineProtocol()
  {
  	// Get capability
  	Capability capability = Service.getCapability();
  	if (capability == null)
  	{
  		return null;
  	}
  	
  	// Get destination protocols
  	Protocol protocols[] = capability.getDestination().getProtocols();
  	for (int i = 0; i < protocols.length; i++)
  	{
  		if (protocols[i].toString().equals("Pipeline"))
  		{
  			return protocols[i];
  		}
  	}
  	
  	return null;
   }
  /**
   * Same lookup as GetPipelineProtocol(), but over the capability's decode streams.
   */
  private Stream GetPipelineStream()
  {
  	// Get capability
  	Capability capability = Service.getCapability();
  	if (capability == null)
  	{
  		return null;
  	}
  	
  	// Get decode streams
  	Stream streams[] = capability.getDecode().getStreams();
  	for (int i = 0; i < streams.length; i++)
  	{
  		if (streams[i].toString().equals("Pipeline"))
  		{
  			return streams[i];
  		}
  	}
  	
  	return null;
  }
}
