package net.sylerix.flip.engine;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.plugin.Notify;
import net.sylerix.flip.engine.plugin.Plugin;
import net.sylerix.flip.engine.plugin.PluginException;
import net.sylerix.mdml.Action;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Failure;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Signal;
import net.sylerix.mdml.Status;
import net.sylerix.util.Dictionary;
import net.sylerix.util.Printable;
import net.sylerix.util.Queue;
import net.sylerix.util.Queueable;
import net.sylerix.util.Semaphore;
import net.sylerix.util.Settings;
import net.sylerix.util.Traceable;

public class NotifyManager extends PluginManager implements Queueable, Runnable, Printable, Traceable {
	private static Logger NOTIFY = Logger.getLogger("net.sylerix.flip.engine.Notify");
	private static NotifyManager instance = null;
	private Thread thread = null;
	private Signal signal = null;
	private Dictionary registry = new Dictionary();
	private Queue input = null;
	private Semaphore limit = null;
	private int counter = 0;
	private static final String prefPath = "/net/sylerix/flip/engine/notify";
	private static Preferences preferences = Preferences.systemRoot().node(prefPath);

	/**
	 * Gets instance of NotifyManager (Singleton design pattern).
	 * @return instance of NotifyManager.
	 */
	public static NotifyManager getNotifyManager() {
		// Lazy creation is not synchronized. Concurrent first calls could build two managers, each
		// registering itself with the console.
		if (instance != null) return instance;
		instance = new NotifyManager();
		return instance;
	}

	/**
	 * Base constructor is called from getNotifyManager.
	 * Reads the input queue size and the concurrent notifications limit settings,
	 * both defaulting to 5, and registers the service with the console.
	 */

	protected NotifyManager() {
		Parameter queue = null;
		try { queue = new Parameter("Input Queue Size", prefPath, "queue", "numeric", "Depth of the queue that completed jobs will be put on while awaiting notification."); } catch (MdmlException e) { NOTIFY.log(Level.SEVERE, "Error getting Queue Size: ", e); }
		// Both settings default to 5 when the parameter is missing or could not be built.
		int size = Settings.getInt(queue, 5);
		input = new Queue(size);
		Parameter deliver = null;
		try { deliver = new Parameter("Concurrent Notifications Limit", prefPath, "limit", "numeric", "Limits the number of concurrent notifications that can occur."); } catch (MdmlException e) { NOTIFY.log(Level.SEVERE, "Error getting Delivery Limit: ", e); }
		int max = Settings.getInt(deliver, 5);
		limit = new Semaphore(max);
		Console.put("notify", this);
	}

	/**
	 * Queues a message for notification.
	 * Since this message is queued, the caller should not depend on the fact that the message will be delivered or has been delivered upon return from this call.
	 * @param object The MDML Message object to queue.
	 */

	public void queue(Object object) {
		if (object instanceof Message) {
			Message message = (Message) object;
			// The message is stored before it is queued, so recover() can find it after a restart.
			DatabaseManager.putMessage(Service.getHost(), "notify", message);
		}
		input.put(object);
	}

	/**
	 * Responds to request to recover reception of notification messages.
	 * To recover, simply queue notification messages from prior instance of Flip Factory.
	 */

	public void recover() {
		String setting;
		boolean enabledTemp = false;
		setting = Settings.getText(Constants.getRecoverySetting(NOTIFY), "on");
		enabledTemp = !setting.equalsIgnoreCase("off");
		// "off" disables recovery, "registry" defers to the stored boolean, and any other value
		// enables it.
		if (setting.equalsIgnoreCase("registry")) {
			Preferences node = Preferences.systemRoot().node(prefPath);
			enabledTemp = node.getBoolean("recover",true);
		}
		Message[] messages = DatabaseManager.getStoreMessages(Service.getHost(), "notify");
		if (!enabledTemp) {
			NOTIFY.info("Recovery disabled");
			for (int i = 0; i < messages.length; i++) {
				Status status = messages[i].getStatus();
				Failure[] failures = status.getFailures();
				// Only messages with no failures yet get a failure record, so repeated disabled
				// starts do not pile up failures.
				if (failures.length == 0) {

					Failure failure = status.addFailure("notify", DatabaseManager.getDate());
					failure.setDetail("Failed");
					DatabaseManager.putStoreMessage(messages[i]);
				}
			}
			return;
		}
		for (int i = 0; i < messages.length; i++) {
			// Messages that already failed are not recovered:
			if (messages[i].getStatus().getFailures().length > 0) continue;
			DatabaseManager.putCacheMessage(messages[i]);
			input.put(messages[i]);
			NOTIFY.info("Recovered message: "+messages[i].getUuid());
		}
	}

	/**
	 * Called after instance is constructed and during initialization of service by ServiceManager.
	 * The signal is required to extract the notify rules for the service.
	 * The capability object is the system-wide capability settings.
	 */

	public void init(Capability capability) {
		signal = capability.getSignal();
		Enumeration plugins = this.plugins.elements();
		while (plugins.hasMoreElements()) {
			Plugin plugin = (Plugin) plugins.nextElement();
			try {
				if (plugin instanceof Notify) {
					plugin.init(this);
					Notify notify = (Notify) plugin;
					net.sylerix.mdml.Notify[] notifys = notify.getNotifys();
					if (notifys == null)
						continue;
					for (int i = 0; i < notifys.length; i++) {
						if (notifys[i] == null)
							continue;
						signal.addNotify(notifys[i]);
						// Each rule maps to the plugin that supplied it. A later plugin giving an
						// equal rule replaces the earlier mapping.
						registry.put(notifys[i], notify);
						NOTIFY.info("Registered notify plugin: "+notifys[i].getName());
					}
				}
			} catch (PluginException e) {
				NOTIFY.log(Level.SEVERE,"Error initializing plugin: " + plugin.getClass().getName(), e);
			}
		}
	}

	/**
	 * Starts the worker thread.
	 */

	public void start() {
		thread = new Thread(this, "notify");
		thread.start();
	}

	/**
	 * Waits for termination of the worker thread.
	 */

	public void join() throws InterruptedException {
		thread.join();
	}

	/**
	 * Obtains registered notify plugin for rule given.
	 * @param notify to match plugin with.
	 * @return Upstream plugin that supports that notify rule.
	 */

	public Notify getNotify(net.sylerix.mdml.Notify notify) {
		return (Notify) registry.get(notify);
	}

	/**
	 * Obtains registered notify plugin for plugin class name given.
	 * @param type of plugin to obtain.
	 * @return Registered plugin with that name.
	 */

	public Notify getNotify(String type) {
		try {
			Class clazz = Class.forName(type);
			Enumeration notifys = registry.elements();
			Notify notify = null;
			while (notifys.hasMoreElements()) {
				notify = (Notify) notifys.nextElement();
				// Returns the first registered plugin whose class is the named type or a subtype.
				// An unknown class name gives null.
				if (clazz.isAssignableFrom(notify.getClass()))
					return notify;
			}
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	/**
	 * Implements notification task.
	 */

	public void run() {
		NOTIFY.info("Notify dispatch task started");

		try {
			Message message = null;
			while (true) {
				Object object = input.get();
				if (object instanceof Service.Stop) {
					NOTIFY.info("Notify dispatch task stopping");
					// Filling the semaphore waits for every running notification to give its
					// permit back before the task ends.
					limit.fill();
					break;
				} else
					message = (Message) object;
				try {
				NOTIFY.info("Message: "+message.getUuid());
				message.getEnvelope().setReceivedDate(DatabaseManager.getDate()); // set the time received
				Parameter debug = null;
				try { debug = new Parameter("Debug XML", prefPath, "debug", "text", "When set to a filename with a fully qualified path, a copy of the MDML Notify Message will be saved to the specified location in XML format. For example: C:\\Program Files\\Sylerix\\FlipFactory\\Debug\\notify.xml"); } catch (MdmlException me) { NOTIFY.log(Level.SEVERE, "Error getting debug setting: ", me); }
				String name = Settings.getText(debug, "");
				try {
					if ((name != null) && !name.equalsIgnoreCase("")) message.save(name);
				} catch (MdmlException me) { NOTIFY.log(Level.SEVERE,"Error saving message: " + name); }
				// Messages needing no notification are marked complete here and removed from the
				// cache and remote stores, without using a permit.
				if (needsNotification(message) == false) {
					Status status = message.getStatus();
					Action delivered = status.addAction("complete", DatabaseManager.getDate());
					delivered.setDetail("Complete");
					DatabaseManager.putMessage(Service.getHost(), "complete", message);
					DatabaseManager.removeCacheMessage(message);
					DatabaseManager.removeRemoteMessage(message);
					continue;
				}
				// Blocks while the limit's worth of notifications are running. The NotifyMessage
				// gives the permit back when it is done.
				limit.take();
				counter++;
				// Thread names are unique per dispatch, such as "notify.3".
				name = thread.getName() + "." + counter;
				NotifyMessage notifyMessage = new NotifyMessage(name, limit, message);
				notifyMessage.start();
			} catch (Exception e) {
				NOTIFY.log(Level.SEVERE,"Corrupt Message -- Notification Service caught errant message: "+e.getMessage());
				message.setException(e);
			}
			}
		} catch (Throwable t) {
			NOTIFY.log(Level.SEVERE,"Notify dispatch task terminated",t);
		}

	}

	/**
	 * Checks to see if notification is required for this message.
	 * A message needs notification when it carries an exception or when
	 * the factory of the first receiving account has notify rules.
	 * @param message to deliver
	 * @return <b>true</b> if the message needs to be notified.
	 */

	public boolean needsNotification(Message message) {
		// all errors must be sent
		if (message.getException() != null)
			return true;

		// if the user has account rule then send
		if (message.getEnvelope().getTo().getFirstAccount().getFactory().getNotifys().length > 0)
			return true;

		return false;
	}

	/**
	 * Forwards message to monitor manager.
	 * This is a trivial method for the moment but provides the hook to methods in the monitor manager.
	 * @param message to forward to monitor services.
	 */

	public void submitMessage(Message message) {
		MonitorManager service = MonitorManager.getMonitorManager();
		service.submitMessage(message);
	}

	/**
	 * Implements reentrant method for logging debug messages while processing messages.
	 * The output from this method is formatted by the java logging standard.
	 * @param line message to log to.
	 */

	public void debug(String line) {
		NOTIFY.fine(line);
	}

	/**
	 * Implements reentrant method for logging exceptions while processing messages.
	 * The output from this method is formatted by the java logging standard.
	 * @param line message to log to.
	 * @param throwable to log for exception.
	 */

	public void debug(String line, Throwable throwable) {
		NOTIFY.log(Level.FINE,line, throwable);
	}

	/**
	 * Implements reentrant method for logging errors while processing messages.
	 * The output for this method is formatted by the java logging standard.
	 * @param line message to write.
	 * @param throwable to obtain exception stack trace from.
	 */

	public void log(String line, Throwable throwable) {
		NOTIFY.log(Level.SEVERE,line,throwable);
	}

	/**
	 * Implements reentrant method for logging events while processing messages.
	 * The output for this method is formatted by the java logging standard.
	 * @param line message to write out.
	 */

	public void log(String line) {
		NOTIFY.info(line);
	}

	/**
	 * Prints additional status information to monitoring agents.
	 * This can be used to provide service specific status messages. 
	 */

	public void print(PrintWriter out) {
		Logger logger = NOTIFY;
		Level level = null;
		// A logger with no level of its own inherits one, so the search walks up the parents until
		// a level is found. It reports unknown if none is found.
		do {
			level = logger.getLevel();
			if (level == null)logger = logger.getParent();
		} while (level == null && logger != null);
		out.println("notify trace level is: " + (level == null ? "unknown" : level.toString()));
		// This counts notifications dispatched, not ones confirmed as delivered.
		out.println("messages notified: " + Integer.toString(counter));
	}

	/**
	 * Implements method for changing the java logging level while the service is running.
	 * The output for this method is formatted by the java logging standard.
	 * @param level new level to trace at.
	 * @param out text to send to the feedback source
	 */

	public void trace(Level level, PrintWriter out) {
		Logger logger = NOTIFY;
		// Setting null clears the local level, and the loop then reports the level inherited from
		// a parent.
		logger.setLevel(level);
		do {
			level = logger.getLevel();
			if (level == null)logger = logger.getParent();
		} while (level == null && logger != null);
		out.println("Notify trace level changed to: " + (level == null ? "unknown" : level.toString()));
	}

}
