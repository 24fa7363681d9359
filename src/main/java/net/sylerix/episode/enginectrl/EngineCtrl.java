/*
 * Turns an asynchronous engine proxy into blocking request methods and relays unsolicited engine
 * events to an optional ICallbackHandler. The proxy is built with this object as its Context, so
 * every engine message arrives at one of the callback methods. Reply callbacks store their result
 * in a shared field such as depotArray, patternArray, patternData, job, operationResult or
 * jobSubmitID, and the request method returns that field once it wakes. Job lifecycle callbacks
 * translate engine stages into the State and Reason codes declared here before passing them on.
 * Nested Job, Status, Depot and PatternNode carry reply data, and the constant interfaces act as
 * int enumerations.
 */
package net.sylerix.episode.enginectrl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Synchronous front end to a PWEngineProxy. Each request method sets waitState, clears
 * recievedReply, sends one command and polls until the matching Context callback sets
 * recievedReply or the timeout passes. Only one request can be outstanding at a time, because
 * every request shares the same reply fields.
 */
public class EngineCtrl implements PWEngineProxy.Context {
    /**
     * Callback diagnostics are logged at FINE level, so they appear only when this logger or a
     * parent is set to FINE or lower.
     */
    private static Logger LOCALIZE = Logger.getLogger("net.sylerix.flip.engine.Localize");

	/**
	 * Snapshot of one job built by jobStatusReply from the engine's job record: its name, a copy
	 * of its properties and a Status list in the order of the engine's history.
	 */
	public class Job {
		String name;
		Hashtable<String, String> metaData;
		ArrayList<Status> history;
		
		public Job(String n, Hashtable<String, String> inMeta) {
			name = n;
			// Copying means later changes to the caller's table do not alter this job's metadata.
			metaData = new Hashtable<String, String>(inMeta);
			// history stays null until setHistory runs, so currentStatus and history() need
			// setHistory first.
			history = null;
		}
	
		public void setHistory(ArrayList<Status> inHistory) {
			history = new ArrayList<Status>(inHistory);
		}
		
		public String name() { return name; }
		public ArrayList<Status> history() { return history; }
		/**
		 * Returns the newest entry: for a history of Created, Queued, Running it returns the
		 * Running status, and for an empty list it returns null.
		 */
		public Status currentStatus() {
			int size = history.size();
			// get last status in history
			if (size > 0)
				return history.get(size - 1);
			else
				return null;
		}
		public Hashtable<String, String> metaData() { return metaData; }
	}
	
	/**
	 * Reason codes come straight from the engine in job callbacks and job history; jobDropped and
	 * jobStatusReply compare against Finish to choose Finished or Failed.
	 */
	public interface Reason {
		int Unspecified = 0;
		int NoStart = 1;
		int BadCom = 2;
		int BadJob = 3;
		int Fail = 4;
		int Crash = 5;
		int Lost = 6;
		int Cancel = 7;
		int Abort = 8;
		int Finish = 9;
	}
	
	/**
	 * Client-side job states, passed to ICallbackHandler.jobSubscription and stored in Status.
	 */
	public interface State {
		int Created = 0;
		int Queued = 1;
		int Running = 2;
		int Stopped = 3;
		int Finished = 4;
		int Failed = 5;
	}
	
	/**
	 * A successful job ID reaches submitJob as an int widened to long, so a non-negative ID is at
	 * most 0x7fffffff and stays below ErrorThreshold; every error code here lies above it, so
	 * result > ErrorThreshold marks a failed submit.
	 */
	public interface JobID {
		long ErrorThreshold = 0xfffffff0L;

		long UnspecifiedError  = 0xfffffff1L;
		long ReplyTimeoutError = 0xfffffff2L;
		long NoDepotError      = 0xfffffff3L;
		long LoadPatternError  = 0xfffffff4L;		
	}
	
	/**
	 * One history entry of a Job; state holds a State code, reason a Reason code and progress the
	 * engine's progress value.
	 */
	public class Status {
		int state;
		Hashtable info;
		int progress;
		int reason;

		public Status(int inState, int inReason, int inProgress) {
			state = inState;
			progress = inProgress;
			reason = inReason;
		}
		
		/**
		 * All zeros means State.Created with Reason.Unspecified and no progress.
		 */
		public Status() {
			state = 0;
			progress = 0;
			reason = 0;
		}
		
		public void setState(int inState) {
			state = inState;
		}
		
		public void setProgress(int inProgress) {
			progress = inProgress;
		}
		
		public void setReason(int inReason) {
			reason = inReason;
		}
		
		public int state() { return state; }
		public int progress() { return progress; }
		public int reason() { return reason; }
		/**
		 * Any code outside 0 to 9, for example 42, falls to the default branch and reads
		 * "Unspecified", the same text as code 0.
		 */
		public String reasonString() {
			String result;
			
			switch (reason) {
            	case Reason.Unspecified: 
            		result = "Unspecified";
            		break;
            	case Reason.NoStart:
            		result = "Not Started";
            		break;
            	case Reason.BadCom:
            		result = "Bad Communication";
            		break;
            	case Reason.BadJob:
            		result = "Bad Job";
            		break;
            	case Reason.Fail:
            		result = "Failed";
            		break;
            	case Reason.Crash:
            		result = "Crashed";
            		break;
            	case Reason.Lost:
            		result = "Lost";
            		break;
            	case Reason.Cancel:
            		result = "Cancelled";
            		break;
            	case Reason.Abort:
            		result = "Aborted";
            		break;
            	case Reason.Finish:
            		result = "Finished";
            		break;
            	default:
            		result = "Unspecified";
            		break;
			}
			return result;
		}
	}
	
	/**
	 * Describes one storage depot; flags is a bitmask tested with DepotFlag_ReadOnly.
	 */
	public class Depot {
		String name;
		String engineMountPoint;
		String subDir;
		ArrayList<String> mountURLs;
		int flags;
		
		public Depot(String inName, String inPoint, String inSubDir, ArrayList<String> inURLs, int inFlags) {
			name = inName;
			engineMountPoint = inPoint;
			subDir = inSubDir;
			// The URL list is copied so the caller's list can change without affecting this depot.
			mountURLs = new ArrayList<String>(inURLs);
			flags = inFlags;
		}

		public String name() { return name; }
		public String engineMountPoint() { return engineMountPoint; }
		public String subDir() { return subDir; }
		public ArrayList<String> mountURLs() { return mountURLs; }
		
		public boolean isReadOnly() {
			// Tests bit 0 only: flags 0x3 gives true, flags 0x2 gives false.
			return (0 != (DepotFlag_ReadOnly & flags));
		}

	}

	/**
	 * One entry of a pattern group listing made by patternsReply; path is the key used for later
	 * requests, and isGroup marks entries that can be listed again with getPatternsInGroup.
	 */
	public class PatternNode {
		String name;
		String path;
		String description;
		boolean isGroup;
		
		public PatternNode(String n, String p, String d, boolean g) {
			name = n;
			path = p;
			description = d;
			isGroup = g;
		}
		
		public String name() { return name; }
		public String path() { return path; }
		public String description() { return description; }
		public boolean isGroup() { return isGroup; }
	}

	/**
	 * connectionChanged sets these from the engine's flag values; -99 is reported as
	 * ConnectionFailed there, not as RemoteSocketClosed.
	 */
	public interface ConnectionResult {
		int ConnectionOk = 0;
		int ConnectionFailed = -1;
		int AccessDenied = -98;		
		int UnsupportedProtocolVersion = -97;		
		int NoResolvedAddress = -96;		
		int RemoteSocketClosed = -99;	
		int ConnectionTimeout = -95;	
	}
	
	/**
	 * OperationOk and OperationFailed come from operationReply; OperationTimeout is only returned
	 * by the request methods themselves when waitForReply gives up.
	 */
	public interface OperationResult {
		int OperationOk = 0;
		int OperationFailed = 1;
		int OperationTimeout = 2;
	}

	/**
	 * Each reply callback compares waitState with its own constant before setting recievedReply,
	 * so a reply of another kind does not wake the pending request.
	 */
	public interface Wait {
		int Nothing = 0;
		int ConnectReply = 1;
		int DepotsReply = 2;
		int PatternsReply = 3;
		int PatternDataReply = 4;
		int OperationReply = 5;
		int SubmitJobReply = 6;
		int SubmitJobGroupReply = 7;
		int JobStatusReply = 8;
	}
	
	/**
	 * May be null; every forwarding callback checks it before use.
	 */
	ICallbackHandler callbackHandler = null;
	
	PWEngineProxy proxy;
	/**
	 * Result fields are written by reply callbacks and read by the request method after
	 * recievedReply turns true; each request overwrites them, so a caller must take what it needs
	 * before the next request.
	 */
	ArrayList<PWDepot> depotArray;
	ArrayList<PatternNode> patternArray;
	PatternData patternData;
	Job job;
	
	int operationResult;
	
	int connectionResult;

	/**
	 * Holds either an engine job ID or one of the JobID error codes from the last submit reply.
	 */
	long jobSubmitID;
	/**
	 * Starts at 1 and is replaced by the number of job IDs in each submitJobGroupReply.
	 */
	int jobSegmentCount;
	int[] segmentClientIDs;
	int[] segmentJobIDs;
	int[] segmentCodes;

    /**
     * Node ID to name, filled by nodeStarted and read by jobStarted and getNodeName.
     */
    protected Hashtable<Integer,String> nodeNames;
	
	String username;
	String password;
	
	String lastError;
	
	boolean useRunloop;
	/**
	 * Reply timeout in seconds; waitForReply multiplies it by 1000.
	 */
	int timeout;
	
	/**
	 * Because recievedReply is volatile and every callback writes it after its result field, a
	 * request that sees it true also sees the stored result.
	 */
	volatile int waitState;
	volatile boolean recievedReply;

	/**
	 * True between engineStateTransfer(true) and engineStateTransfer(false).
	 */
	boolean parsingEngineState = false;

	/**
	 * Bit 0 of Depot.flags marks a read-only depot.
	 */
	static final int DepotFlag_ReadOnly = 0x00000001;

    public EngineCtrl(int inTimeout, boolean inRunloopMode, ICallbackHandler inHandler) {
    	callbackHandler = inHandler;
    	
    	// Passing this as the Context is what routes every engine event to the callback methods of
    	// this class.
    	proxy = new PWEngineProxy(this);
		username = null;
		password = null;
		useRunloop = inRunloopMode;
		
		depotArray = null;
		patternArray = null;
		patternData = null;
		
		setLastError("");
		
		waitState = Wait.Nothing;
		// Pessimistic defaults mean a request that reads a result before any reply sees a failure
		// code, not success.
		connectionResult = ConnectionResult.ConnectionFailed;
		operationResult = OperationResult.OperationFailed;
		
        // Before any submit reply, a read of jobSubmitID yields UnspecifiedError.
        jobSubmitID = JobID.UnspecifiedError;

        jobSegmentCount = 1;
        
        segmentClientIDs = null;
        segmentJobIDs = null;
        segmentCodes = null;

		timeout = inTimeout;
		
		nodeNames = new Hashtable<Integer, String>();
    }
	
	/**
	 * Releases the proxy; the object is not reconnected here afterwards.
	 */
	public void shutdown() {
		proxy.release();
	}
	
	/**
	 * Returns a ConnectionResult code: whatever connectionChanged stored if it answered in time,
	 * otherwise ConnectionTimeout.
	 */
	public int connect(String host, int port, String user, String pass, 
            				String inName, NSImage inIcon, boolean inSSL) {
    	
    	username = user;
    	password = pass;
    
    	// waitState and recievedReply must be set before proxy.connect runs. Otherwise a fast
    	// reply would be ignored, or wrongly treated as a lost connection by connectionChanged.
    	waitState = Wait.ConnectReply;
    	recievedReply = false;
    	
    	Hashtable<String,String> inInfo = new Hashtable<String,String>(1);
    	// The client name is sent to the engine as the single entry under "client-name".
    	inInfo.put("client-name", inName);
    	
		proxy.connect(host, port, username, password, 
							inInfo, inIcon, inSSL);
    	
    	// On timeout the result is ConnectionTimeout, whatever connectionChanged may write later.
    	if (false == waitForReply()) {
    		setLastError("connect reply timeout");
    		connectionResult = ConnectionResult.ConnectionTimeout;
    	}
    	return connectionResult;
	}
	
	public void disconnect() {
		proxy.disconnect();
	}

	public String lastError() { return lastError; }

    public boolean parsingEngineState() { return parsingEngineState; }

	protected void setLastError(String inError) {
		lastError = inError;
	}
	
	protected void setCommandTimeout(int inTimeout) {
		timeout = inTimeout;
	}
	
	//
	// Call requests
	//
	//
	
	protected boolean waitForReply() {
		// Polls every 100 ms until recievedReply is true or more than timeout seconds have passed:
		// with timeout 5 it gives up after about 50 sleeps once elapsed exceeds 5000 ms. An
		// interrupt is caught and the loop keeps waiting, so an interrupt does not shorten the
		// wait.
		boolean result = true;
		Date now = new Date();
		long start = now.getTime();
		
		while (false == recievedReply) {
			Date current = new Date();
			long elapsed = current.getTime() - start;
			if (elapsed > timeout * 1000) {
				// timeout
				result = false;
				break;
			}
			// sleep 100ms
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
				// ignore
			}
		}
		return result;
	}
	
	/**
	 * Returns a copy of the depot list from depotsReply, or null with lastError set on timeout.
	 */
	public ArrayList<PWDepot> getDepots() {
		waitState = Wait.DepotsReply;
		recievedReply = false;
		// waitState and recievedReply are set before sending so that a fast depotsReply is not
		// missed.
		proxy.sendCommand(PWEngineCommand.getDepotsCommand());
		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return null;
		}
		else {
			// depotArray is only set by depotsReply. The copy means later callbacks do not
			// change the list the caller holds.
			return new ArrayList<PWDepot>(depotArray);
		}
	}

	public ArrayList<PatternNode> getPatterns() {
		waitState = Wait.PatternsReply;
		recievedReply = false;
		
		// The empty group ID is what this class sends for the top-level listing;
		// getPatternsInGroup(null) ends up here.
		proxy.sendCommand(PWEngineCommand.settingGroupContentsCommandWithGroupID(""));
		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return null;
		}
		else {
			// patternArray is null when patternsReply reported a failed request.
			if (patternArray != null)
				return new ArrayList<PatternNode>(patternArray);
			else
				return null;
		}
	}

	/**
	 * Lists one group by path; returns null on timeout or when patternsReply reported failure,
	 * otherwise a copy of patternArray.
	 */
	public ArrayList<PatternNode> getPatternsInGroupAtPath(String inPath) {
		waitState = Wait.PatternsReply;
		recievedReply = false;
		proxy.sendCommand(PWEngineCommand.settingGroupContentsCommandWithGroupID(inPath));
		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return null;
		}
		else {
			if (patternArray != null)
				return new ArrayList<PatternNode>(patternArray);
			else
				return null;
		}
	}
	
	/**
	 * A null node lists the top level; a non-group node is refused without contacting the engine,
	 * with lastError set.
	 */
	public ArrayList<PatternNode> getPatternsInGroup(PatternNode inNode) {
		if (null==inNode) {
			// request top level
			return getPatterns();
		}
		else {
			if (false == inNode.isGroup()) {
				setLastError("Pattern node is not a group");
				return null;
			}
			else {
				return getPatternsInGroupAtPath(inNode.path());
			}
		}
	}
	
	/**
	 * Returns pattern data for one path, or null on timeout or when patternDataReply received no
	 * data.
	 */
	public PatternData getPatternDataAtPath(String inPath) {		
		waitState = Wait.PatternDataReply;
		recievedReply = false;
		proxy.sendCommand(PWEngineCommand.requestSettingCommandWithSettingID(inPath));

		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return null;
		}
		else {
			// Returns the shared patternData field itself. It is null if patternDataReply reported a
			// failure.
			return patternData;
		}
	}
	
	public PatternData getPatternDataForPattern(PatternNode inNode) {
		// inNode must not be null, since its path is read before any request is sent.
		return getPatternDataAtPath(inNode.path());
	}
	
	/**
	 * Costs one round trip: it lists the group named by Utils.getParentPath and compares each
	 * entry's path with equals, returning the first match, group or pattern, or null if the
	 * listing failed or nothing matched.
	 */
	public PatternNode getPatternNodeForPath(String inPath) {
		String groupPath = Utils.getParentPath(inPath);
		ArrayList<PatternNode> nodes = getPatternsInGroupAtPath(groupPath);
		
		if (null == nodes)
			return null;

		// find node with specified path
		ListIterator it = nodes.listIterator();
		while (it.hasNext()) {
			PatternNode node = (PatternNode)it.next();
			if (node.path().equals(inPath)) {
				return node;
			}
		}
		return null;
	}

    public String getNodeName(int nodeID) { 
        // Returns null for a node ID no nodeStarted has reported.
        return nodeNames.get(nodeID);
    }
    
	/**
	 * Returns operationResult from operationReply, or OperationTimeout with lastError set.
	 */
	public int newPatternGroupWithName(String inName, String inPath) {
		waitState = Wait.OperationReply;	
		recievedReply = false;
		proxy.sendCommand(PWEngineCommand.newSettingGroupCommandWithGroupName(inName, inPath));
		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return OperationResult.OperationTimeout;
		}
		else {
			return operationResult;
		}
	}
	
	public int newPatternWithName(String inName, PatternData inData, String inGroupPath) {
		waitState = Wait.OperationReply;	
		recievedReply = false;
		
		String theData = null;
		try {
			// array() gives the buffer's whole backing array, so every byte in it is decoded,
			// whatever the position and limit. UTF-8 is a charset every JVM provides, so the catch
			// does not fire in practice and theData is set.
			theData = new String(inData.rawFormat().array(), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {			
		}

		proxy.sendCommand(PWEngineCommand.newSettingCommandWithSettingName(inName, theData, inGroupPath));
		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return OperationResult.OperationTimeout;
		}
		else {
			return operationResult;
		}
	}

	/**
	 * Same request pattern as newPatternGroupWithName, with the delete command for a group path.
	 */
	public int deletePatternGroupAtPath(String inPath) {
		waitState = Wait.OperationReply;
		recievedReply = false;
		proxy.sendCommand(PWEngineCommand.deleteSettingGroupCommandWithGroupID(inPath));
		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return OperationResult.OperationTimeout;
		}
		else {
			return operationResult;
		}
	}
		
	/**
	 * Same request pattern, deleting a single pattern by path.
	 */
	public int deletePatternAtPath(String inPath) {
		waitState = Wait.OperationReply;
		recievedReply = false;
		proxy.sendCommand(PWEngineCommand.deleteSettingCommandWithSettingID(inPath));
		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return OperationResult.OperationTimeout;
		}
		else {
			return operationResult;
		}
	}
	
	public long submitJob(String inPattern, String inSources, boolean emailOnFinish) {
		// NormalJobPriority is the default priority passed by the shorter overloads.
		return submitJob(inPattern, inSources, PWEngineProxy.Priority.NormalJobPriority, emailOnFinish);
	}
	
	public long submitJob(String inPattern, String inSources, int inPriority, boolean emailOnFinish) {
		return submitJob(inPattern, inSources, inPriority, new Hashtable<String, String>(), emailOnFinish);
	}
	
	/**
	 * Builds a display name from the last path parts of both files: sources "/in/clip.mov" with
	 * pattern "/p/h264.setting" gives "[regular] clip.mov + h264.setting".
	 */
	public long submitJob(String inPattern, String inSources, int inPriority, Hashtable<String, String> inMetaData, boolean emailOnFinish) {
		// add a single source job name
		String jobName = "[regular] ";
		File sourcesFile = new File(inSources);
		jobName += sourcesFile.getName();
		jobName += " + ";
		File patternFile = new File(inPattern);
		jobName += patternFile.getName();
		
		return submitJob(inPattern, inSources, inPriority, inMetaData, jobName, emailOnFinish);
	}
	
	/**
	 * Returns the engine job ID on success. On failure it returns a value above
	 * JobID.ErrorThreshold instead: ReplyTimeoutError when no reply comes, otherwise what
	 * submitJobReply stored.
	 */
	public long submitJob(String inPattern, String inSources, int inPriority, Hashtable<String, String> inMetaData, String inName, boolean emailOnFinish) {
		waitState = Wait.SubmitJobReply;		
		recievedReply = false;
		// The 0 argument is passed as is to newJobCommandWithName; both file paths are sent as
		// strings for the engine to open.
		proxy.sendCommand(PWEngineCommand.newJobCommandWithName(inName, inSources, inPattern, inMetaData, 0, inPriority, emailOnFinish));

		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");

			// timed out - return bogus Job ID
			return JobID.ReplyTimeoutError;
		}
		else {
			// submitJobReply has stored either the job ID or an error code above
			// JobID.ErrorThreshold.
			return jobSubmitID;
		}
	}
	
	/**
	 * The segment getters return what the last submitJobGroupReply stored; the arrays are the
	 * callback's own arrays, not copies, and are null before any group reply.
	 */
	public int getSegmentCount() {
		return jobSegmentCount;
	}
	
	public int[] getSegmentClientIDs() {
		return segmentClientIDs;
	}
	
	public int[] getSegmentJobIDs() {
		return segmentJobIDs;
	}
	
	public int[] getSegmentCodes() {
		return segmentCodes;
	}
	
	/**
	 * Shorter overloads fill in normal priority, empty metadata and a fixed job name.
	 */
	public long submitJobWithPatternData(PatternData inPattern, boolean emailOnFinish) {
		return submitJobWithPatternData(inPattern, PWEngineProxy.Priority.NormalJobPriority, emailOnFinish);
	}
	
	public long submitJobWithPatternData(PatternData inPattern, int inPriority, boolean emailOnFinish) {
		return submitJobWithPatternData(inPattern, inPriority, new Hashtable<String, String>(), emailOnFinish);
	}
	
	public long submitJobWithPatternData(PatternData inPattern, int inPriority, Hashtable<String, String> inMetaData, boolean emailOnFinish) {
		// add canned Job name
		String jobName = "[complete pattern]";
		return submitJobWithPatternData(inPattern, inPriority, inMetaData, jobName, emailOnFinish);
	}

	
	/**
	 * Unlike submitJob, the pattern is sent inline as text decoded from its raw bytes rather than
	 * as a file path.
	 */
	public long submitJobWithPatternData(PatternData inPattern, int inPriority, Hashtable<String, String> inMetaData, String inName, boolean emailOnFinish) {

		// sub Pattern Data for String
		ByteBuffer rawPattern = inPattern.rawFormat();
		String thePattern = null;
		try {
			thePattern = new String(rawPattern.array(), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {			
		}
		
		// waitState is set after decoding but still before sending, which is all the reply
		// handling needs.
		waitState = Wait.SubmitJobReply;	
		recievedReply = false;
		proxy.sendCommand(PWEngineCommand.newJobCommandWithName(inName, thePattern, inMetaData, 0, inPriority, emailOnFinish));

		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");

			// timed out - return bogus Job ID
			return JobID.ReplyTimeoutError;
		}
		else {
			return jobSubmitID;
		}
	}

	/**
	 * The reply to this request comes through submitJobGroupReply, which also fills the segment arrays.
	 * Read those arrays through the getters after this call returns.
	 */
	public long submitSnsJobWithPatternData(PatternData inPattern, int inPriority, Hashtable<String, String> inMetaData, String inName, boolean emailOnFinish, int inStartNumber, int inEndNumber, boolean inWeave) {

		// sub Pattern Data for String
		ByteBuffer rawPattern = inPattern.rawFormat();
		String thePattern = null;
		try {
			thePattern = new String(rawPattern.array(), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {			
		}
		
		// SubmitJobGroupReply means a plain submitJobReply arriving now would not wake this
		// request.
		waitState = Wait.SubmitJobGroupReply;	
		recievedReply = false;
		proxy.sendCommand(PWEngineCommand.newSnsJobCommandWithName(inName, thePattern, inMetaData, 0, inPriority, emailOnFinish, inStartNumber, inEndNumber, inWeave));

		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");

			// timed out - return bogus Job ID
			return JobID.ReplyTimeoutError;
		}
		else {
			// On success this is the first client ID from submitJobGroupReply, not a job ID.
			return jobSubmitID;
		}
	}
	
	/**
	 * Returns the shared job field built by jobStatusReply. If the reply times out, it returns
	 * null.
	 */
	public Job getJobForID(int inID) {
		waitState = Wait.JobStatusReply;	
		recievedReply = false;
		// The reply arrives in jobStatusReply, which builds the Job returned below.
		proxy.sendCommand(PWEngineCommand.jobStateCommandWithJobId(inID));

		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return null;
		}
		else {
			return job;
		}
	}
	
	/**
	 * Returns true only when operationReply reported success before the timeout.
	 */
	public boolean abortJob(int inID) {
		waitState = Wait.OperationReply;
		recievedReply = false;
		proxy.sendCommand(PWEngineCommand.abortJobCommandWithJobId(inID));
		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return false;
		}
		else {
			// return true if operationResult is 0
			return (OperationResult.OperationOk == operationResult);
		}
	}
	
	/**
	 * Same outcome rules as abortJob: false on timeout or failed operation, true only for
	 * OperationOk.
	 */
	public boolean prioritizeJob(int inID, int inPriority) {
		waitState = Wait.OperationReply;
		recievedReply = false;
		proxy.sendCommand(PWEngineCommand.prioritizeJobCommandWithJobId(inID, inPriority));
		if (false == waitForReply()) {
			// timed out
			setLastError("Operation timeout");
			return false;
		}
		else {
			// return true if operationResult is 0
			return (OperationResult.OperationOk == operationResult);
		}
	}

	//
	// Remote call back responses
	//
	//
	
	public void connectionChanged(PWEngineProxy inSelf, boolean inConnected, int inFlags, boolean inProtocolMismatch) {
		// mark result for the waiting client code
		if (inConnected) {
			// A successful connection only records ConnectionOk; lastError keeps its previous
			// text.
			connectionResult = ConnectionResult.ConnectionOk;
		}
		else {
			// Maps the engine's flag value to a result and message: -98 gives AccessDenied, -96
			// NoResolvedAddress, while -99 and any unlisted value such as -1 both give
			// ConnectionFailed.
			switch (inFlags) {
    		case -99:
    			connectionResult = ConnectionResult.ConnectionFailed;
    			setLastError("Remote socket closed");
    			break;
    		case -98:
    			connectionResult = ConnectionResult.AccessDenied;
    			setLastError("Access denied");
    			break;
    		case -97:
    			connectionResult = ConnectionResult.UnsupportedProtocolVersion;
    			setLastError("Unsupported protocol version");
    			break;
    		case -96:		
    			connectionResult = ConnectionResult.NoResolvedAddress;
    			setLastError("Could not resolve address");
    			break;
    		case -95:		
    			connectionResult = ConnectionResult.ConnectionTimeout;
    			setLastError("Connection attempt timed out");
    			break;
    		default:
    			connectionResult = ConnectionResult.ConnectionFailed;
    			setLastError("Connection failed");
    			break;
			}
		}

		// signal the waiting request
		if (Wait.ConnectReply == waitState && false == recievedReply)
			recievedReply = true;
		else {
			// report failure asynchronously
			if (callbackHandler != null) {
				// Any change that does not answer a pending connect, including a later disconnect
				// or a connected event, reaches the handler as connectionLost with the current
				// result code, which can be ConnectionOk.
				callbackHandler.connectionLost(connectionResult);
			}
		}
	}
	
	public void engineStarted(PWEngineProxy inSelf, int inMoment, String inHost)	{
		// inMoment is taken as seconds and widened before multiplying, because an int such as
		// 1700000000 times 1000 would overflow int.
		Date when = new Date((long)inMoment * 1000);
        LOCALIZE.fine(String.format("engineStarted \"Engine started\" host: %s %s%n", inHost, when.toString()));
	}
	
	public void engineStopped(PWEngineProxy inSelf, int inMoment) {
		Date when = new Date((long)inMoment * 1000);
        LOCALIZE.fine(String.format("engineStopped \"Engine stopped\" %s%n", when.toString()));
	}

	public void engineMessage(PWEngineProxy inSelf, int inID, int inLevel, String inMessage) {
        LOCALIZE.fine("engineMessage \"Engine message\" message: " + inMessage);
	}

	public void operationReply(PWEngineProxy inSelf, boolean inSuccess, String inReason) {
		// mark result for the waiting client code
		if (inSuccess) {
			// This single callback answers group and pattern creation, deletion, abort and
			// prioritize requests, all waiting on Wait.OperationReply.
			operationResult = OperationResult.OperationOk;
		}
		else {
			// The engine's reason text becomes lastError for the caller to read.
			setLastError(inReason);
			operationResult = OperationResult.OperationFailed;
		}

		// signal the waiting request
		if (Wait.OperationReply == waitState)
			recievedReply = true;
	}
	
	public void engineStateTransfer(PWEngineProxy inSelf, boolean inStarting) {
		// Only records the flag and logs; no request waits on this event.
		parsingEngineState = inStarting;
        LOCALIZE.fine("engineStateTransfer \"Parse engine state\" " + (inStarting ? "Start" : "Stop" ));
	}

	/**
	 * Users are only logged; nothing is stored.
	 */
	public void userList(PWEngineProxy inSelf, Hashtable<Integer, String> inUsers) {
        LOCALIZE.fine("userList \"Users\" called");

    	for (Map.Entry<Integer,String> entry : inUsers.entrySet()) {
    		Integer id = entry.getKey();
    		String name = entry.getValue();
            LOCALIZE.fine(String.format("User: id: %d  name: %s%n", id.intValue(), name));
    	}
	}

	/**
	 * Groups come from inContents as path to name, patterns from inNames as path to name with
	 * descriptions looked up in inComments by the same path. All groups are added before any
	 * pattern, and order within each follows Hashtable enumeration, not sorted order. A null
	 * inNames signals failure; otherwise inContents must be non-null.
	 */
	public void patternsReply(PWEngineProxy inSelf, Hashtable<String, String> inNames, Hashtable<String, String> inComments, 
											Hashtable<String, String> inContents, String inPath) {
		if (null == inNames) {
			// request failed
			patternArray = null;
			setLastError("Failed to retrive pattern group contents");
		}
		else {
			// Capacity is the total number of groups and patterns, which is exactly how many nodes
			// are added.
			patternArray = new ArrayList<PatternNode>(inContents.size() + inNames.size());
			
			// iterate over groups in contents
			Enumeration<String> groupEnum = inContents.keys();
			while (groupEnum.hasMoreElements()) {
				String groupPath = groupEnum.nextElement();
				String groupName = inContents.get(groupPath);
				PatternNode newNode = new PatternNode(groupName, groupPath, "", true);
				patternArray.add(newNode);
			}
			
			Enumeration<String> linkEnum = inNames.keys();
			while (linkEnum.hasMoreElements()) {
				// get path
				String linkPath = linkEnum.nextElement();
				
				// assist lookups with Hashtables
				String patternName = inNames.get(linkPath);
				// A path missing from inComments gives a null description.
				String patternDescription = inComments.get(linkPath);

				// create pattern node
				PatternNode newNode = new PatternNode(patternName, linkPath, patternDescription, false);
				
				patternArray.add(newNode);
			}
		}
		
		// signal the waiting request
		if (Wait.PatternsReply == waitState)
			recievedReply = true;
	}

	/**
	 * A null buffer signals failure and clears patternData, so getPatternDataAtPath returns null.
	 */
	public void patternDataReply(PWEngineProxy inSelf, ByteBuffer inData, String inPath) {
		if (null == inData) {
			// request failed
			patternData = null;
			
			setLastError("Failed to retrieve pattern data");
		}
		else {			
			// The buffer is wrapped without a copy being made here.
			patternData = new PatternData(inData);
		}
		// signal the waiting request
		if (Wait.PatternDataReply == waitState)
			recievedReply = true;
	}

	public void depotsReply(PWEngineProxy inSelf, ArrayList<PWDepot> inDepots) {
		// inDepots must be non-null; the copy detaches depotArray from the proxy's list.
		depotArray = new ArrayList<PWDepot>(inDepots);
		// signal the waiting request
		if (Wait.DepotsReply == waitState)
			recievedReply = true;
	}

	public void clientStarted(PWEngineProxy inSelf, PWClient inClient) {
        LOCALIZE.fine("clientStarted \"Client started\" client name: " + inClient.name());
	}
	
	/**
	 * Icon replies are ignored.
	 */
	public void clientIconReply(PWEngineProxy inSelf, NSImage inImage, String inInfo) {
	}

	public void clientStopped(PWEngineProxy inSelf, int inID, int inOK) {
        LOCALIZE.fine("clientStopped \"Client stopped\" clientID: " + inID);
	}

	public void clientMessage(PWEngineProxy inSelf, int inID, int inKind, int inLevel, String inMessage) {
        LOCALIZE.fine(String.format("clientMessage \"Client message\" clientID: %d, message: %s%n", inID, inMessage));
	}

	public void nodeStarted(PWEngineProxy inSelf, PWNode inNode) {
        LOCALIZE.fine("nodeStarted \"Node started\" Node name: " + inNode.name());
        // Node IDs map to names for jobStarted. A later start with the same ID overwrites the
        // earlier name.
        nodeNames.put(inNode.nodeID(), inNode.name());
	}

	public void nodeStopped(PWEngineProxy inSelf, int inID, int inOK) {
        LOCALIZE.fine("nodeStopped \"Node stopped\" nodeID: " + inID);
	}

	public void nodeMessage(PWEngineProxy inSelf, int inID, int inKind, int inLevel, String inMessage) {
        LOCALIZE.fine(String.format("nodeMessage \"Node message\" nodeID: %d, message: %s%n", inID, inMessage));
	}

	/**
	 * Always reports State.Created with Reason.Unspecified; the engine's inState is not passed on.
	 */
	public void jobCreated(PWEngineProxy inSelf, PWJob inJob, int inState) {

		if (callbackHandler != null) {
			callbackHandler.jobSubscription(inJob.jobID(), State.Created, Reason.Unspecified);
		}
	}

	/**
	 * Only the job ID reaches the handler; group, user, parent and priority are dropped.
	 */
	public void jobQueued(PWEngineProxy inSelf, int inJobID, int inJobGroupID, int inUserID, int inParent, int inPriority) {

		// queued
		if (callbackHandler != null) {
			callbackHandler.jobSubscription(inJobID, State.Queued, Reason.Unspecified);
		}		
	}

	public void jobStarted(PWEngineProxy inSelf, int inJobID, int inJobGroupID, int inNodeID) {

		// running on node with name
		if (callbackHandler != null) {
			callbackHandler.jobSubscription(inJobID, State.Running, Reason.Unspecified);
			// Node 7 known as "render-a" is reported as "7:render-a"; an unknown node or an empty
			// name leaves just "7".
			String name = Integer.toString(inNodeID);
			// if there's a node name, append it to the ID
			String nodeInfo = nodeNames.get(inNodeID);
			if (nodeInfo != null) {
				if (nodeInfo.length() > 0) {
					name += ":";
					name += nodeInfo;
				}
			}
			callbackHandler.nodeAssignment(inJobID, name);
		}

	}
    
	/**
	 * Uses the two-argument jobSubscription, passing the engine's reason without a state.
	 */
	public void jobProgress(PWEngineProxy inSelf, int inJobID, int inJobGroupID, int inReason) {

		// Stopped
		if (callbackHandler != null) {
			callbackHandler.jobSubscription(inJobID, inReason);
		}
	}
    
    public void jobInput(PWEngineProxy inSelf, int inJobID, int inGroupID, Object inInputs) {
        LOCALIZE.fine("jobInput \"Job input\" jobID: " + inJobID);
    }
    
    public void jobOutput(PWEngineProxy inSelf, int inJobID, int inGroupID, PWMovieInfo inInfo) {
        LOCALIZE.fine("jobOutput \"Job output\" jobID: " + inJobID);

		if (callbackHandler != null) {
			// Only the file name from the movie info is forwarded.
			callbackHandler.jobOutputFile(inJobID, inInfo.filename);
		}
    }

    public void jobStopped(PWEngineProxy inSelf, int inJobID, int inJobGroupID, int inStreamID, Double inFps, Double inBitrate, Double inProgress) {

		if (callbackHandler != null) {
			// The stream ID is passed in the reason position of jobSubscription.
			callbackHandler.jobSubscription(inJobID, State.Stopped, inStreamID);
		}
    }
    
    public void jobDropped(PWEngineProxy inSelf, int inJobID, int inJobGroupID, int inReason) {

		// Finished
		if (callbackHandler != null) {
			// Reason.Finish gives Finished; any other reason, for example Cancel (7), gives Failed
			// with that reason.
			if (Reason.Finish == inReason) {
				callbackHandler.jobSubscription(inJobID, State.Finished, inReason);
			}
			else {
				callbackHandler.jobSubscription(inJobID, State.Failed, inReason);
			}
		}
    }
    
    /**
     * Archive and expiry events are only logged.
     */
    public void jobArchived(PWEngineProxy inSelf, int inJobID, int inJobGroupID, int inState) {
        LOCALIZE.fine("jobArchived \"Job archived\" jobID: " + inJobID);
    }

    public void jobExpired(PWEngineProxy inSelf, int inJobID, int inJobGroupID, int inState) {
        LOCALIZE.fine("jobExpired \"Job expired\" jobID: " + inJobID);
    }

    public void jobMessageReceived(PWEngineProxy inSelf, int inJobID, int inJobGroupID, int inLevel, String inMessage) {
		// report message
		if (callbackHandler != null) {
			// Level and text are passed through unchanged.
			callbackHandler.jobMessage(inJobID, inLevel, inMessage);
		}
    }

	/**
	 * Replaces the shared job field with a fresh Job, mapping each engine stage to a Status. Every
	 * Started entry gets the job's current progress, not progress at that moment, and a stage
	 * outside the five listed adds no entry, so the history can be shorter than the engine's.
	 */
	public void jobStatusReply(PWEngineProxy inSelf, PWJob inJob) {
		job = new Job(inJob.name(), inJob.properties());
		
		ArrayList<PWJobState> pwjStates = inJob.history();
		ArrayList<Status> stateArray = new ArrayList<Status>(pwjStates.size());
		
		ListIterator iterator = pwjStates.listIterator();
		while (iterator.hasNext()) {
			PWJobState pwjState = (PWJobState)iterator.next();
			Status status = new Status();
			
			// map the job stage to a state
			switch (pwjState.stage()) {
            case PWJobStage.Created:
            	status.setState(State.Created);
            	stateArray.add(status);
            	break;
            case PWJobStage.Queued: 
            	status.setState(State.Queued);
            	stateArray.add(status);
            	break;
            case PWJobStage.Started:
            	status.setState(State.Running);
            	status.setProgress(inJob.progress());
            	stateArray.add(status);
            	break;
            case PWJobStage.Stopped:
            	status.setState(State.Stopped);
            	status.setReason(pwjState.reason());
            	stateArray.add(status);
            	break;
            case PWJobStage.Dropped:
            	status.setReason(pwjState.reason());
            	// Dropped entries keep their reason and become Finished only for Reason.Finish,
            	// matching jobDropped.
            	if (Reason.Finish == pwjState.reason()) {
					status.setState(State.Finished);
            	}
            	else {
            		status.setState(State.Failed);
            	}
            	stateArray.add(status);
            	break;
			}
		}

		job.setHistory(stateArray);
		// signal the waiting request
		if (Wait.JobStatusReply == waitState)
			recievedReply = true;
	}
	
	public void submitJobReply(PWEngineProxy inSelf, int inJobID, int inError) {
		// Resetting first means an error code other than 0, 1 or 2, for example 3, leaves
		// UnspecifiedError.
		jobSubmitID = JobID.UnspecifiedError;
		
		switch (inError) {
		case 0:
			// OK
			jobSubmitID = inJobID;
			break;
		case 1:
			// Failed to load pattern
			jobSubmitID = JobID.LoadPatternError;
			setLastError("Failed to load setting");
			break;
		case 2:
			// No depot
			jobSubmitID = JobID.NoDepotError;
			setLastError("Failed to find depot");
			break;
		}
		
		// signal the waiting request
		if (Wait.SubmitJobReply == waitState)
			recievedReply = true;
	}

	public void submitJobGroupReply(PWEngineProxy inSelf, int inError, int[] inClientIDs, int[] inJobIDs, int[] inErrors) {
		jobSubmitID = JobID.UnspecifiedError;
		// The arrays are stored before the error is checked, so the segment getters reflect this
		// reply even on failure; inJobIDs must be non-null.
		jobSegmentCount = inJobIDs.length;
		segmentClientIDs = inClientIDs;
		segmentJobIDs = inJobIDs;
		segmentCodes = inErrors;
		
		switch (inError) {
		case 0:
			// OK - use first Client ID
			// the Job IDs will refered to with calls to get Job state
			jobSubmitID = inClientIDs[0];
			break;
		case 1:
			// Failed to load pattern
			jobSubmitID = JobID.LoadPatternError;
			setLastError("Failed to load setting");
			break;
		case 2:
			// No depot
			jobSubmitID = JobID.NoDepotError;
			setLastError("Failed to find depot");
			break;
		}
		
		// signal the waiting request
		if (Wait.SubmitJobGroupReply == waitState)
			recievedReply = true;
	}

	/**
	 * Receives asynchronous events from the callback methods above: connection loss, job state
	 * changes, node assignment, output files and job messages.
	 */
	public interface ICallbackHandler {

		public void connectionLost(int inReason);
		public void jobMessage(int inJobID, int inLevel, String inMessage);
		public void jobOutputFile(int inJobID, String inFilePath);
		public void jobSubscription(int inJobID, int inReason);
		public void jobSubscription(int inJobID, int inState, int inReason);
		public void nodeAssignment(int inJobID, String inNodeInfo);
		
	}

	// create regular instance
	public static EngineCtrl engineCtrlWithTimeout(int inTimeout, EngineCtrl.ICallbackHandler inHandler) {
		// The factory always turns runloop mode off.
		return new EngineCtrl(inTimeout, false, inHandler);
	}

	public PatternData patternDataWithRawFormat(ByteBuffer inRawFormat) {
		// Wraps raw bytes as PatternData locally, without any engine request.
		return new PatternData(inRawFormat);
	}
	
}
