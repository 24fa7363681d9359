/*
 * Runs one file localization on its own thread, registered in the console registry for its
 * lifetime and always releasing the shared semaphore when done. Each attempt hands the file and
 * session xpaths to the thread-safe transport if one was given, or else the file and action
 * objects to the protocol's transport plugin. A failed attempt, except the last, records a
 * countdown in a later session entry, waits the configured delay, and checks each second whether
 * the message was asked to be removed.
 */
package net.sylerix.flip.engine;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.plugin.ThreadSafeTransport;
import net.sylerix.flip.engine.plugin.Transport;
import net.sylerix.mdml.Action;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Session;
import net.sylerix.util.Semaphore;

/**
 * Provides a mechanism for localizing individual file:session:machine entries within a message.
 */

public class LocalizeSession extends Thread {
	private static Logger LOCALIZE = Logger.getLogger("net.sylerix.flip.engine.Localize");
	private String fileXpath = null;
	private String sessionXpath = null;
	private Hashtable map = null;
	private Message message = null;
	/**
	 * The caller's semaphore permit; run gives it back in its finally block, whether localization
	 * succeeds or fails.
	 */
	private Semaphore local = null;
	private ThreadSafeTransport tsTransport = null;

	/**
	 * Creates new session object for localizing.
	 * @param name
	 * @param local
	 * @param fileXpath
	 * @param sessionXpath
	 * @param map
	 * @param tsTransport
	 */

	public LocalizeSession(String name, Semaphore local, String fileXpath, String sessionXpath, Hashtable map, ThreadSafeTransport tsTransport) {
		super(name);
		this.local = local;
		this.fileXpath = fileXpath;
		this.sessionXpath = sessionXpath;
		this.map = map;
		this.tsTransport = tsTransport;
		// Register with the console registry:
		Dictionary registry = Console.getRegistry();
		// Locked because other registry users synchronize on the same dictionary; run removes this
		// entry under the same lock.
		synchronized (registry) {
			registry.put(name, this);
		}
	}

	/**
	 * Responds to localization request.
	 */

	public void run() {
		Message message = (Message) map.get("/message[1]");
		try {

			Preferences node = Preferences.systemRoot().node("/net/sylerix/flip/engine/localize");
			int retry = node.getInt("retry", 3);
			// Minutes to wait between attempts; the wait loop below counts delay * 60 one-second
			// sleeps.
			int delay = node.getInt("delay", 2);
			Protocol protocol = (Protocol)map.get(fileXpath+"/protocol[1]");
			if (protocol == null) {
				throw new RuntimeException("File is missing localization protocol.");
			}
			Transport transport = null;
			// Obtain transport plugin for protocol:
			if (tsTransport == null) {
				// Looked up only when no thread-safe transport was supplied, so transport stays
				// null on the thread-safe path.
				transport =
					TransportManager.getTransportManager().getTransport(protocol);
				if (transport == null)
					throw new RuntimeException("Could not locate transport plugin for protocol: " + protocol.getType());
			}
			// Invoke transport plugin to localize file:
			File file = (File) map.get(fileXpath);
			// count is the session stride per attempt, one plus one per action plus one; with 2
			// actions it is 4.
			int count = 1;
			Object[] actions = Message.getMapArray(fileXpath + "/file", map);
			count += actions.length;
			count++;
			
			// For ".../action[2]/session[3]", sessionRef becomes ".../action[2]" and loc becomes
			// 3.
			int lastSlash = sessionXpath.lastIndexOf("/");
			String sessionRef = sessionXpath.substring(0,lastSlash);
			int iFirst = sessionXpath.lastIndexOf("[");
			int iLast = sessionXpath.lastIndexOf("]");
			int loc = Integer.parseInt(sessionXpath.substring(iFirst+1, iLast));
			
			for (int rCount = 1; rCount <= retry; rCount++) {
				try {
				if (tsTransport != null) {
					String fileXP = fileXpath;
					String sessionXP = sessionRef + "/session[" + loc + "]";
					tsTransport.transportFile(fileXP, sessionXP, map);
					break;
				} else {
					Action action = (Action)map.get(sessionRef);
					LOCALIZE.log(Level.WARNING,"LocalizeSession: Invoking non-thread-safe transportFile method.");
					transport.transportFile(file, action);
					break;
				}
				} catch (Exception e) {
					// The last failure is rethrown to the outer catch, which stores it on the
					// message.
					if (rCount == retry)
						throw e;
					else {
						LOCALIZE.log(Level.SEVERE,"Retry localizing: " + message.getUuid(), e);
					}
					// Retry logging:
					int remain = retry - 1;
					// Moves to the next attempt's session block; with loc 3 and count 4, loc
					// becomes 7 and the delay entry is session[6].
					loc += count;
					
					String sessionNew = sessionRef + "/session[" + (loc-1) + "]";
					Session session = (Session)map.get(sessionNew);	
					session.setName("Retry delay ("+rCount+" of "+remain+") for File: "+file.getName()+" Error: "+e.getMessage());
					session.setStarted(DatabaseManager.getDate());
					DatabaseManager.putStoreMessage(message);
					
					session.setUnit("time");
					// Progress runs at ten million units per second, so the default 2-minute delay
					// totals 1,200,000,000.
					session.setTotal( ((long)delay) * 60l * 10000000l);
					
					for (int t = 1; t <= (delay * 60); t++) {
						sleep(1000l);
						session.setCurrent( ((long)(t)) * 10000000l);
						Object object = message.getObject();
						// A REMOVE request cancels the wait, and the exception ends localization
						// through the outer catch.
						if (object instanceof MessageRequest) {
							MessageRequest request = (MessageRequest) object;
							if (request.isType(MessageRequest.REMOVE)) {
								throw new RuntimeException("Terminated by user");
							}
						}
					}	
					session.setCompleted(DatabaseManager.getDate());
				}
			} // end retry
			

		} catch (Exception e) {
			LOCALIZE.log(Level.SEVERE,"Localizer failed: " + message.getUuid(), e);
			message.setException(e);
		} finally {
			local.give();
			Dictionary registry = Console.getRegistry();
			synchronized (registry) {
				registry.remove(getName());
			}
		}
	}

}
