/*
 * Keeps one connected EngineCtrl per controller host in a static table, and supplies the setup
 * parameters, licence check and display strings that go with it. connectEngineCtrl is the only
 * method that adds to the table. getEngineCtrl reads the table, and disconnectEngineCtrl shuts a
 * controller down and removes it, so a host must be connected before a lookup for it returns
 * non-null. All state is static and shared by every caller in the process.
 */
package net.sylerix.flip.engine;

import java.util.Hashtable;
import java.util.logging.Logger;

import net.sylerix.episode.enginectrl.EngineCtrl;
import net.sylerix.episode.enginectrl.NSImage;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContextDocument;

/**
 ** Convenience wrapper class around EngineCtrl to simplify Dynamo initialization.
 */
public class EpisodeEngineManager {
	/**
	 * Uses the same logger name as the localize classes, so a level set through
	 * LocalizeManager.trace also governs these messages.
	 */
	private static Logger LOCALIZE = Logger.getLogger("net.sylerix.flip.engine.Localize");
	
	/**
	 ** Hashtable of EngineCtrls used by routes in this processor.  
	 */
	protected static Hashtable <String, EngineCtrl> engines = new Hashtable <String, EngineCtrl> (1);
	
	public static String ErrorPrefix = "Flip Accelerator Error: ";
	
	public static final String FLIPACCEL_LICENSE = "FLIP_ACCELERATOR";
	/**
	 * Reserved parameters for Dynamo cross-processor operation
	 */
	public interface Reserved {
		public static final String ENGINE = "episode_engine";
		public static final String PATTERN = "pattern";
		public static final String SEGMENT = "segment";
		public static final String MINLENGTH = "minlength";
		public static final String MAXSEGMENTS = "maxsegments";
		public static final String STITCH = "stitch";
	}
	
	/**
	 * Builds a nested tree. The engine checkbox (off by default) owns the connection fields and
	 * the pattern, and the segment checkbox under it owns stitch, minlength and maxsegments, so
	 * each child sits under the option that enables it. The min, max and add attributes give the
	 * range and step, e.g. ports 20 to 65535 in steps of 1, with 40455 as the default.
	 */
	public static void addSetupParameters(ParameterContextDocument setup) {
		Parameter engine = setup.addParameter(Reserved.ENGINE, "boolean", "Use Flip Accelerator", "false");
		engine.addParameter("host", "domain", "Controller Host", "localhost");
		Parameter port = engine.addParameter("port", "variable", "Port", "40455");
		port.setAttribute("min", "20");
		port.setAttribute("max", "65535");
		port.setAttribute("add", "1");
		engine.addParameter("username", "username", "Username", "anonymous");
		engine.addParameter("password", "password", "Password", "anonymous");
		engine.addParameter(Reserved.PATTERN, "eepattern", "Pattern", "");
		Parameter segment = engine.addParameter(Reserved.SEGMENT, "boolean", "Segment Job", "true");
		segment.addParameter(Reserved.STITCH, "boolean", "Reassemble", "true");
		Parameter minlength = segment.addParameter(Reserved.MINLENGTH, "variable", "Minimum Segment Length (seconds)", "60");
		minlength.setAttribute("min", "10");
		minlength.setAttribute("max", "600");
		minlength.setAttribute("add", "1");
		Parameter maxsegments = segment.addParameter(Reserved.MAXSEGMENTS, "variable", "Maximum Segments", "16");
		maxsegments.setAttribute("min", "2");
		maxsegments.setAttribute("max", "128");
		maxsegments.setAttribute("add", "1");
	}

	public static boolean CheckFlipAcceleratorLicense() {
		// A fresh License is created on every call; the result is false when the licence manager
		// could not start or the checkout fails.
		License manager = new License();
		return manager.checkout(FLIPACCEL_LICENSE);
	}
	
	/**
	 ** Returns the EngineCtrl object indicated by the host argument.
	 * @param host controller host name 
	 * @return EngineCtrl object  
	 */
	public static EngineCtrl getEngineCtrl(String host) {
		// Null for any host never connected through connectEngineCtrl or already disconnected; the
		// miss is logged, but callers must still check for null.
		EngineCtrl result = engines.get(host);
		if (result == null) {
			LOCALIZE.severe("Flip Accelerator.getEngineCtrl failed for host: " + host);
		}
		return result;
	}

	/**
	 ** Create and initialize an EngineCtrl object, and connect it to a Dynamo
	 ** controller.
	 ** @param host spooler host name
	 ** @param port TCP/IP port number
	 ** @param username Username
	 ** @param password Password
	 ** @param controllerCallback ICallbackHandler used to receive responses from the controller. 
	 ** @return String containing connection failed, or empty string if successful.
	 */
	public static String connectEngineCtrl(String host, int port, String username, String password, EngineCtrl.ICallbackHandler controllerCallback) {
		// 20 is passed as the controller timeout; the callback receives the controller's responses
		// for this connection.
		EngineCtrl engineCtrl = EngineCtrl.engineCtrlWithTimeout(20, controllerCallback);
		NSImage image = null;
		
		if (username == null) {
			username = "";
		}

		if (password == null) {
			password = "";
		}

		// connect returns 0 on success; a null image and the fixed client name are sent with every
		// connection.
		if (0 == engineCtrl.connect(host, port, username, password, "FlipFactory", image, true)) {
			LOCALIZE.fine("Flip Accelerator: connection successful!");

			while (engineCtrl.parsingEngineState()) { };
			
			engines.put(host, engineCtrl);
			
			return "";
		} else {
			LOCALIZE.severe("Flip Accelerator: Connection Failed: " + engineCtrl.lastError());
			// The failed controller is shut down and never stored, so getEngineCtrl keeps
			// returning null for this host; lastError is read again for the returned text.
			engineCtrl.shutdown();
			return "Connection Failed: " + engineCtrl.lastError();
		}
	}

	/**
	 * Does nothing for a host with no stored controller; otherwise the controller is shut down
	 * before its entry is dropped.
	 */
	public static void disconnectEngineCtrl(String host) {
		EngineCtrl engineCtrl = engines.get(host);
		
		if (engineCtrl != null) {
			engineCtrl.shutdown();
			engines.remove(host);
		}
	}

	//Enumerated state strings
    public static String stateString(int nState) {
    	// Any state value not matched by a case below yields "(unknown)".
    	String stateReturn = "(unknown)";

		switch (nState) {
		case EngineCtrl.State.Created:
			stateReturn = "Created";
			break;
		case EngineCtrl.State.Queued:
			stateReturn = "Queued";
			break;
		case EngineCtrl.State.Running:
			stateReturn = "Running";
			break;
		case EngineCtrl.State.Stopped:
			stateReturn = "Stopped";
			break;
		case EngineCtrl.State.Finished:
			stateReturn = "Finished";
			break;
		case EngineCtrl.State.Failed:
			stateReturn = "Failed";
			break;
		}
		
		return stateReturn;
    }

    //Enumerated reason strings
    public static String reasonString(int nReason) {
    	// Any reason value not matched by a case below yields "(unknown)".
    	String reasonReturn = "(unknown)";
    	
    	switch (nReason) {
		case EngineCtrl.Reason.Unspecified:
			reasonReturn = "Unspecified";
			break;
		case EngineCtrl.Reason.NoStart:
			reasonReturn = "NoStart";
			break;
		case EngineCtrl.Reason.BadCom:
			reasonReturn = "BadCom";
			break;
		case EngineCtrl.Reason.BadJob:
			reasonReturn = "BadJob";
			break;
		case EngineCtrl.Reason.Fail:
			reasonReturn = "Fail";
			break;
		case EngineCtrl.Reason.Crash:
			reasonReturn = "Crash";
			break;
		case EngineCtrl.Reason.Lost:
			reasonReturn = "Lost";
			break;
		case EngineCtrl.Reason.Cancel:
			reasonReturn = "Cancel";
			break;
		case EngineCtrl.Reason.Abort:
			reasonReturn = "Abort";
			break;
		case EngineCtrl.Reason.Finish:
			reasonReturn = "Finish";
			break;
		}
		
		return reasonReturn;
    }

	/**
	 * Maps four specific job ID values to error names; every other ID gives "(no error)".
	 */
	public static String jobIdError(long nJobID) {
		if (nJobID == 4294967281L) {
			return "UnspecifiedError";
		} else if (nJobID == 4294967282L) {
			return "ReplyTimeoutError";
		} else if (nJobID == 4294967283L) {
			return "NoDepotError";
		} else if (nJobID == 4294967284L) {
			return "LoadPatternError";
		} else {
			return "(no error)";
		}
	}
}
