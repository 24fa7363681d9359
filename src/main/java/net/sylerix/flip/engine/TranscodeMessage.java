/*
 * Runs the transcode of one message on its own thread. For each movie content that has an output,
 * it starts TranscodeSession threads: one session for all output files when the manager can
 * allocate them together, otherwise one per file, each after a take on a local semaphore. The
 * local semaphore is then filled, each movie content's input is dropped and its output files are
 * moved into the content, and the message is queued on. The finally block gives back the
 * manager-wide limit permit taken before this thread started and unregisters the thread from the
 * console.
 */
package net.sylerix.flip.engine;

import java.util.Dictionary;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.flip.server.Transcoder;
import net.sylerix.mdml.Action;
import net.sylerix.mdml.Container;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Output;
import net.sylerix.mdml.Session;
import net.sylerix.mdml.Status;
import net.sylerix.util.Queueable;
import net.sylerix.util.Semaphore;

/**
 * TranscodeMessage is wrapper around transcode sessions invoked for the purpose of
 * transcoding a message in parallel.
 */
public class TranscodeMessage extends Thread {
	private static Logger TRANSCODE = Logger.getLogger("net.sylerix.flip.engine.Transcode");

	/** The output */
	private Queueable output;

	/** The transcode message limit */
	private Semaphore limit;

	/** Local message semaphore for tracking when transcodes complete */
	private Semaphore local;

	/** Local counter for transcodesessions */
	private int counter = 0;

	/** The transcode message */
	private Message message;

	/** TranscodeMessage contructor. */
	public TranscodeMessage(String name, Queueable output, Semaphore limit,
			Message message) {
		super(name);
		this.output = output;
		this.limit = limit;
		// local is sized from limit, so one message can run as many sessions at once as the
		// manager's concurrency limit allows.
		local = new Semaphore(limit.size());
		this.message = message;

		// The thread is registered under its name, and run's finally block removes the same key.
		Dictionary registry = Console.getRegistry();
		synchronized(registry) {
			registry.put(name, this);
		}
	}

	public void run() {
		TranscodeManager dispatch = TranscodeManager.getTranscodeManager();

		try {
			Status status = message.getStatus();
			// The "translate" action created here is the one that is later looked up by name to
			// attach sessions.
			Action action = status.addAction("translate",
					DatabaseManager.getDate());
			action.setDetail("Flipping media");
			boolean updated = false;
			Content contents[] = message.getParcel().getContents();
			for (int x = 0; x < contents.length; x++) {
				if (!contents[x].isType("movie")) {
					continue;
				}
				Output output = contents[x].getOutput();
				if (output == null) {
					continue;
				}
				File files[] = output.getFiles();
				int count = files.length;
				Container containers[] = new Container[count];
				// canAllocate is true only when the "multiple" preference is on and some server
				// can encode all the files at once; then one permit, one transcoder and one
				// session covering every file are used, passed with index -1.
				if (dispatch.canAllocate(files)) {
					local.take();
					counter++;
					String name = getName() + "." + Integer.toString(counter);
					Action a = status.getAction("translate");
					Vector sessions = new Vector();
					for (int k = 0; k < count; k++) {
						if (files[k] == null) {
							continue;
						}
						Session session = a.addSession();
						session.setName(files[k].getName());
						session.setUnit("time");
						sessions.addElement(session);
						containers[k] = files[k].getContainer();
					}
					updated = true;
					Transcoder flip = dispatch.getTranscoder(files);
					Content content = (Content)contents[x].cloneElement();
					new TranscodeSession(name, local, message, files,
							containers, sessions, contents[x], content, flip,
							-1).start();
				}
				else {
					// Otherwise each non-null file gets its own permit, session and transcoder,
					// chosen by that file's container, and its array index is passed to the
					// session.
					for (int j = 0; j < count; j++) {
						if (files[j] == null) {
							continue;
						}
						local.take();
						counter++;
						File list[] = { files[j] };
						Session session = status.getAction("translate")
								.addSession();
						session.setName(files[j].getName());
						session.setUnit("time");
						Vector sessions = new Vector();
						sessions.addElement(session);
						updated = true;
						Transcoder flip = dispatch
								.getTranscoder(files[j].getContainer());
						containers[j] = files[j].getContainer();
						Content content = (Content)contents[x].cloneElement();
						String name = getName() + "."
								+ Integer.toString(counter);
						new TranscodeSession(name, local, message, list,
								containers, sessions, contents[x], content,
								flip, j).start();
					}
				}
			}
			if (updated) {
				DatabaseManager.putMessage(message);
			}
			// Each session started above was handed local after a take, so this fill comes before
			// the outputs are folded back into the contents.
			local.fill();

			for (int k = 0; k < contents.length; k++) {
				if (!contents[k].isType("movie")) {
					continue;
				}
				// For example, a content with output files a.mov and a.mp4 ends with its input
				// removed and both files added to the content itself.
				contents[k].removeInput();
				Output source = contents[k].removeOutput();
				if (source == null) {
					continue;
				}
				File files[] = source.getFiles();
				contents[k].addFiles(files);
			}
			action.setDetail("Flipped");

			output.queue(message);
		}
		finally {
			boolean deletetstemps = true;
			Preferences settingNode = Preferences.systemRoot().node("/net/sylerix/flip/engine/transcode");
			boolean fileCleanOnError = settingNode.getBoolean("file_clean_on_error", true);
			// Temporary files are kept only when file_clean_on_error is false and the message
			// carries an exception; by default they are cleaned.
			if ( !fileCleanOnError && message.getException() != null) {
				// Don't delete the timestamp files if the file_clean_on_error is false and there is an excption.
				deletetstemps = false;
			}
			if(deletetstemps) {
				StorageManager.cleanStoreFilesTs( message, "localize");
			}
			// Gives back the permit that TranscodeManager took on limit before starting this
			// thread, even when run throws.
			limit.give();
			Dictionary registry = Console.getRegistry();
			synchronized(registry) {
				registry.remove(getName());
			}
		}
	}
}
