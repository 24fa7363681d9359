/*
 * Runs one transcode job on its own thread. The constructor registers the session by name in the
 * console registry and reads the inactivity timeout. run hands the cloned content to a pooled
 * transcoder through translate, which polls every five seconds, pushes progress into the shared
 * Session objects and returns the transcoder's resulting content. run then stamps URLs, sizes and
 * durations on the files and merges the result into the message content. Whatever the outcome, it
 * returns the transcoder to the TranscodeManager, frees the input's database files when no
 * exception was recorded, gives back the semaphore permit and unregisters itself.
 */
package net.sylerix.flip.engine;

import java.util.Date;
import java.util.Dictionary;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.flip.server.Transcoder;
import net.sylerix.flip.server.TranscoderException;
import net.sylerix.mdml.Container;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.ContentInstance;
import net.sylerix.mdml.File;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Session;
import net.sylerix.mdml.TimeValue;
import net.sylerix.mdml.Uuid;
import net.sylerix.util.IKillable;
import net.sylerix.util.Semaphore;
import net.sylerix.util.URLEncoder;

public class TranscodeSession extends Thread implements IKillable
{
	private static Logger TRANSCODE = Logger.getLogger("net.sylerix.flip.engine.Transcode");

	private Message message;
	private File[] files;
	private Container[] containers;
	/**
	 * Session records that translate updates with the start time, total duration, current position
	 * and completion time.
	 */
	private Vector sessions;
	private Content content = null;
	/**
	 * contentClone is what gets serialized and transcoded; content only receives the resulting
	 * duration and the merged output.
	 */
	private Content contentClone = null;
	private int index = 0;

	/**
	 * The permit is given back exactly once, in run's finally block, so a session that is
	 * constructed but never started keeps its permit.
	 */
	private Semaphore local;

	private Transcoder transcoder = null;
	/**
	 * Measured in minutes: translate tolerates sessionTimeout*12 five-second polls without
	 * progress before aborting.
	 */
	private int sessionTimeout = 0;

	public TranscodeSession(String name, 
			Semaphore local, 
			Message message, 
			File[] files, 
			Container[] containers, 
			Vector sessions, 
			Content content,
			Content contentClone,
			Transcoder transcoder,
			int index)
	{
		super(name);

		this.local = local;
		this.message = message;
		this.files = files;
		this.containers = containers;
		this.sessions = sessions;
		this.content = content;
		this.contentClone = contentClone;
		this.transcoder = transcoder;
		this.index = index;

		Preferences prefs = Preferences.systemRoot().node("/net/sylerix/flip/servers").node("localhost");
		// A value of -1 marks a missing key; in that case 30 is written back to the preferences
		// and used, giving 360 polls, or 30 minutes, of allowed inactivity.
		this.sessionTimeout = prefs.getInt("timeout", -1);
		if (this.sessionTimeout == -1){
			prefs.putInt("timeout", 30);
			this.sessionTimeout = 30;
		}

		// run removes this entry in its finally block, so a session that is never started stays
		// listed.
		Dictionary registry = Console.getRegistry();
		synchronized (registry){
			registry.put(name, this);
		}
	}

	public void run()
	{
		TranscodeManager transcodeManager = TranscodeManager.getTranscodeManager();

		try {
			Preferences prefs = Preferences.systemRoot().node("/net/sylerix/flip/engine/transcode");

			// When the debugstart preference holds a path, the message is saved there before
			// transcoding; a failed save is only logged and the job continues.
			String filename = prefs.get("debugstart", null);
			try
			{
				if(filename!=null)
					this.message.save(filename);
			}
			catch(MdmlException e)
			{
				TRANSCODE.log(Level.INFO, "Error saving message: " + filename);
			}

			Content output = null;

			// perform transcode
			if(this.transcoder!=null)
				output = this.translate(this.contentClone, this.sessions);
			else
				throw new RuntimeException("Missing license for requested format");

			// get duration from transcoder object
			long duration = this.duration;

			TimeValue timevalue = new TimeValue(duration);
			this.content.setDuration(timevalue.toString());

			// files and containers are parallel arrays read with the same index, so containers
			// must be at least as long as files.
			for(int i=0; i<this.files.length; i++)
			{
				this.files[i].setURL(URLEncoder.createFileURL(this.files[i].getPath()));
				this.files[i].setSize(this.files[i].getFile().length());
				if(this.containers[i]!=null)
				{
					Parameter frameRateParameter = this.containers[i].getParameter("frame-rate");
					if(frameRateParameter==null)
						this.files[i].setDuration(timevalue.toString());
					else
					{
						double framerate = frameRateParameter.getValueAsDouble();
						// Adds one frame period. At 25 frames per second this is 10000000 / 25 =
						// 400000 units. duration is not reset inside the loop, so every later file
						// with a positive frame rate adds another period on top.
						if (framerate>0) //otherwise this seems to be audio
							duration += (long)(10000000 / framerate);

						timevalue = new TimeValue(duration, framerate, false);

						this.files[i].setDuration(timevalue.toTimeCodeRate());
					}
				}
			}

			if (output!=null){
				// add media entries from transcoder to message

				File[] files = output.getOutput().getFiles();

				for(int i=0; i<this.files.length; i++)
				{
					// Each message file is matched by UUID against the transcoder's output files.
					// Only the subfiles of the first match are attached, and a file with no match
					// gets none.
					Uuid fileuuid = new Uuid(this.files[i].getUuid());
					for(int j=0; j<files.length; j++){
						if(fileuuid.equals(files[j].getUuid()))
						{
							File[] subfiles = files[j].getFiles();
							this.files[i].addFiles(subfiles);
                            break;
						}
					}
				}

				// Subfiles are attached before the merge, so the merged content already carries
				// them.
				this.content.merge(output);

				filename = prefs.get("debugend", null);
				try
				{
					if(filename!=null)
						this.message.save(filename);
				}
				catch(MdmlException e)
				{
					TRANSCODE.log(Level.INFO, "Error saving message: " + filename);
				}
			}
		}
		catch(Exception e)
		{
			// Every failure, including an administrator abort or a timeout thrown by translate,
			// ends here. The exception is stored on the message, and the finally block checks it
			// to decide whether to release the input files.
			TRANSCODE.log(Level.SEVERE, "Transcode failed: " + this.message.getUuid() + ", '" + this.message.getEnvelope().getSubject() + "'", e);
			this.message.setException(e);
		}
		finally{
			// return transcoder object to transcoder pool
			transcodeManager.release(transcoder);

			ContentInstance instance = this.contentClone.getInput().getContentInstance();

			// release resources
			if(this.message.getException()==null)
				DatabaseManager.releaseFiles(instance.getInstanceFiles());

			this.local.give();

			// remove session from list of running transcoders
			Dictionary registry = Console.getRegistry();
			synchronized (registry){
				registry.remove(this.getName());
			}
		}
	}

	/**
	 * Serializes the content into the transcoder, starts it and loops until a completion event or
	 * an exception. Each pass sleeps five seconds, checks for an administrator removal request,
	 * reads state and position to track progress and stalls, then reads one event. It returns null
	 * when completion yields no configuration.
	 */
	private Content translate(Content content, Vector sessions) throws RuntimeException, MdmlException
	{
		Content output = null;

		try
		{
			transcoder.server.toAlias(content);

			this.transcoder.SetContent(content.serialize(), this.index);
			this.transcoder.Run();

			// The duration is read right after Run so that every Session gets its total and the
			// progress percentage has a denominator.
			this.duration = this.transcoder.GetDuration();

			this.started = DatabaseManager.getDate();
			for(int i=0; i<sessions.size(); i++)
			{
				Session session = (Session)sessions.elementAt(i);
				session.setStarted(this.started);
				session.setTotal(this.duration);
			}

			int timeout = 0;

			for(boolean done=false; !done; )
			{
				try {
					// An interrupt only cuts the wait short; the poll then proceeds as usual.
					this.sleep(5000);
				} catch (InterruptedException ignore){ }

				// check for administrator messages

				Object object = this.message.getObject();
				if(object instanceof MessageRequest)
				{
					MessageRequest request = (MessageRequest)object;

					// type 1 requests an abort
					if(request.isType(MessageRequest.REMOVE))
						{
							kill();
                            throw new RuntimeException("Aborted by Administrator");
						}
				}

				this.position = this.transcoder.GetPosition();

				switch(this.transcoder.GetState())
				{
				case 0:
					TRANSCODE.fine("transcoder is stopped\r");
					break;
				case 1:
					TRANSCODE.fine("transcoder is paused\r");
					break;
				case 2:
					// Stalls are counted only while the state is running (2). Stopped or paused
					// polls neither increase nor reset the counter.
					if(this.position==this.lastPosition)
					{
						// no progress; polled every 5 seconds, so 12 polls per minute
						timeout++;
						// With the default sessionTimeout of 30, the job aborts after 360 polls
						// with no progress, about 1800 seconds.
						if (timeout>=this.sessionTimeout*12){
							kill();
                            throw new RuntimeException("Aborted due to inactivity timeout");
						}
					}
					else
					{
						timeout = 0;

						for(int i=0; i<sessions.size(); i++)
						{
							Session session = (Session)sessions.elementAt(i);
							session.setCurrent(this.position);
						}

						if(this.duration>0)
						{
							// Example: a position of 500000000 against a duration of 2000000000
							// gives (500000000*100)/2000000000 = 25 percent.
							this.percent = (int)((this.position*100)/this.duration);
							TRANSCODE.fine("transcoder is running, %" + Integer.toString(this.percent) + " complete");
						}
						else
						{
							TRANSCODE.fine("transcoder is running, position: " + Integer.toString( (int)(this.position / 10000000.0) ) + " seconds");
						}
					}
					break;
				default:
					break;
				}
				// Updated on every poll whatever the state, so the next comparison is always
				// against the previous reading.
				this.lastPosition = this.position;

				int code = this.transcoder.GetEvent(0);
				String text = this.transcoder.GetErrorText(0x8004020D);
				switch(code)
				{
				case 0:
					break;
				case 1:
					TRANSCODE.fine("received EC_COMPLETE event");
					// On completion the final position replaces the duration read at start, and
					// GetContent supplies the output configuration. A null configuration leaves
					// output null, so run skips the merge.
					done = true;
					this.position = this.transcoder.GetPosition();
					this.transcoder.Stop();
					String configuration = this.transcoder.GetContent();
					this.duration = this.position;

					this.completed = DatabaseManager.getDate();
					for(int i=0; i<sessions.size(); i++)
					{
						Session session = (Session)sessions.elementAt(i);
						session.setCompleted(this.completed);
					}

					if(configuration!=null)
					{
						output = new Content(configuration);
					}
					break;
				// Events logged as error aborts (3 and 8) stop the transcoder and throw with its
				// error text.
				case 3:
				case 8:
					TRANSCODE.fine("received EC_ERRORABORT event");
					text = this.transcoder.GetErrorText(0x80000001);
					this.transcoder.Stop();
					throw new RuntimeException(text);
				case 7:
					TRANSCODE.fine("received EC_STREAM_ERROR_STILLPLAYING event");
					break;
				case 6:
					this.transcoder.Stop();
					throw new RuntimeException("Fatal stream error detected during translation.");
				default:
					TRANSCODE.fine("unhandled graph event received");
					break;
				}

			}
		}
		catch(TranscoderException e)
		{
			// A TranscoderException is turned into a RuntimeException that carries the
			// transcoder's text for the COM error plus its hex code, for example " (0x1f)." for
			// 31. If fetching the text also fails, the original exception is wrapped instead.
			try
			{
				String text = this.transcoder.GetErrorText(e.getComError());
				text += " (0x" + Integer.toHexString(e.getComError()) + ").";

				throw new RuntimeException(text);
			}
			catch(TranscoderException exception)
			{
				throw new RuntimeException(e);
			}
		}

		return output;
	}

	/**
	 * Called from translate on an administrator abort or an inactivity timeout, just before the
	 * exception is thrown. A TranscoderException from Kill is swallowed so that the caller's own
	 * exception is the one reported.
	 */
	public void kill(){
		TRANSCODE.fine("Terminating Transcoder\r");

		try
		{
			this.transcoder.Kill();
		}
		catch(TranscoderException exception)
		{
		}
	}

	private int percent = 0;
	private Date started = null;
	private Date completed = null;
	private long duration = 0;
	private long position = 0;
	/**
	 * Starts at -1, so a first poll reading position 0 counts as progress rather than as a stall.
	 */
	private long lastPosition = -1;
}
