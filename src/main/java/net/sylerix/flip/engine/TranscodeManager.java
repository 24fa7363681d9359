package net.sylerix.flip.engine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import net.sylerix.flip.server.Server;
import net.sylerix.flip.server.Transcoder;
import net.sylerix.flip.server.TranscoderException;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Container;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.ContentInstance;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.File;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Output;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Parcel;
import net.sylerix.mdml.Pipe;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Product;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Status;
import net.sylerix.mdml.Store;
import net.sylerix.mdml.StoreDir;
import net.sylerix.mdml.To;
import net.sylerix.util.FlipScan;
import net.sylerix.util.Printable;
import net.sylerix.util.Queue;
import net.sylerix.util.Queueable;
import net.sylerix.util.Semaphore;
import net.sylerix.util.Settings;
import net.sylerix.util.Traceable;
import net.sylerix.util.URLEncoder;

/**
 * TranscodeManager is the dispatch task for the transcode service.
 */
public class TranscodeManager extends Thread implements Queueable, Printable, Traceable {
	/**
	 * Shared with TranscodeMessage through the same logger name, so trace() changes the level for
	 * both.
	 */
	private static Logger TRANSCODE = Logger.getLogger("net.sylerix.flip.engine.Transcode");
	/** Store the reference to this class */
	private static TranscodeManager instance = null;

	/** The vector of encoding hosts */
	private Vector servers = null;

	/** The input queue of messages to be transcoded */
	private Queue input;

	/** The output queue to queue messages coming out of the transcode service */
	private Queueable output;

	/** A limit semaphore that limits how many messages can be transcoded at any
		one time */
	private Semaphore limit;

	/** A transcode message counter that is used for the names of threads */
	private int counter = 0;

	Parameter autoProcessingParam;


	/** Static method for getting the transcode manager **/
	public static TranscodeManager getTranscodeManager() {
		// Not synchronized, so two threads making the first call together could each build an
		// instance; the constructor also registers each one with the Console.
		if (instance != null) {
			return instance;
		}

		instance = new TranscodeManager();
		return instance;
	}

	/** Constructor */
	protected TranscodeManager() {
		super("transcode");

		// Limit and queue defaulted settings.
		Preferences serverNode = Preferences.systemRoot().node("/net/sylerix/flip/servers/localhost");
		// When no limit is stored, it defaults to 4 and is written back, so later starts read 4
		// from the preferences node.
		int settingLimit = serverNode.getInt("limit", -1);
		if (settingLimit == -1) {
			settingLimit = 4;
			serverNode.putInt("limit", settingLimit);
		}

		// Local settings.
		Preferences.systemRoot().node("/net/sylerix/flip/engine/transcode");
		Parameter parameter = null;
		try {
			parameter = new Parameter("Concurrent Transcodes Limit", "/net/sylerix/flip/engine/transcode", "limit", "numeric", "Limits the number of concurrent jobs that can be in the transcode state.");
		} catch (MdmlException e) {
			TRANSCODE.log(Level.SEVERE, "Error getting Transcode Limit: ", e);
		}
		int concurrentTranscodesLimitSetting = Settings.getInt(parameter, settingLimit);

		Parameter queue = null;
		try {
			queue = new Parameter("Input Queue Size", "/net/sylerix/flip/engine/transcode", "queue", "numeric", "Depth of the queue that localized jobs will be put on while awaiting for transcode.");
		} catch (MdmlException e) {
			TRANSCODE.log(Level.SEVERE, "Error getting Queue Size: ", e);
		}
		// The queue depth falls back to the server limit, not to a separate default.
		int queueSize = Settings.getInt(queue, settingLimit);

		// See if we are following or ignoring the Flip Server Limit
		// We are following as default
		Parameter followFlipLimit = null;
		try {
			followFlipLimit = new Parameter("Follow Flip-Server-Limit", "/net/sylerix/flip/engine/transcode", "followFSL", "boolean", "When enabled, the followFSL setting will cause FlipFactory to obey the Flip Server Limit that is set in System Settings.  When followFSL is true, it means that the internal transcode queue and the simutaneous job limit will be driven by the Flip Server Limit.  When set to false, it allows the user to override the Transcode queue size and limit.");
		} catch (MdmlException e) {
			TRANSCODE.log(Level.SEVERE, "Error getting Follow Flip-Server-Limit: ", e);
		}
		// Following the server limit, which is the default, only raises the transcode limit and
		// queue size to at least that limit; larger values stay as they are.
		if (Settings.getBoolean(followFlipLimit, true)) {
			// check transcode limit
			if (concurrentTranscodesLimitSetting < settingLimit) {
				TRANSCODE.log(Level.SEVERE, "WARNING TranscodeManager requested limit size is less than requested Flip Server Limit, changing limit size to " + settingLimit);
				concurrentTranscodesLimitSetting = settingLimit;
				Settings.putInt(parameter, concurrentTranscodesLimitSetting, settingLimit);
			}
			// check queue limit
			if (queueSize < settingLimit) {
				TRANSCODE.log(Level.SEVERE, "WARNING TranscodeManager requested queue size is less than requested Flip Server Limit, changing queue size to " + settingLimit);
				queueSize = settingLimit;
				Settings.putInt(queue, queueSize, settingLimit);
			}
		}

		// Create the queue and transcode limit semaphore
		input = new Queue(queueSize);
		// Each message holds one permit from the time it is dispatched until its TranscodeMessage
		// ends, so this caps how many messages transcode at once.
		limit = new Semaphore(concurrentTranscodesLimitSetting);

		Console.put(getName(), this);
	}

	/** Create a flip server for each configured host and merge their
		capabilities */
	public void init(Queueable queue, Capability capability) {
		output = queue;

		servers = new Vector();
		Preferences settingServersNode = Preferences.systemRoot().node("/net/sylerix/flip/servers");
		// Creates the localhost node so that at least that server is configured even on a fresh
		// system.
		settingServersNode.node("localhost");
		try {
			String[] serverNames = settingServersNode.childrenNames();
			for (int i = 0; i < serverNames.length; i++) {
				String name = serverNames[i];
				Preferences server = settingServersNode.node(name);
				// A host with no stored limit gets 10 here, while the constructor defaults
				// localhost to 4.
				int limit = server.getInt("limit", 10);

				try {
					Server flipServer = new Server(name, limit, null, null);
					servers.addElement(flipServer);
					TRANSCODE.info("Flip server created on: " + name + ", limit: " + Integer.toString(limit));
				} catch (TranscoderException ex) {
					TRANSCODE.log(Level.SEVERE, "Error creating flip server: " + name, ex);
				}
			}
		} catch (BackingStoreException ex) {
			TRANSCODE.log(Level.SEVERE, "Error creating flip servers", ex);
		}

		Enumeration serverEnumeration = servers.elements();
		Private netPrivate = capability.newPrivate("net.sylerix");
		while (serverEnumeration.hasMoreElements()) {
			Server s = (Server) serverEnumeration.nextElement();
			Capability server = s.capability;
			String name = s.name;
			if (name == null) {
				name = "localhost";
			}
			Private serverPrivate = netPrivate.newPrivate("net.sylerix.flip.server." + name);
			serverPrivate.addParameter("server", "Server", name);
			// The server's capability is merged whether or not a version is found below; the
			// version is only added to the server's private entry when present.
			capability.merge(server);

			Private serverNetPrivate = server.getPrivate("net.sylerix");
			if (serverNetPrivate == null) {
				continue;
			}

			Parameter version = serverNetPrivate.getParameter("version");
			if (version == null) {
				continue;
			}

			serverPrivate.addParameter(version);
		}
	}

	@Override
	public void queue(Object object) {
		if (object instanceof Message) {
			Message message = (Message) object;
			// The message is saved under "translate" before it is queued, so recover() can bring
			// it back after a restart.
			DatabaseManager.putMessage( Service.getHost(), "translate", message);
		}
		input.put(object);
	}

	/** Recreate all current messages stored in the database and queue them. */
	public void recover() {
		// See if we store the state of the recovery parameter in the registry
		// or the database for this module.
		String value = Settings.getText(Constants.getRecoverySetting(TRANSCODE), "on");
		// Any value other than "off" turns recovery on; "registry" means the preferences node
		// decides instead.
		boolean recover = (!value.equalsIgnoreCase("off"));
		if (value.equalsIgnoreCase("registry")) {
			Preferences recoveryNode = Preferences.systemRoot().node("/net/sylerix/flip/engine/transcode");
			recover = recoveryNode.getBoolean("recover", true);
		}

		Message messages[] = DatabaseManager.getStoreMessages( Service.getHost(), "translate");
		if (recover) {
			for (int i = 0; i < messages.length; i++) {
				// Messages that have already failed are skipped; with recovery off, the others are
				// marked failed so they are not picked up again.
				if (messages[i].getStatus().getFailures().length > 0) {
					continue;
				}
				DatabaseManager.putCacheMessage(messages[i]);
				input.put(messages[i]);
				TRANSCODE.info("Recovered message: " + messages[i].getUuid());
			}
		}
		else {
			TRANSCODE.info("Recovery disabled");
			for (int i = 0; i < messages.length; i++) {
				Status status = messages[i].getStatus();
				if (status.getFailures().length == 0) {
					status.addFailure("translate", DatabaseManager.getDate()).setDetail("Failed");
					DatabaseManager.putStoreMessage(messages[i]);
				}
			}
		}
	}

	/**
	 * Get an idle flip.  If the active session count has exceeded the
	 * limit then suspend until there is some activity.
	 */
	public synchronized Transcoder getTranscoder() {
		// With no servers this returns null at once; otherwise it blocks until release() calls
		// notifyAll.
		if (servers.size() == 0) {
			return null;
		}
		while (true) {
			for (int i = 0; i < servers.size(); i++) {
				Transcoder flip = ((Server) servers.elementAt(i)).request();
				if (flip != null) {
					return flip;
				}
			}
			try {
				// Interrupts are swallowed and the loop keeps waiting, so a blocked caller wakes
				// only when a transcoder is released.
				wait();
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * we need to know what file is bieng converted so we can check the
	 * assocciated Flip file can handle it or not.
	 *
	 * Get an idle flip.  If the active session count has exceeded the
	 * limit then suspend until there is some activity.
	 */
	public synchronized Transcoder getTranscoder(Container container) {
		if (servers.size() == 0) {
			return null;
		}
		while (true) {
			boolean idle = false;
			for (int i = 0; i < servers.size(); i++) {
				Server server = (Server) servers.elementAt(i);
				if (server.canEncode(container) == false) {
					continue;
				}
				idle = true;
				Transcoder flip = server.request();
				if (flip != null) {
					return flip;
				}
			}
			// If no server can encode the container, the call returns null instead of waiting
			// forever.
			if (idle == false) {
				return null;
			}
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Get a flip able to encode all of the given files at once.  If none
	 * is idle then suspend until there is some activity.
	 */
	public synchronized Transcoder getTranscoder(File[] files) {
		if (files.length == 0) {
			return null;
		}
		if (servers.size() == 0) {
			return null;
		}
		while (true) {
			boolean idle = false;
			for (int i = 0; i < servers.size(); i++) {
				Server server = (Server) servers.elementAt(i);
				if (server.canEncode(files) == false) {
					continue;
				}
				idle = true;
				// Asks for capacity for all files at once, so one server must take the whole set.
				Transcoder flip = server.request(files.length);
				if (flip != null) {
					return flip;
				}
			}
			if (idle == false) {
				return null;
			}
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
	}

	public boolean canAllocate(File[] files) {
		if (files.length == 0) {
			return false;
		}
		if (servers.size() == 0) {
			return false;
		}

		Preferences settingNode = Preferences.systemRoot().node(
				"/net/sylerix/flip/engine/transcode");
		// Encoding several files on one server is off unless "multiple" is set in the transcode
		// preferences.
		boolean multiple = settingNode.getBoolean("multiple", false);
		if (multiple == false) {
			return false;
		}
		for (int i = 0; i < servers.size(); i++) {
			Server flip = (Server) servers.elementAt(i);
			if (flip.canEncode(files)) {
				return true;
			}
		}
		return false;
	}

	/** 
	 * Release the flip back to its server and notify those waiting
	 * for a Flip to be released.
	 */
	public synchronized void release(Transcoder flip) {
		if (flip == null) {
			return;
		}
		flip.server.release(flip);
		// Wakes every thread blocked in getTranscoder so each can try the servers again.
		notifyAll();
	}

	/** Infinitely wait for messages to transcode, and hand each message
		with movie content to a transcode message thread. */
	public void run() {
		TRANSCODE.info("Transcode dispatch task started");
		try {
			autoProcessingParam = new Parameter("Automatic FlipScan processing", "/net/sylerix/flip/engine", "automatic_flipscan_processing", "boolean", "When enabled, a FlipScan label will be populated for all jobs processed by FlipFactory.");
			if (FlipScan.isLicensed()) {
				// only get the setting if we have a flipscan license
				Settings.getBoolean(autoProcessingParam, false);
			}
		}
		catch (MdmlException e) {
			TRANSCODE.log(Level.SEVERE, "Error getting the \"automatic FlipScan processing\" setting: ", e);
		}
		try {
			while (true) {
				Object object = input.get();
				if (object instanceof Service.Stop) {
					TRANSCODE.info("Transcode dispatch task stopping");
					// fill() blocks until all in-flight messages give back their permits, so Stop
					// is passed on only after the running transcodes finish.
					limit.fill();
					output.queue(object);
					return;
				}

				Message message = (Message) object;
				if (message.getException() != null) {
					output.queue(message);
					continue;
				}

				TRANSCODE.info("Message: " + message.getUuid());

				Parcel parcel = message.getParcel();
				if(parcel != null && parcel.hasType("movie")) {
					try {
						To to = message.getEnvelope().getTo();
						Account accounts[] = to.getAccounts();
						// Each account after the first gets its own copy of the message, with a
						// fresh UUID and its own permit and thread; the original keeps only the
						// first account.
						if (accounts.length > 1) {
							for (int i = 1; i < accounts.length; i++) {
								Message replicate = message.replicate();
								To to2 = replicate.getEnvelope().getTo();
								to2.removeAll();
								to2.addAccount(accounts[i]);
								replicate.setUuid(null);
								DatabaseManager.putCacheMessage(replicate);
								to.removeAccount(accounts[i]);
								createOutput(replicate);
								// take() blocks while the concurrency limit is reached, which
								// holds back dispatch of further messages.
								limit.take();
								counter++;
								String name = getName() + "." + Integer.toString(counter);
								new TranscodeMessage(name, output, limit, replicate).start();
							}
						}
						createOutput(message);
						limit.take();
						counter++;
						String name = getName() + "." + Integer.toString(counter);
						new TranscodeMessage(name, output, limit, message).start();
					} catch (Exception exception) {
						TRANSCODE.log(Level.SEVERE, "Error transcoding", exception);
						message.setException(exception);
						output.queue(message);
					}
					continue;
				}
				output.queue(message);
			}
		} catch (Throwable throwable) {
			TRANSCODE.log(Level.SEVERE, "Transcode dispatch task terminated", throwable);
		}
	}

	/** Setup the File name of transcoded file as local file path, path 
		known to the Flip engines. Output file is created suffixed with name
		of the products**/
	private void createOutput(Message message) throws IOException, RuntimeException {
		// Products are taken only from the first account's factory; run() makes sure each message
		// has one account left by this point.
		Factory factory = message.getEnvelope().getTo().getFirstAccount().getFactory();
		if (factory == null) {
			throw new RuntimeException("Factory not specified");
		}
		Product products[] = factory.getProducts();
		net.sylerix.mdml.Process processors[] = factory.getProcessors();
		Content contents[] = message.getParcel().getContents();
		for (int i = 0; i < contents.length; i++) {
			if (!contents[i].isType("movie")) {
				continue;
			}

			// Use the resubmit source if there is one, otherwise the
			// original instance.
			boolean resubmit = true;
			// A resubmit source takes precedence; when there is neither a resubmit nor an original
			// instance, the content is skipped.
			ContentInstance sourceInstance = contents[i].getResubmitSourceInstance();
			if (sourceInstance == null) {
				resubmit = false;
				sourceInstance = contents[i].getOriginalInstance();
				if (sourceInstance == null) {
					continue;
				}
			}

			contents[i].addProcessors(processors);
			ContentInstance input = contents[i].newInput().setContentInstance(sourceInstance);
			contents[i].removeContentInstance(sourceInstance);
			if(input instanceof File && resubmit) {
				((File) input).removeContainer();
			}

			// Perform FlipScan processing if automatic processing is enabled and we have a license
			boolean automaticFlipScanProcessing = false;
			if (autoProcessingParam != null) {
				if (FlipScan.isLicensed()) {
					// only get the setting if we have a flipscan license
					automaticFlipScanProcessing = Settings.getBoolean(autoProcessingParam, false);
				}
				// else don't process even if the setting is true as FlipScan is unlicensed
			}
			if(automaticFlipScanProcessing) {
				// Make sure the FlipScan label is not already present before calculation the label
				Label[] labels = contents[i].getLabels();
				boolean flipscanLabelFound = false;
				for( Label label : labels ) {
					// Automatic processing does not run if a content already carries a label with
					// this UUID.
					if( label.getUuid().equals( "{78576198-4CF2-11DC-8314-0800200C9A66}" ) ) {
						flipscanLabelFound = true;
					}
				}
				if( !flipscanLabelFound ) {
					if (input instanceof File) {
						// only perform FlipScan processing for input files
						try {
							TRANSCODE.fine("Performing automatic FlipScan processing of: " + input.getName());
							Label flipScanlabel = FlipScan.getFlipScanLabel(((File) input).getFile());
							contents[i].addLabel(flipScanlabel);
							TRANSCODE.fine("Finished with automatic FlipScan processing of: " + input.getName());
						}
						catch(Exception e ) {
							TRANSCODE.warning( "Exception occurred during automatic FlipScan processing: " + e );
						}
						catch(Error e) {
							TRANSCODE.severe( "Error occurred during automatic FlipScan processing: " + e );
						}
					}
				}
			}
			// The return value is ignored; only the call itself is kept.
			input.getInstanceFiles();

			Output output = contents[i].newOutput();

			// save the product name that was used, used for .tifo file
			// and resetting the path and original path if that file is used.
			// this must be done as the original path may or may not exist.
			String originalpath = "pipeline";

			for (int j = 0; j < products.length; j++) {
				String name;

				Container container = products[j].getContainer();

				Protocol proto[] = products[j].getProtocols();

				// Products without a container reuse the input file instead of creating a new
				// output; the matching localize directories are retyped as transcode.
				if (container == null && input instanceof File) { 
					File reusedFile = contents[i].addFile((File) input);

					reusedFile.setResubmitSource(products[j].getResubmitSource());

					reusedFile.setDescription(products[j].getDescription());

					reusedFile.setProtocols(proto);

					Store store = contents[i].getStore();
					if( store != null ) {
						StoreDir[] dirs = store.getStoreDirs( "localize" );
						for( StoreDir dir : dirs ) {
							if( dir.getPath().equals( reusedFile.getParentDirectory() ) ){
								dir.setType( "transcode" );
							}
						}
					}
				}
				else {
					if( container == null && input instanceof Pipe ) {
						File pipeFile = ((Pipe)input).getFile();
						File reusedFile = contents[i].addFile(pipeFile);
						reusedFile.setResubmitSource(products[j].getResubmitSource());
						reusedFile.setVersion("original");

						reusedFile.setDescription(products[j].getDescription());

						reusedFile.setProtocols(proto);

						Store store = contents[i].getStore();
						if( store != null ) {
							StoreDir[] dirs = store.getStoreDirs( "localize" );
							for( StoreDir dir : dirs ) {
								if( dir.getPath().equals( reusedFile.getParentDirectory() ) ){
									dir.setType( "transcode" );
								}
							}
						}
					}

					else {
						name = contents[i].getName();

						// Need to allow for using the customers desired prefix setting in the filename or not.
						// Just set it up here.
						String fileNamePrefix = products[j].getName();
						Preferences engineSettingNode = Preferences.systemRoot().node("/net/sylerix/flip/engine/transcode");
						boolean useFileNamePrefix = engineSettingNode.getBoolean("nickname_prefix", false);
						if (fileNamePrefix != null && fileNamePrefix.length() > 0) {
							if (useFileNamePrefix) {
								// With product "HD" and content "clip", the name is "HDclip" when
								// nickname_prefix is on, and "clipHD" when it is off.
								name = fileNamePrefix + name;
							}
							else {
								name = name + fileNamePrefix;
							}
						}

						// Set the original path name that will be used for naming .tifo file.
						// This will happen every loop with be the same value.
						originalpath = name;

						String extension = null;

						// If the container has an extension setting,
						// that takes precedence over the container's
						// own extension.
						Parameter extensionParameter = (Parameter) container.getFirstDecendant(Parameter.class, "extension");
						if (extensionParameter != null) {
							extension = extensionParameter.getValue();
						}
						if (extension == null) {
							extension = container.getExtension();
						}

						name = name + "." + extension;

						// get the store and use the transcoders 
						// storage path
						Store store = contents[i].getStore();
						// If the content doesn't have a store ensure
						// that it is available for obtaining the
						// transcode path
						if (store == null) {
							try {
								store = new Store();
								contents[i].setStore(store);
							} catch (MdmlException ex) {
							}
						}

						java.io.File path = StorageManager.getStorePath(
								store, name, "transcode");

						FileParser fileParser = new FileParser(
								path.getPath() + java.io.File.separator +
								name);

						// Creates an empty file at the output path so it exists before the Flip
						// engine writes to it.
						FileOutputStream stream = new FileOutputStream(fileParser);
						stream.close();

						File outputFile = output.addFile(fileParser.getAbsolutePath(), "duplicate");

						outputFile.setResubmitSource(products[j].getResubmitSource());

						outputFile.setName(name);
						outputFile.setURL(URLEncoder.createFileURL(fileParser.getAbsolutePath()));
						outputFile.setDescription(products[j].getDescription());
						outputFile.setContainer(container);
						outputFile.setProtocols(proto);

						// keep the monitor-relative-path attribute by copying it over from the source file
						if (input instanceof File) {
							String monitorRelPath = ((File)input).getAttribute("monitor-relative-path");
							if (monitorRelPath != null && !monitorRelPath.equals("")) {
								outputFile.setAttribute("monitor-relative-path", monitorRelPath);
							}
						}

						outputFile.assignUuid();
					}
				}
			}

			// Point the original files of a pipeline input at the .tifo file.
			if (input instanceof Pipe) {
				if(((Pipe)input).getStream().getProtocol().getType().equals("Pipeline")) {
					File files[]=contents[i].getFiles();
					for (int j = 0; j < files.length; j++) {
						if("original".equals(files[j].getVersion())) {
							// reset the .tifo output path name and original path name.
							Pipe pipe=(Pipe)input;
							String newpath=files[j].getParentDirectory()+"/"+originalpath+".tifo";
							files[j].setPath(newpath);
							pipe.setAttribute("originalpath", newpath);
						}
					}
				}
			} 
		}
	}

	@Override
	public void print(PrintWriter writer) {
		Logger logger = TRANSCODE;
		Level level = null;
		// Climbs up to the parent loggers until one has a level set; the level is "unknown" if
		// none of them has one.
		while (level == null) {
			level = logger.getLevel();
			if (level == null) {
				logger = logger.getParent();
			}
			if (logger == null) {
				break;
			}
		}
		writer.println("transcode trace level is: " + ((level == null) ? "unknown" : level.toString()));
		writer.println("messages transcoded: " + Integer.toString(counter));
	}

	@Override
	public void trace(Level level, PrintWriter writer) {
		Logger logger = TRANSCODE;
		// A null level clears this logger's own level, so it inherits again; the loop then reports
		// the level it now inherits.
		logger.setLevel(level);

		while (level == null) {
			level = logger.getLevel();
			if (level == null) {
				logger = logger.getParent();
			}
			if (logger == null) {
				break;
			}
		}
		writer.println("transcode trace level changed to: " + ((level == null) ? "unknown" : level.toString()));
	}
}
