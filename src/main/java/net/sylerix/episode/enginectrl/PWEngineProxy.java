/*
 * Runs a TCP client session with a job-processing engine. It opens the socket, authenticates,
 * reads a byte stream on a background thread, splits the stream into commands and turns each
 * command into a call on the Context listener. Incoming bytes go from receiveDataTask into
 * handleData, which assembles a 16-byte header plus payload into a PWEngineCommand and hands it to
 * handleCommand. handleCommand uses the parse helpers to decode clients, nodes, jobs and users.
 * Outgoing requests go through sendCommand with the same header layout, while the framing fields,
 * the socket and the shutdown flag are shared between the caller's thread and the reader thread.
 * Failures end in disconnectFromError, which retries while numReconnects stays positive.
 */
package net.sylerix.episode.enginectrl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Logger;

public class PWEngineProxy
{
    /**
     * All connection, protocol and parse diagnostics in this class go here: fine level traces
     * connection attempts and severe level reports failures.
     */
    private static Logger LOCALIZE = Logger.getLogger("net.sylerix.flip.engine.Localize");

    /**
     * Sent as the id field of the Auth command, through the protocolVersion field.
     */
    public static final int PROTOCOL_VERSION = 3;
    
    /**
     * Error id used by release; disconnectFromError sends no final connectionChanged callback for
     * this id.
     */
    public static final int PWEngineProxy_Release = -101;

	/**
	 * The two phases of handleData's framing: first collecting the 16 header bytes, then
	 * collecting the payload whose length the header announced.
	 */
	public interface CommandState
	{
		public static final int FixedData = 0;
		public static final int VariableData = 1;
	}

	public interface Severity
	{
		public static final int Debug = 0;
		public static final int Info = 1;
		public static final int Notice = 2;
		public static final int Warning = 3;
		public static final int Error = 4;
		public static final int Critical = 5;
		public static final int Alert = 6;
		public static final int Emergency = 7;
	}

	public interface Priority
	{
		public static final int LowJobPriority = 0;
		public static final int NormalJobPriority = 500;
		public static final int HighJobPriority = 65535;
	}
	
    /**
     * Header size in bytes: four 32-bit fields on the wire, in the order type, id, param and data
     * size.
     */
    public static final int PWEngineCommand_FixedBufNumBytes = 16;

    /**
     * Collects header bytes that may arrive split over several reads. cmdBufCounter is the fill
     * index and is reset to 0 whenever a header completes or a connection is made.
     */
    byte[] fixedCmdBuf = new byte[PWEngineCommand_FixedBufNumBytes];
    byte cmdBufCounter;
    /**
     * Holds a CommandState value. Together with cmdBufCounter and currentCommand it is framing
     * state that survives between handleData calls.
     */
    byte cmdBufState;
    /**
     * Command whose payload is still being collected; null between commands.
     */
    PWEngineCommand currentCommand;
    
	Context context;
    
    int protocolVersion;

    SocketChannel socket;
	String host;
    int port;
    String username;
    String password;
    Hashtable<String, String> clientInfo;
    NSImage clientIcon;
    /**
     * When true, connect follows the Auth command with a ReqState request.
     */
    boolean requestStateOnConnect;

    /**
     * Read by the reader thread on each loop pass. disconnectFromError sets it so the loop exits,
     * and connect clears it before starting a new reader.
     */
    boolean shutdown = false;

    /**
     * Remaining automatic reconnect attempts. Each attempt made by reconnect(Object) decrements
     * it, and zero disables retries.
     */
    int numReconnects;
    
    public static int protocolVersion()
    {
    	return PROTOCOL_VERSION;
    }
	
    public void setUsername(String aUsername)
    {
        username = aUsername;
    }
    
    public void setPassword(String aPassword)
    {
        password = aPassword;
    }
    
    public void setClientInfo(Hashtable<String, String> info)
    {
        // Stores a copy, so later changes to the caller's table do not alter what the next connect
        // sends; info must not be null.
        clientInfo = new Hashtable<String, String>(info);
    }
    
    public void setClientIcon(NSImage image)
    {
        clientIcon = image;
    }

    /**
     * Listener for everything the engine reports. Calls made from handleCommand run on whatever
     * thread feeds handleData, which after connect is the reader thread, so implementations are
     * called off the caller's thread.
     */
    public interface Context
    {
        void connectionChanged(PWEngineProxy proxy, boolean state, int reason, boolean aboutToReconnect);
        void engineStarted(PWEngineProxy proxy, int engineBuildId, String engineBuildDate);
        void engineStopped(PWEngineProxy proxy, int activityRating);
        void engineMessage(PWEngineProxy proxy, int activityLevel, int activityRating, String activityMessage);
        void operationReply(PWEngineProxy proxy, boolean success, String info);
        void engineStateTransfer(PWEngineProxy proxy, boolean transferState);
        void userList(PWEngineProxy proxy, Hashtable<Integer, String> usersTable);
        void patternsReply(PWEngineProxy proxy, Hashtable<String, String> usersAddresses, Hashtable<String, String> usersNodes, Hashtable<String, String> usersTable, String engineBuildDate);
        void patternDataReply(PWEngineProxy proxy, ByteBuffer iconBuffer, String info);
        void depotsReply(PWEngineProxy proxy, ArrayList<PWDepot> depotsArray);
        void clientStarted(PWEngineProxy proxy, PWClient client);
        void clientIconReply(PWEngineProxy proxy, NSImage icon, String info);
        void clientStopped(PWEngineProxy proxy, int messageCode, int severity);
        void clientMessage(PWEngineProxy proxy, int messageCode, int severity, int type, String message);
        void nodeStarted(PWEngineProxy proxy, PWNode node);
        void nodeStopped(PWEngineProxy proxy, int messageCode, int severity);
        void nodeMessage(PWEngineProxy proxy, int jobId, int reason, int nodeId, String nodeInfo);
        void jobCreated(PWEngineProxy proxy, PWJob job, int param);
        void jobQueued(PWEngineProxy proxy, int jobId, int reason, int nodeId, int messageCode, int severity);
        void jobStarted(PWEngineProxy proxy, int jobId, int reason, int nodeId);
        void jobProgress(PWEngineProxy proxy, int jobId, int reason, int nodeId);
        void jobInput(PWEngineProxy proxy, int jobId, int reason, Object movieName);
        void jobOutput(PWEngineProxy proxy, int jobId, int reason, PWMovieInfo movieInfo);
        void jobStopped(PWEngineProxy proxy, int jobId, int reason, int nodeId, Double progress, Double speed, Double remainingTime);
        void jobDropped(PWEngineProxy proxy, int jobId, int reason, int nodeId);
        void jobArchived(PWEngineProxy proxy, int jobId, int reason, int nodeId);
        void jobExpired(PWEngineProxy proxy, int jobId, int reason, int nodeId);
        void jobMessageReceived(PWEngineProxy proxy, int jobId, int reason, int nodeId, String outputName);
        void jobStatusReply(PWEngineProxy proxy, PWJob pwjob);
        void submitJobReply(PWEngineProxy proxy, int nodeId, int status);
        void submitJobGroupReply(PWEngineProxy proxy, int status, int jobsTicket[], int jobsId[], int jobsState[]);
    }

    void setHost(String address)
    {
        host = address;
    }

    void setPort(int port_)
    {
        port = port_;
    }

    public void setNumReconnects(int n)
    {
        numReconnects = n;
    }

    public int numReconnects()
    {
        return numReconnects;
    }

    /**
     * A new proxy has no socket and numReconnects is 0, so a failed connect will not retry until
     * setNumReconnects is called.
     */
    public PWEngineProxy(Context context)
    {
    	this.context = context;
    	
        this.protocolVersion = PWEngineProxy.PROTOCOL_VERSION;
        
        this.socket = null;
        this.host = null;
        this.username = null;
        this.password = null;
        this.clientInfo = null;
        this.requestStateOnConnect = false;
    }
    
    /**
     * Closes without retry and, because of the release error id, without notifying the listener.
     */
    protected void release()
    {
        disconnectFromError(PWEngineProxy_Release, false);
    } 
    
    /**
     * Feeds raw bytes into the two-phase framer. The buffer is read straight from its backing
     * array, from index 0 up to limit, so it must be array-backed with its data starting at index
     * 0, as the flipped buffer from receiveDataTask is. A header or payload cut across calls
     * resumes where it stopped. For example, take a 20-byte read whose header announces 10 data
     * bytes: 16 bytes complete the header, the state switches to VariableData, the remaining 4 go
     * to the command, and the next read supplies the other 6.
     */
    public void handleData(ByteBuffer buffer) // receiving data
    {
		byte[] ptr = buffer.array(); 
    	int len = buffer.limit(); 
        byte c;

        // The outer loop lets one buffer hold several commands, switching between the two phases
        // until every byte is consumed.
        int i = 0;
        while (i < len)
        {
            switch (cmdBufState)
            {
                case CommandState.FixedData:
                    {
                        while (i < len)
                        {
                            c = ptr[i++];
                            fixedCmdBuf[cmdBufCounter++] = c;

                            // The header is complete once 16 bytes are collected. Its fields are
                            // read with ByteBuffer's default big-endian order and then passed
                            // through Utils.EndianU32_BtoN.
                            if (cmdBufCounter >= fixedCmdBuf.length)
                            {
                                ByteBuffer cmdBuffer = ByteBuffer.wrap(fixedCmdBuf);
                                int cmdType = cmdBuffer.getInt();	
                                int cmdId = cmdBuffer.getInt();
                                int cmdParam = cmdBuffer.getInt();	
                                int cmdDataSize = cmdBuffer.getInt();
                                
                                // The constructor takes id, type, param, size, while the wire
                                // order is type, id, param, size.
                                currentCommand = new PWEngineCommand(
                                		Utils.EndianU32_BtoN(cmdId), 
                                		Utils.EndianU32_BtoN(cmdType),
                                		Utils.EndianU32_BtoN(cmdParam),
                                		Utils.EndianU32_BtoN(cmdDataSize));
                            	
                                // A header announcing zero payload bytes is already a complete
                                // command, dispatched at once without entering VariableData.
                                if (0 ==currentCommand.cmdDataSize()) //empty commands
                                {
                                    handleCommand(currentCommand);                                    
                                    currentCommand = null;
                                }
                                else
                                {
                                    // The break below leaves the inner loop, so the outer loop
                                    // re-enters the switch and routes the remaining bytes to the
                                    // payload phase.
                                    cmdBufState = (byte) CommandState.VariableData;
                                }
                                // Reset on both paths so the next header fills from index 0.
                                cmdBufCounter = 0;
                                break;
                            }
                        }
                        break;
                    }
                case CommandState.VariableData:
                    {
                        // fill up the data
                        int numFreshDataBytes = len - i;							// bytes left in data stream
                        // appendBytes copies up to numFreshDataBytes from the current index and
                        // reports back, through the wrapper, the index after the bytes it took. A
                        // true result means the payload is complete, and any bytes past that index
                        // belong to the next header.
                        IntWrapper eatenBytes = new IntWrapper(i);
                        boolean done = currentCommand.appendBytes(numFreshDataBytes, ptr, eatenBytes);
                        i = eatenBytes.getValue();
                        
                        if (done)
                        {
                            handleCommand(currentCommand);                        
                            currentCommand = null;

                            // Back to header collection; cmdBufCounter was already zeroed when
                            // this command's header completed.
                            cmdBufState = (byte) CommandState.FixedData;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    // command types are four-character codes
    public void handleCommand(PWEngineCommand cmd)
    {
    	// Dispatches one complete command to the Context listener by its type. Payloads are parsed
    	// from a ByteBuffer wrapped around the command data and consumed strictly in order by the
    	// PWEngineCommand read helpers, so each case must read fields in exactly the order they
    	// appear in the stream. For most job, node and client events the header id carries the job
    	// or client id and the header param carries a status or reason.
    	ByteBuffer cmdData = null;
    	if (null != cmd.cmdData())
    		cmdData = ByteBuffer.wrap(cmd.cmdData());

    	switch (cmd.cmdType())
        {
            case PWEngineEvent.AbortJob:
                {
                    // Param 0 is success; any other value reports a generic failure.
                    if (0 != cmd.cmdParam()) {
                        context.operationReply(this, false, "Failed");
                    }
                    else {
                        context.operationReply(this, true, "OK");
                    }
                    break;
                }
            case PWEngineEvent.AccessAllowed:
                {
                    // Successful authentication is the point at which the listener sees the
                    // connection as up, with reason 0 and no pending reconnect.
                    context.connectionChanged(this, true, 0, false);
                    break;
                }
            case PWEngineEvent.ClientIcon:
                {
                    // On failure the payload holds only an info string. On success it holds a
                    // string followed by an image buffer, and a missing buffer yields a null icon.
                    if (0 != cmd.cmdParam()) //failed
                    {
                        context.clientIconReply(this, null, PWEngineCommand.readString(cmdData));
                    }
                    else
                    {
                        String buildDate = PWEngineCommand.readString(cmdData);
                        ByteBuffer iconBuffer = PWEngineCommand.readBuffer(cmdData);
                        NSImage engineIcon = null;
                        if (null != iconBuffer)
                        	engineIcon = new NSImage(iconBuffer);
                        context.clientIconReply(this, engineIcon, buildDate);
                    }
                    break;
                }
            case PWEngineEvent.CancelJob:
                if (0 != cmd.cmdParam()) {
                    context.operationReply(this, false, "Failed");
                }
                else {
                    context.operationReply(this, true, "OK");
                }
                break;
            // Accepted and ignored, so this type does not reach the unknown-event log at the end
            // of the switch.
            case PWEngineEvent.Clients:
                break;
            case PWEngineEvent.ClientMsg:
                {
                    int type = PWEngineCommand.readUInt32(cmdData);
                    String message = PWEngineCommand.readString(cmdData);
                    context.clientMessage(this, cmd.cmdId(), cmd.cmdParam(), type, message);
                    break;
                }
            case PWEngineEvent.ClientStop:
                {
                    context.clientStopped(this, cmd.cmdId(), cmd.cmdParam());
                    break;
                }
            case PWEngineEvent.ClientStart:
                {
                    PWClient newClient = parseClient(cmdData);
                    context.clientStarted(this, newClient);
                    break;
                }
            case PWEngineEvent.AccessDenied:
                {
                    // The rejection kind is in the header id. Command and protocol mismatches
                    // close with error -97 and a bad login with -98, both without retry. Other
                    // kinds are ignored and the socket stays open.
                    switch (cmd.cmdId())
                    {
                        case PWEngineEvent_AuthResponse.WrongCommand:
                        case PWEngineEvent_AuthResponse.ProtocolMismatch:
                            LOCALIZE.severe("Flip Accelerator: response: WrongCommand or ProtocolMismatch");
                            disconnectFromError(-97, false);
                            break;
                        case PWEngineEvent_AuthResponse.WrongLogin:
                            LOCALIZE.severe("Flip Accelerator: response: WrongLogin");
                            disconnectFromError(-98, false);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case PWEngineEvent.Depots:
                {
                    // Each depot record is three strings, a flags word and a counted list of
                    // directory strings.
                    int depotsCount = PWEngineCommand.readUInt32(cmdData);
                    ArrayList<PWDepot> depotsArray = new ArrayList<PWDepot>(capacityFor(depotsCount, cmdData));
                    for (int j = 0; j < depotsCount; j++)
                    {
                        String shareName = PWEngineCommand.readString(cmdData);
                        String depotPath = PWEngineCommand.readString(cmdData);
                        String depotHost = PWEngineCommand.readString(cmdData);
                        int flags = PWEngineCommand.readUInt32(cmdData);
                        int directoriesCount = PWEngineCommand.readUInt32(cmdData);
                        ArrayList<String> directoriesArray = new ArrayList<String>(capacityFor(directoriesCount, cmdData));
                        for (int k = 0; k < directoriesCount; k++)
                        {
                        	String directory = PWEngineCommand.readString(cmdData);
                            directoriesArray.add(directory);
                        }
                        // Only bit 0 of flags is used; for example flags 5 gives connected and
                        // flags 4 gives not connected.
                        boolean isConnected = (1 & flags) != 0;
                        depotsArray.add(new PWDepot(shareName, depotPath, depotHost, directoriesArray, isConnected));
                    }
                    context.depotsReply(this, depotsArray); 
                    break;
                }
            case PWEngineEvent.DeleteSetting:
            {
                boolean stateApproval = false;
                String message = "OK";
                // Param 0 approves; known nonzero codes get a specific message, and anything else
                // reports an unknown failure. The other setting replies below follow the same
                // pattern.
                switch (cmd.cmdParam())
                {
                case 0: // success
                	stateApproval = true;
                    break;

                case 1:
                    message = "Illegal ID";
                    break;

                default:
                    message = "Unknown failure";
                    break;
                }
                context.operationReply(this, stateApproval, message);
			    break;
            }
            case PWEngineEvent.DeleteSettingGroup:
            {
                boolean stateApproval = false;
                String message = "OK";
                switch (cmd.cmdParam())
                {
                case 0: // success
                	stateApproval = true;
                    break;

                case 1:
                    message = "Illegal group ID";
                    break;

                default:
                    message = "Unknown failure";
                    break;
                }
                context.operationReply(this, stateApproval, message);
			    break;
            }
            case PWEngineEvent.EngineMsg:
                {
                    // The listener receives the header param as the activity level and the
                    // payload's first word as the severity.
                    int severity = PWEngineCommand.readUInt32(cmdData); 
                    String infoMessage = PWEngineCommand.readString(cmdData);
                    context.engineMessage(this, cmd.cmdParam(), severity, infoMessage);
                    break;
                }
            case PWEngineEvent.JobArchive:
                {
                    int nodeId = PWEngineCommand.readUInt32(cmdData);
                    context.jobArchived(this, cmd.cmdId(), cmd.cmdParam(), nodeId);
                    break;
                }
            case PWEngineEvent.JobCreate:
                {
                    // The header param is passed on unchanged as the callback's extra argument.
                    PWJob job = parseJob(cmdData);
                    context.jobCreated(this, job, cmd.cmdParam());
                    break;
                }
            case PWEngineEvent.JobDrop:
                {
                    int nodeId = PWEngineCommand.readUInt32(cmdData);
                    context.jobDropped(this, cmd.cmdId(), cmd.cmdParam(), nodeId);
                    break;
                }
            case PWEngineEvent.JobExpire:
                {
                    int nodeId = PWEngineCommand.readUInt32(cmdData);
                    context.jobExpired(this, cmd.cmdId(), cmd.cmdParam(), nodeId);
                    break;
                }
            case PWEngineEvent.JobInput:
                {
			        	// Movie info is built from the whole command rather than from the wrapped
			        	// payload buffer.
			        	PWMovieInfo movieInfo = new PWMovieInfo(cmd);
			        	context.jobInput(this, cmd.cmdId(), cmd.cmdParam(), movieInfo);
                    break;
                }
            case PWEngineEvent.JobMsg:
                {
                    int nodeId = PWEngineCommand.readUInt32(cmdData);
                    String outputName = PWEngineCommand.readString(cmdData);
                    context.jobMessageReceived(this, cmd.cmdId(), cmd.cmdParam(), nodeId, outputName);
                    break;
                }
            case PWEngineEvent.Job:
                {
	                // Failure is reported as a null job, so the listener can tell it apart from a
	                // parsed status.
	                if (0 != cmd.cmdParam()) // failed
	                    context.jobStatusReply(this, null);
	                else {
	                    PWJob job = parseJob(cmdData);
	                    context.jobStatusReply(this, job);
	                }
                    break;
                }
            case PWEngineEvent.JobOutput:
                {
                    PWMovieInfo movieInfo = new PWMovieInfo(cmd);
                    context.jobOutput(this, cmd.cmdId(), cmd.cmdParam(), movieInfo);
                    break;
                }
            case PWEngineEvent.JobProgress:
                {
                    int nodeId = PWEngineCommand.readUInt32(cmdData);
                    context.jobProgress(this, cmd.cmdId(), cmd.cmdParam(), nodeId);
                    break;
                }
            case PWEngineEvent.JobQueue:
                {
                    // Three words follow in the payload, in the order node id, message code,
                    // severity.
                    int nodeId = PWEngineCommand.readUInt32(cmdData);
                    int messageCode = PWEngineCommand.readUInt32(cmdData);
                    int severity = PWEngineCommand.readUInt32(cmdData);
                    context.jobQueued(this, cmd.cmdId(), cmd.cmdParam(), nodeId, messageCode, severity);
                    break;
                }
            case PWEngineEvent.JobStart:
                {
                    int reason = PWEngineCommand.readUInt32(cmdData);
                    context.jobStarted(this, cmd.cmdId(), cmd.cmdParam(), reason);
                    break;
                }
            case PWEngineEvent.JobStop:
                {
                    int nodeId = PWEngineCommand.readUInt32(cmdData);
                    // Three 64-bit floats follow the node id, in the order progress, speed,
                    // remaining time, and are boxed into Double for the callback.
                    double progr = PWEngineCommand.readFloat64(cmdData);
                    double speed = PWEngineCommand.readFloat64(cmdData);
                    double remainTime = PWEngineCommand.readFloat64(cmdData);

                    context.jobStopped(this, cmd.cmdId(), cmd.cmdParam(), nodeId, progr, speed, remainTime);
                    break;
                }
            case PWEngineEvent.NodeMsg:
                {
                    int nodeId = PWEngineCommand.readUInt32(cmdData);
                    String nodeInfo = PWEngineCommand.readString(cmdData);
                    context.nodeMessage(this, cmd.cmdId(), cmd.cmdParam(), nodeId, nodeInfo);
                    break;
                }
            case PWEngineEvent.Nodes:
                {
                    // Each node in the list is reported as its own nodeStarted call, the same as a
                    // single NodeStart.
                    int nodesCount = PWEngineCommand.readUInt32(cmdData);
                    for (int i = 0; i < nodesCount; i++)
                    {
                    	PWNode newNode = parseNode(cmdData);
                        context.nodeStarted(this, newNode);
                    }
                    break;
                }
            case PWEngineEvent.NewSetting:
            {
                boolean stateApproval = false;
                String message = "OK";
                switch (cmd.cmdParam())
                {
                case 0: // success
                	stateApproval = true;
                    break;

                case 1:
                    message = "Illegal name";
                    break;

                case 2:
                    message = "Illegal ID";
                    break;

                default:
                    message = "Unknown failure";
                    break;
                }
                context.operationReply(this, stateApproval, message);
			
			    break;
            }
            case PWEngineEvent.NewSettingGroup:
            {
                boolean stateApproval = false;
                String message = "OK";
                switch (cmd.cmdParam())
                {
                case 0: // success
                	stateApproval = true;
                    break;

                case 1:
                    message = "Illegal group name";
                    break;
                case 2:
                    message = "Illegal group ID";
                    break;
                default:
                    message = "Unknown failure";
                    break;
                }
                
                context.operationReply(this, stateApproval, message);

                break;
            }
            case PWEngineEvent.NodeStop:
                {
                    context.nodeStopped(this, cmd.cmdId(), cmd.cmdParam());
                    break;
                }
            case PWEngineEvent.NodeStart:
                {
                    PWNode newNode = parseNode(cmdData);
                    context.nodeStarted(this, newNode);
                    break;
                }
            case PWEngineEvent.PrioritizeJob:
                if (0 != cmd.cmdParam()) {
                    context.operationReply(this, false, "Failed");
                }
                else {
                    context.operationReply(this, true, "OK");
                }
                break;
            case PWEngineEvent.Setting:
                {
                    // A failure carries only an info string. Success carries the info string
                    // followed by a raw data buffer, which is passed to the listener unparsed.
                    if (0 != cmd.cmdParam())
                    {
                        context.patternDataReply(this, null, PWEngineCommand.readString(cmdData));
                    }
                    else
                    {
                        String info = PWEngineCommand.readString(cmdData);
                        ByteBuffer iconBuffer = PWEngineCommand.readBuffer(cmdData);
                    	context.patternDataReply(this, iconBuffer, info);
                    }

                    break;
                }
            case PWEngineEvent.SettingGroupContDesc:
            case PWEngineEvent.SettingGroupContents:
                {
                    // On failure the three tables are null, and the single string is passed in the
                    // build-date position.
                    if (0 != cmd.cmdParam()) //failed
                    	context.patternsReply(this, null, null, null, PWEngineCommand.readString(cmdData));
                    else
                    {
                        String engineBuildDate = PWEngineCommand.readString(cmdData);

                        // The first table stores string pairs as read, key then value; a repeated
                        // key keeps its last value.
                        int usersCount = PWEngineCommand.readUInt32(cmdData);
                        Hashtable<String,String> usersTable = new Hashtable<String,String>(capacityFor(usersCount, cmdData));
                        for (int j = 0; j < usersCount; j++)
                            usersTable.put(
                            		PWEngineCommand.readString(cmdData), 
                            		PWEngineCommand.readString(cmdData));

                        // only the first command type carries a node per user
                        int dictCount = PWEngineCommand.readUInt32(cmdData);
                        Hashtable<String,String>usersAddresses = new Hashtable<String,String>(capacityFor(dictCount, cmdData));
                        Hashtable<String,String>usersNodes = new Hashtable<String,String>(capacityFor(dictCount, cmdData));
                        for (int j = 0; j < dictCount; j++)
                        {
                        	String user = PWEngineCommand.readString(cmdData);
                        	String address = PWEngineCommand.readString(cmdData);
                            // An empty string is stored for every user when the command type is
                            // SettingGroupContents.
                            String node = "";
                            if (cmd.cmdType() == PWEngineEvent.SettingGroupContDesc)
                                node = PWEngineCommand.readString(cmdData);
                            usersAddresses.put(user, address);
                            usersNodes.put(user, node);
                        }
                        context.patternsReply(this, usersAddresses, usersNodes, usersTable, engineBuildDate);
                    }
                    break;
                }
            case PWEngineEvent.SubmitJob:
                {
                    // The header id is reported as the node id, and the param is reduced to a
                    // status. Params 0, 1 and 2 pass through, and any other value, such as 7 or a
                    // negative one, becomes 3.
                    int nodeId = cmd.cmdId();
                    int status = 0;
                    switch (cmd.cmdParam()) {
                        case 0:
                            break;
                        case 1:
                            status = 1;
                            break;
                        case 2:
                            status = 2;
                            break;
                        default:
                            status = 3;
                            break;
                    }
                    context.submitJobReply(this, nodeId, status);
                    break;
                }
            case PWEngineEvent.SnsSubmitJobGroup:
                {
                    int status = 0;
                    switch (cmd.cmdParam()) {
                        case 0:
                            break;
                        case 1:
                            status = 1;
                            break;
                        case 2:
                            status = 2;
                            break;
                        default:
                            status = 3;
                            break;
                    }

                    int jobsCount = PWEngineCommand.readUInt32(cmdData);
                    // Each entry is three 4-byte words, so the count can be at most a twelfth of
                    // the remaining bytes. With 30 bytes left, 3 entries are rejected as an
                    // underflow while 2 are accepted, and negative counts are rejected before any
                    // array is allocated.
                    if (jobsCount < 0 || jobsCount > cmdData.remaining() / 12)
                        throw new BufferUnderflowException();
                    int jobsTicket[] = new int[jobsCount];
                    int jobsId[] = new int[jobsCount];
                    int jobsState[] = new int[jobsCount];

                    for (int j = 0; j < jobsCount; j++)
                    {
                    	// The stream order per entry is id, ticket, state, while the callback
                    	// takes tickets before ids.
                    	jobsId[j] = PWEngineCommand.readUInt32(cmdData);
                    	jobsTicket[j] = PWEngineCommand.readUInt32(cmdData);
                    	jobsState[j] = PWEngineCommand.readUInt32(cmdData);
                    }

                    context.submitJobGroupReply(this, status, jobsTicket, jobsId, jobsState);
                    break;
                }
            case PWEngineEvent.EngineState:
                {
                    // The true and false notifications bracket the snapshot. This lets the
                    // listener tell that the engineStarted, userList, clientStarted, nodeStarted
                    // and jobCreated calls between them come from one state transfer.
                    context.engineStateTransfer(this, true);
                    parseState(cmd);
                    context.engineStateTransfer(this, false);
                    break;
                }
            case PWEngineEvent.Users:
                {
                    // Any exception while parsing the user list is caught and dropped. A malformed
                    // list therefore produces no userList call and does not propagate out of
                    // handleData.
                    try
                    {
                        parseUsers(cmdData);
                    }
                    catch (Exception e)
                    {
                    }
                    break;
                }
            default:
                {
                	// Prints the type as four characters, most significant byte first; for example
                	// 0x41424344 is logged as 'ABCD'.
                	int cmdType = cmd.cmdType();
                    String type = String.format("%c%c%c%c",
                    		(cmdType>>24), 
                    		(0xFF&(cmdType>>16)),
                    		(0xFF&(cmdType>>8)),
                    		(0xFF&cmdType));
                	LOCALIZE.severe(String.format("Flip Accelerator Error: unknown event '%s'%n", type));
                    break;
                }
        }
    }

	/**
	 * Bounds a collection's initial capacity by zero and by the bytes left in the buffer, so a
	 * huge or negative count read from the stream neither preallocates a huge table nor makes the
	 * constructor throw. For example, count 1000000 with 40 bytes remaining gives 40, count -3
	 * gives 0, and a null buffer gives 0. The callers' loops still run to the declared count.
	 */
	private static int capacityFor(int count, ByteBuffer buffer)
	{
		int available = (null == buffer) ? 0 : buffer.remaining();
		return Math.max(0, Math.min(count, available));
	}

	/**
	 * Reads a counted list of id and name pairs and reports it as one table; a repeated id keeps
	 * its last name. parseState also calls it on the shared snapshot buffer, so it must consume
	 * exactly the user records.
	 */
	public void parseUsers(ByteBuffer aBuffer)
	{
		int usersCount = PWEngineCommand.readUInt32(aBuffer);
		Hashtable<Integer,String> usersTable = new Hashtable<Integer,String> (capacityFor(usersCount, aBuffer));
		for (int i = 0; i < usersCount; i++)
		{
			int id = PWEngineCommand.readUInt32(aBuffer);
			String userName = PWEngineCommand.readString(aBuffer);
			usersTable.put(new Integer(id), userName);
		}
		context.userList(this, usersTable );
	}

    /**
     * The stream order is id, host, node, user, then a dictionary, while the PWClient constructor
     * takes host, id, user, node.
     */
    public PWClient parseClient(ByteBuffer aBuffer)
    {
    	int id = PWEngineCommand.readUInt32(aBuffer);
        String host = PWEngineCommand.readString(aBuffer);
        int node = PWEngineCommand.readUInt32(aBuffer);
        int user = PWEngineCommand.readUInt32(aBuffer);

        Hashtable<String, String> info = PWEngineCommand.readDictionary(aBuffer);
        return new PWClient(host, id, user, node, info);
    }

    /**
     * Nine fields are kept. The two trailing 32-bit words are skipped so the buffer ends at the
     * start of the next record when nodes are read in a list.
     */
    public PWNode parseNode(ByteBuffer aBuffer)
    {
        int id = PWEngineCommand.readUInt32(aBuffer);
        String name = PWEngineCommand.readString(aBuffer);
        int group = PWEngineCommand.readUInt32(aBuffer);
        int addr = PWEngineCommand.readUInt32(aBuffer);
        String path = PWEngineCommand.readString(aBuffer);
        int addSClasses = PWEngineCommand.readUInt32(aBuffer);
        long memTotal = PWEngineCommand.readUInt64(aBuffer);
        long memDisp = PWEngineCommand.readUInt64(aBuffer);
        long memFree = PWEngineCommand.readUInt64(aBuffer);
        PWEngineCommand.skipUInt32(aBuffer);
        PWEngineCommand.skipUInt32(aBuffer);

        return new PWNode(name, id, group, addr, path, addSClasses, memTotal, memDisp, memFree);
    }

    /**
     * Decodes one job record: id, group, priority, a counted option table, a counted list of
     * client ids, a counted list of state entries, and a closing progress and node pair. It leaves
     * the buffer just past the record so callers can read the next field or job.
     */
    public PWJob parseJob(ByteBuffer aBuffer)
    {
        int id = PWEngineCommand.readUInt32(aBuffer);
        int groupId = PWEngineCommand.readUInt32(aBuffer);
        int prio = PWEngineCommand.readUInt32(aBuffer);

        int optionsCount = PWEngineCommand.readUInt32(aBuffer);
        Hashtable<String, String> options= new Hashtable<String, String>(capacityFor(optionsCount, aBuffer));
        for (int i = 0; i < optionsCount; i++)
        {
            String key = PWEngineCommand.readString(aBuffer);
            String value = PWEngineCommand.readString(aBuffer);
            options.put(key, value);
        }

        int clientsCount = PWEngineCommand.readUInt32(aBuffer);
        ArrayList <Integer> clients = new ArrayList<Integer>(capacityFor(clientsCount, aBuffer));
        for (int i = 0; i < clientsCount; i++)
        {
            int client = PWEngineCommand.readUInt32(aBuffer);
            clients.add(new Integer(client));
        }

        PWJob newJob = new PWJob(id, groupId, options, clients);
        newJob.setPrio(prio);

        // Each state entry is three words in the order state, node, time, and entries are added to
        // the job in stream order.
        int states = PWEngineCommand.readUInt32(aBuffer);
        for (int i = 0; i < states; i++)
        {
            int state = PWEngineCommand.readUInt32(aBuffer);
            int node = PWEngineCommand.readUInt32(aBuffer);
            int time = PWEngineCommand.readUInt32(aBuffer);
            newJob.addStateWithTime(state, node, time);
        }

        // the second value comes first in the stream
        int progress = PWEngineCommand.readUInt32(aBuffer);
        int node = PWEngineCommand.readUInt32(aBuffer);
        newJob.setProgress(node, progress);
        return newJob;
    }

    /**
     * Jobs come in three counted groups, and each job is reported through jobCreated with param 0.
     * Only entries in the second group carry a node id after the job record, and it is stored on
     * the job before the callback.
     */
    public void parseJobs(ByteBuffer aBuffer)
    {
        int wrongCount = PWEngineCommand.readUInt32(aBuffer);
        for (int j = 0; j < wrongCount; j++)
        {
            PWJob jobWrong = parseJob(aBuffer);
            context.jobCreated(this, jobWrong, 0);
        }

        int runningCount = PWEngineCommand.readUInt32(aBuffer);
        for (int j = 0; j < runningCount; j++)
        {
            PWJob jobRunning = parseJob(aBuffer);
            int parNodeId = PWEngineCommand.readUInt32(aBuffer);
            jobRunning.setNodeID(parNodeId);
            context.jobCreated(this, jobRunning, 0);
        }

        int waitingCount = PWEngineCommand.readUInt32(aBuffer);
        for (int j = 0; j < waitingCount; j++)
        {
            PWJob jobWaiting = parseJob(aBuffer);
            context.jobCreated(this, jobWaiting, 0);
        }
    }

    /**
     * Reads the full engine snapshot in a fixed order from one buffer: build date and build id,
     * then users, clients, nodes and the three job groups. engineStarted is called before any list
     * is read.
     */
    public void parseState(PWEngineCommand cmd)
    {
        ByteBuffer cmdData = ByteBuffer.wrap(cmd.cmdData());

        String buildDate = PWEngineCommand.readString(cmdData);
        int buildID = PWEngineCommand.readUInt32(cmdData);

        context.engineStarted(this, buildID, buildDate);

        // the users list
        parseUsers(cmdData);    

        // the clients list
        int clientsCount = PWEngineCommand.readUInt32(cmdData);
        for (int i = 0; i < clientsCount; i++)
        {
            PWClient newClient = parseClient(cmdData);
            context.clientStarted(this, newClient);
        }

        // the nodes list
        int nodesCount = PWEngineCommand.readUInt32(cmdData);
        for (int i = 0; i < nodesCount; i++)
        {
        	PWNode newNode = parseNode(cmdData);
            context.nodeStarted(this, newNode);
        }

        // the node jobs
        parseJobs(cmdData);
    }

    /**
     * Opens a non-blocking channel and polls finishConnect, so the attempt can be abandoned after
     * 10 seconds; the poll loop does not sleep. Failures map to error ids: -95 for the timeout,
     * -96 for an unresolved host, -97 for an unsupported address type and -98 for other I/O
     * errors. All of them ask disconnectFromError to retry. username must be set, since its length
     * sizes the Auth buffer.
     */
    public void connect()
    {
        boolean connected = false;
    	LOCALIZE.fine(String.format("Flip Accelerator: attempt to connect to host: %s port %d%n", host, port));
        
        try
        {
            socket = SocketChannel.open();
            socket.configureBlocking(false);
			socket.connect(new InetSocketAddress(host, port));

			// poll until connected, giving up after 10 seconds
			Date startDate = new Date();
			while (!connected)
			{
				if (socket.finishConnect())
				{
					LOCALIZE.fine("Flip Accelerator: Socket connection established");
					connected = true;
					// Switching back to blocking mode makes the reader thread's read wait for
					// data.
					socket.configureBlocking(true);
				}
				else
				{
					if (new Date().getTime() - startDate.getTime() > 10000) // 10s
					{
				    	LOCALIZE.severe("Flip Accelerator Error: socket connect failed: timeout");
			            disconnectFromError(-95, true);
			            return;
					}
				}
			}
        }
        catch (UnresolvedAddressException e)
        {
        	LOCALIZE.severe(e.toString());
            disconnectFromError(-96, true);
            return;
        }
        catch (UnsupportedAddressTypeException e)
        {
        	LOCALIZE.severe(e.toString());
            disconnectFromError(-97, true);
            return;
        }
        catch (IOException e)
        {
        	LOCALIZE.severe(e.toString());
            disconnectFromError(-98, true);
            return;
        }

        if (null != socket && connected)
        {
        	// shutdown must be cleared before the reader starts, or the new loop would exit at
        	// once after an earlier disconnect.
        	shutdown = false;
        	startReceiveDataTask();
            // Header state is reset for the new stream so leftovers from a previous connection are
            // not mixed in.
            cmdBufCounter = 0;
            cmdBufState = (byte) CommandState.FixedData;  // fixed length expected                    
            // The Auth payload carries the hex SHA-1 digest rather than the plain password, or an
            // empty string when none is set.
            String crypted = getCryptedStringFrom(password);
            
            // Capacity is the sum of the parts' sizes plus slack. The parts are appended in a
            // fixed order: username, password digest, client info dictionary, icon.
            ByteBuffer connectInfo = ByteBuffer.allocate(32 // extra space
                + (5 + username.length())
                + (5 + crypted.length())
                + Utils.getSize(clientInfo)
                + (clientIcon != null ? clientIcon.size() : 0)
            	);

            PWEngineCommand.appendString(username, connectInfo);
            PWEngineCommand.appendString(crypted, connectInfo);
            PWEngineCommand.appendDictionary(clientInfo, connectInfo);
            PWEngineCommand.appendImage(clientIcon, connectInfo);
            // Flip sets the limit to the written length, so the command carries only the bytes
            // actually appended.
            connectInfo.flip();
            
            // The protocol version travels in the header id slot of the Auth command.
            this.sendCommand(new PWEngineCommand(protocolVersion, PWEngineCommand.Cmd.Auth, 0, connectInfo));
            
            // The state request is sent right after Auth, without waiting for AccessAllowed.
            if (requestStateOnConnect)
            	sendCommand(new PWEngineCommand(0, PWEngineCommand.Cmd.ReqState, 1, 0));
        }
        else
        {
        	disconnectFromError(-98, true);
        }
    }

    /**
     * Acts only when retries remain, the previous socket is gone, and host, username and password
     * are known. Each call that proceeds spends one retry before connecting.
     */
    public void reconnect(Object aTimer)
    {
        if (0 < numReconnects && null == socket && null != host && null != username && null != password)
        {
            numReconnects--;
            connect();
        }
    }

    /**
     * Central teardown for every failure and for explicit disconnects. It sets shutdown so the
     * reader loop stops, then closes the socket, which makes a read blocked on another thread fail
     * with AsynchronousCloseException. With retry requested and attempts left, the listener hears
     * aboutToReconnect true, this thread sleeps 2 seconds, and reconnect runs on the same thread;
     * a failing connect comes back here. For example, with numReconnects 3 and an unreachable
     * host, three more attempts are made, and the fourth failure sends the final callback with
     * aboutToReconnect false.
     */
    public void disconnectFromError(int errorId, boolean reconnect)
    {

        shutdown = true;
        try
        {
			if (socket != null)
			{
				socket.close();
				// Nulling the field lets reconnect, which requires a null socket, open a new
				// channel, and makes sendCommand drop commands in the meantime.
				socket = null;
			}
		}
        catch (IOException e)
        {
	    	LOCALIZE.severe("Flip Accelerator Error: error closing socket: " + e.toString());
		}

        if (reconnect && 0 < numReconnects)
        {
            context.connectionChanged(this, false, errorId, true);

            try
            {
                // An interruption is ignored and the reconnect still follows.
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
			{
            	
			}
            reconnect();
        }
        else if (PWEngineProxy_Release != errorId)
        {
            // Without a retry, the listener hears a final disconnection carrying the error id,
            // except for the release id.
            context.connectionChanged(this, false, errorId, false);
        }
    }

    /**
     * Returns the lowercase hex SHA-1 of the password's bytes, 40 characters when hashed, with
     * each byte padded to two digits; for example byte 0x0A becomes "0a". A null or empty password
     * gives an empty string, and if SHA-1 is unavailable the password itself is returned.
     */
    public String getCryptedStringFrom(String password)
    {
        if (null == password || 0 == password.length())
        {
            return "";
        }
    
        byte[] buf = new byte[password.length()];
    	byte[] bytes = password.getBytes();

    	MessageDigest digest = null;
        try
		{
            digest = MessageDigest.getInstance("SHA-1");
		}
        catch (NoSuchAlgorithmException e)
        {
        	return password;
		}
        digest.reset();
        digest.update(bytes);
        bytes = digest.digest();
    
        String result = "";
        for (byte b : bytes)
        {
        	String hex = Integer.toHexString(0xFF & b);
            if (hex.length()==1) hex = '0' + hex;
        	result +=  hex;
        }
        
        return result;
    }

    /**
     * Maps reason codes 0 through 9 to short labels; any other code, negative ones included, gives
     * "unknown".
     */
    public static String getReasonString(int reason)
    {
        switch (reason)
        {
	        case 0:
	            return "unspecified";
	        case 1:
	            return "no-start";
	        case 2:
	            return "bad-com";
	        case 3:
	            return "bad-job";
	        case 4:
	            return "fail";
	        case 5:
	            return "crash";
	        case 6:
	            return "lost";
	        case 7:
	            return "cancel";
	        case 8:
	            return "abort";
	        case 9:
	            return "finish";
	        default:
	            return "unknown";
        }
    }

//
// public interface member functions
//
    public void disconnect()
    {
        // Clearing the retry budget first makes any later reconnect call refuse to reopen the
        // session. The listener then gets connectionChanged with error id -100.
        numReconnects = 0;
        disconnectFromError(-100, false);
    } 

    /**
     * Stores every connection parameter before connecting so that later automatic reconnects reuse
     * them. clientInfo must not be null because setClientInfo copies it.
     */
    public void connect(String address, int port, String username, String password, 
    					Hashtable<String,String> clientInfo, NSImage clientIconRef,
    					boolean autoStateReceive)
    {
        setHost(address);
        setPort(port);
        setUsername(username);
        setPassword(password);
        setClientInfo(clientInfo);
        setClientIcon(clientIconRef);
        requestStateOnConnect = autoStateReceive;
        connect();
    }

    public void reconnect()
    {
        reconnect(null);
    } 

    /**
     * Frames a command the same way handleData parses one: four big-endian header words in the
     * order type, id, param, size, each passed through Utils.EndianU32_NtoB, followed by the
     * payload. Without a socket the command is dropped silently, and write errors are only logged.
     */
    public void sendCommand(PWEngineCommand cmd)
    {
        int dataLen = cmd.cmdDataSize();
        ByteBuffer buffer = ByteBuffer.allocate(16 + dataLen);
        
        buffer.putInt(Utils.EndianU32_NtoB(cmd.cmdType()));
        buffer.putInt(Utils.EndianU32_NtoB(cmd.cmdId()));
        buffer.putInt(Utils.EndianU32_NtoB(cmd.cmdParam()));
        buffer.putInt(Utils.EndianU32_NtoB(cmd.cmdDataSize()));

        // A command without payload sends only the 16 header bytes.
        if (dataLen > 0)
        	buffer.put(cmd.cmdData());

        if (socket != null) 
        {
    		try
			{
        		// Flip makes the write start at index 0 and stop after the last byte put.
        		buffer.flip();
				socket.write(buffer);
			}
			catch (IOException e)
			{
		    	LOCALIZE.severe("Flip Accelerator Error: sendCommand: " + e.toString());
			}
        }
    } 

    /**
     * Starts one new thread per successful connect to run the read loop; the thread object is not
     * kept.
     */
    public void startReceiveDataTask()
	{
		new Thread() {
			@Override
			public void run() { receiveDataTask(); }
		   }.start();
	}
	
    /**
     * Reader loop. Each pass allocates a fresh 1024-byte buffer, blocks in read, and hands any
     * bytes to handleData, so all Context callbacks for incoming commands run on this thread. End
     * of stream calls disconnectFromError with -99 and retry, which sleeps and reconnects on this
     * thread before it returns.
     */
    public void receiveDataTask()
    {
    	while (!shutdown)
    	{
        	ByteBuffer cmdData = ByteBuffer.allocate(1024);
    		try
			{
        		cmdData.clear();
				int nbytes = socket.read(cmdData);

	    	    if (nbytes > 0)
	    	    {
	    	    	cmdData.flip();
	    	    	handleData(cmdData);
	    	    }
	    	    else if (nbytes < 0)
	    	    {
	    	    	disconnectFromError(-99, true);
	    	    	return;
	    	    }
			}
    		catch (AsynchronousCloseException e)
    		{
    	    	// A close from another thread while this thread is blocked in read lands here.
    	    	// During an intended shutdown nothing is logged, and the loop condition then ends
    	    	// the thread.
    	    	if (!shutdown)
    	    		LOCALIZE.severe("Flip Accelerator Error: ERROR in receiveDataTask: " + e.toString());
    		}
    		catch (IOException e)
			{
		    	LOCALIZE.severe("Flip Accelerator Error: ERROR in receiveDataTask: " + e.toString());
		    	// If shutdown is already set, teardown has happened elsewhere and the thread just
		    	// exits.
		    	if (!shutdown)
		    		disconnectFromError(-99, true);
		    	return;
			}
    	}
    }
}
