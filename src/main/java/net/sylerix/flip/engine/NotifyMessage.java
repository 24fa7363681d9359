package net.sylerix.flip.engine;

import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.mdml.Action;
import net.sylerix.mdml.Letter;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Notify;
import net.sylerix.mdml.Status;
import net.sylerix.util.Semaphore;

/**
 * This thread class receives requests for notifying completion of processing and does so
 */
public class NotifyMessage extends Thread
{
	private static Logger NOTIFY = Logger.getLogger("net.sylerix.flip.engine.Notify");
	private String			name;
	private Semaphore		total;
	private Message			message;	// The notify message
	private Notify			method;		// The notify method
	private boolean			killRequest	= false;

	//
	// NotifyMessage - constructor
	//
	public NotifyMessage(String name, Semaphore total, Message message)
	{
		super(name);
		this.total		= total;
		this.message	= message;

		//
		// Put ourself into the registry
		// Note: we need to be able to get at the thread somehow - so put it in a
		// dictionary with the name as a key
		//
		Dictionary r = Console.getRegistry();
		// The registry is shared with other threads, so every put and remove holds its monitor;
		// the entry lives until run() removes it in its finally block.
		synchronized(r) {
			r.put(getName(), this);
		}
		
		return;
	}

	//
	// run - the work method (called by start)
	//
	public void run()
	{
		Status status  = message.getStatus();
		Action latestAction = status.getLatestAction();

		//
		// The Notify Thread
		//
		int i;

		try {
			net.sylerix.flip.engine.plugin.Notify plugin = null;

			//
			// Treat the exceptions as failures to report
			//
			Exception exception = null;
			// An exception already on the message is reported before notifying, so the addressee
			// hears of a processing failure as well as the result.
			exception = message.getException();
			if(exception != null) {
				status.addFailure(
					latestAction.getType(),
					DatabaseManager.getDate()).setDetail(exception.getMessage());
				Letter letter = message.getLetter();
				String text = letter.getTextPlain();
				if(text==null) {
					text = "";
				} else {
					text += "\n";
				}
				text = text + "Failure occurred during processing:"
					+ "\n" + exception.getMessage();
				letter.setTextPlain(text);
			}

			//
			// Get the notify methods of the first account of the addressee
			//
			Notify[] methods = null;
			// Only the first account of the addressee is consulted; methods are sorted by priority
			// so they are tried in that order.
			methods = message.getEnvelope().getTo().getFirstAccount().getFactory().getNotifys();
			Notify.sortPriority(methods);

			//
			// Starting to notify
			//
			Action action = status.addAction(
				"notify",
				DatabaseManager.getDate());
			action.setDetail("Notifying");
			DatabaseManager.putStoreMessage(message);

			//
			// Notify using each method in turn
			//
			for(i=0;i<methods.length;i++) {
				// Null entries in the method list are skipped rather than treated as failures.
				if(methods[i] == null) continue;
				plugin = NotifyManager.getNotifyManager().getNotify(methods[i]);

				//
				// Notify the message
				//
				try {
					if(plugin == null)
						throw new RuntimeException("Could not locate notify plugin: "+methods[i].getName());
					
					plugin.notifyMessage(message, methods[i]);
				} catch(Exception e) {
					NOTIFY.log(Level.SEVERE, "Notify failed ("+methods[i].getName()+"):", e);
					// Only the first exception is kept on the message, so an earlier processing
					// failure is not overwritten by a notify failure.
					if(message.getException()==null)
						message.setException(e);
					
					status.addFailure(
						"notify",
						DatabaseManager.getDate()).setDetail(e.getMessage());
					Letter letter = message.getLetter();
					String text = letter.getTextPlain();
					if(text==null) {
						text = "";
					} else {
						text += "\n";
					}
					text = text + "Failure occurred during notification:"
						+ "\n" + e.getMessage();
					letter.setTextPlain(text);
					// A failing method does not stop the loop; the remaining methods are still
					// tried.
					continue;
				}
			}

			//
			// Finished notifying
			//
			action.setDetail("Notified");
			action = status.addAction(
				"complete",
				DatabaseManager.getDate());
			action.setDetail("Complete");
		} catch(Exception e) {
			// Any failure outside a single method, such as a missing account, skips the "complete"
			// action but still runs the cleanup below.
			NOTIFY.log(Level.SEVERE, "Notification failed", e);
			if(message.getException()==null)
				message.setException(e);
			status.addFailure(
				"notify",
				DatabaseManager.getDate()).setDetail(e.getMessage());
		} finally {

			NOTIFY.fine("Notification complete");

			//
			// Move the message to "complete"
			//
			DatabaseManager.putMessage(
				Service.getHost(), 
				"complete", 
				message);

			// Store files are cleaned only when no exception was recorded, leaving them in place
			// for inspection after a failure.
			if(message.getException() == null)
			{
				StorageManager.cleanStoreFilesTs(message,"notify");
			}

			DatabaseManager.removeCacheMessage(message);
			DatabaseManager.removeRemoteMessage(message);

			//
			// Save a copy of the message when a debug directory is configured
			//
			Preferences p = Preferences.systemRoot();
			p = p.node("/net/sylerix/flip/engine/notify");
			String dir = p.get("debug", null);

			try {
				if (dir != null)
					message.save(dir);
			}
			catch(MdmlException e) {
				NOTIFY.log(Level.SEVERE, "Error saving message: " + dir);
			}

			//
			// Release the notify thread reference
			//
			total.give();

			//
			// Remove this thread from registry
			//
			Dictionary r = Console.getRegistry();
			synchronized(r) {
				r.remove(getName());
			}
		}
	}
}
