/*
 * Builds XML command documents for a Florical server from an MDML message, posts them over HTTP
 * and checks the server's reply. transferRequest finds the Florical notify among the recipient
 * accounts' factories and reads its host, port, method and timecode settings. For each content it
 * collects the source URL, size, target URL and labels, builds a request with
 * setupTransferRequest, sends it with sendFloricalCommand and validates it with
 * checkFloricalResponse. It then stores the generated transfer id in a label on that content.
 * setupTransferComplete builds a separate completion request, the remaining helpers turn paths and
 * timecodes into Florical form, and a "debug" system preference makes requests and responses get
 * written as XML files beside that path.
 */
package net.sylerix.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.Constants;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Document;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Filter;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Notify;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Product;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Setup;
import net.sylerix.mdml.TimeValue;
import net.sylerix.mdml.URLParser;
import net.sylerix.mdml.Uuid;

public class FloricalProtocol {

	/**
	 * The only shared state is this static logger: log() writes at SEVERE, info() at INFO and
	 * debug() at FINE, all under the engine notify logger name.
	 */
	private static Logger NOTIFY = Logger.getLogger("net.sylerix.flip.engine.Notify");



	/*
	 *  Private logging functions
	 */
	private void log(String s) {
		NOTIFY.log(Level.SEVERE, s);
	}

	private void log(String s, Throwable t) {
		NOTIFY.log(Level.SEVERE, s, t);
	}

	private void info(String s) {
		NOTIFY.log(Level.INFO, s);
	}

	private void debug(String s) {
		NOTIFY.log(Level.FINE, s);
	}
	
	
	/**
	 * Returns true as soon as any notify in any recipient account's factory carries the Florical
	 * notify UUID. A notify whose UUID fails to parse ends the search with false, even when a
	 * later notify would have matched.
	 */
	public boolean checkFloricalNotify(Message msg){
		Factory factory;
	    Notify[] notifys;
	    Account[] accounts;
	    
		accounts = msg.getEnvelope().getTo().getAccounts();
  
	    for (int a = 0; a < accounts.length; a++) {
	    	factory = accounts[a].getFactory();
		    notifys = factory.getNotifys();
		    for (int i = 0; i < notifys.length; i++) {
		    	try {
		    		Uuid uuid = new Uuid(notifys[i].getUuid());
                    if(uuid.equals("{4EDA51A2-D361-4f2b-BBB1-B3DB22F5EB76}")) {	    
                   		return true;
                    }
		    	}
		    	catch(java.text.ParseException ex) {
		    		return false;
		    	}
		    }
	    }
	    return false;
        
	}	
	   
	
    
	/**
	 * Each content of the message is validated, sent, checked and tagged in turn. A failure on one
	 * content throws at once, so earlier contents have already been sent and labelled and later
	 * ones are never sent.
	 */
	public void transferRequest(Message message) throws FloricalException {
		String host,port;
		String method;
		Factory factory = null;
	    Notify notify = null;
	    Account[] accounts;
       
		accounts = message.getEnvelope().getTo().getAccounts();
  
	    // After this loop, factory holds the last account's factory, which is later used for the
	    // target URL and the trim filter search. notify keeps the last matching entry across all
	    // accounts, and a UUID parse failure resets it to null.
	    for (int a = 0; a < accounts.length; a++) {
	    	factory = accounts[a].getFactory();
		    Notify[] notifys = factory.getNotifys();
		    for (int i = 0; i < notifys.length; i++) {
		    	try {
		    		Uuid uuid = new Uuid(notifys[i].getUuid());
                    if(uuid.equals("{4EDA51A2-D361-4f2b-BBB1-B3DB22F5EB76}")) {	    
		            	notify = notifys[i];
                    }
		    	}
		    	catch(java.text.ParseException ex) {
            		notify = null;
		    	}
		    }
	    }
	    // With no Florical notify found, nothing is sent for any content.
	    if(notify == null)
	    	throw new FloricalException("Florical Notify not specified");

            try {
        		// A message that already carries an exception is skipped without error, before any
        		// setup parameter is checked.
        		if(message.getException() != null)
        		    return;
                /*
                 *  Get the florical Notify Parameters
                 */

            	Setup setup = notify.getSetup();
            	
            	host  = null;
            	// host, port and method are required Setup parameters: a missing parameter or a
            	// null value raises a FloricalException naming it.
            	Parameter _host = setup.getParameter("host");
            	if(_host != null)
               	    host   = _host.getValue();
            	if(host == null)
    	    		throw new FloricalException("Server not specified");

                Parameter _port = setup.getParameter("port");
            	port  = null;
            	if(_port != null)
            		port = _port.getValue();
                if(port == null)
    	    		throw new FloricalException("Port not specified");

                Parameter _method = setup.getParameter("method");
                method  = null;
            	if(_method != null)
            		method = _method.getValue();
            	if(method == null)
    	    		throw new FloricalException("Method not specified");

            	// tcoverride is optional and defaults to false. When it is true, its nested
            	// tcformat parameter must exist: the value "Drop Frame" (case ignored) selects
            	// drop frame and any other value selects non-drop. Both flags only matter at 29.97
            	// and 59.94 fps in makeFloricalTimecode.
            	boolean timecodeOverride = false;
                Parameter parameterTcOverride = setup.getParameter("tcoverride");
            	if (parameterTcOverride != null) {
            		timecodeOverride = parameterTcOverride.getValueAsBoolean(false);
            	}

            	boolean overridedDropFrame = false;
            	if (timecodeOverride) {
            		Parameter parameterTcOverrideTcType = parameterTcOverride.getParameter("tcformat");
		            overridedDropFrame =  parameterTcOverrideTcType.getValue().compareToIgnoreCase("Drop Frame") == 0;
            	}
            	
            	debug("FloricalProtocol::transferRequest overrideTC " + timecodeOverride + " overrideToDF " + overridedDropFrame);

		        /*
		         * Process each content
		         */
	       	Content[] contents = message.getParcel().getContents();
       	    for (int c = 0; c < contents.length; c++) {
		    	
		        URLParser src,dst;
		        Label spot,agency;
		        long filesize = 0L;
		    	if((src = getSourceURL(contents[c])) == null)
	    	    	throw new FloricalException("No src files in message");
		    	// getFileSizeEstimate returns 0 only when the content has no files, so this check
		    	// catches an empty file list. An unset size (-1) comes back as 1 and passes.
		    	filesize = getFileSizeEstimate(contents[c]);
		    	if(filesize == 0)
	    	    	throw new FloricalException("Content is missing input file element");
		    	
		    	if((dst = getTargetURL(factory,contents[c])) == null)
    	    		throw new FloricalException("No target file in message");
		    	
		    	// Labels are found by UUID through getLabel. The spot, house and trim labels are
		    	// required, and each missing one raises its own named error.
		    	if((spot = getLabel(contents[c],"{09657B42-86F4-40af-A608-239B218651EB}")) == null)
    	    		throw new FloricalException("Content is missing 'spot' metadata label");

		    	if((agency = getLabel(contents[c],"{6ED441E8-F73B-428b-B30A-C718666EC199}")) == null)
    	    		throw new FloricalException("Content is missing 'house' metadata label");

		    	Label trimLabel;
		    	if((trimLabel = getLabel(contents[c],"{DED3C9D7-7BF4-40cf-A3E6-473742A8757E}")) == null)
    	    		throw new FloricalException("Content is missing 'playback/trim' metadata label");

		        // The flag is true when any filter of any processor in the factory carries the
		        // trim filter UUID. Unparseable filter UUIDs are only logged. It is recomputed for
		        // every content, although it depends only on the factory.
		        boolean trimFilterPresent = false;
		    	net.sylerix.mdml.Process[] processors = factory.getProcessors();
		        for (int p = 0; p < processors.length; p++) {
			        Filter[] filters = processors[p].getFilters();
			
			        for (int j = 0; j < filters.length; j++) {
				    	try {
				    		Uuid uuid = new Uuid(filters[j].getUuid());
                            if(uuid.equals("{582F6326-8B4A-4AB2-ADD1-CA6E9F718641}")) {	    
                            	trimFilterPresent = true;
                            	info("Trim Filter is present");
                            }
				    	}
				    	catch(java.text.ParseException ex) {
		                	info("Trim Filter is NOT present, Filter parse exception caught!");
				    	}
			        }
		        }
		    	
		    	Label metadataLabel;

		    	// This label is optional, and a null result is passed on unchanged.
		    	metadataLabel = getLabel(contents[c],"{ED4ABE3E-410E-4d78-B960-BCECA6E95156}");

		    	
		    	/*
		    	 * Construct the command Request Document
		    	 */
		    	Document commandRequest = setupTransferRequest(src,dst,spot,agency,trimLabel,metadataLabel,filesize,trimFilterPresent,timecodeOverride, overridedDropFrame);
		        
	            /*
	             * Send the command Request
	             */
	            try {
	            	// checkFloricalResponse throws unless the status starts with "accept", so the
	            	// labelling below runs only after an accepted reply.
	            	String response = sendFloricalCommand(host,port,method, commandRequest);
	            	checkFloricalResponse(response,"transferrequest");
	            } catch (FloricalException ex) {
	            		throw ex;
	            }
	        	
	        	/*
	             * Remember the transfer Id inside the Message Content
	             */
	            /*<element name="transferid" type="uuid">${uuid}</element>*/
	            Element xfrid = commandRequest.getFirstDecendant(Element.class,"transferid");
	            /*
	             * Validate transferId
	             */
	            if(xfrid == null)
	            	throw new FloricalException("transferId missing from Florical command");		        	
	            /* 
	             * Make sure we don´t create multiple labels! 
	             * which would confuse the "Get Label" function above...
	             */
	        	Label floricalLabel;
	        	// An existing Florical label is reused so each content keeps at most one, since
	        	// getLabel returns only the first match. Its uuid parameter is overwritten with
	        	// the new transfer id. If the label has no uuid parameter, the id is not stored at
	        	// all.
	        	if((floricalLabel = getLabel(contents[c],"{CE11C7C1-F38B-4986-8D5C-2C925031D015}")) == null) {
	        		floricalLabel = Constants.getFloricalLabel();
	        		Parameter _uuid = floricalLabel.getParameter("uuid");
	        		if(_uuid != null)
	        			_uuid.setValue(xfrid.getText());
	        		contents[c].addLabel(floricalLabel);
	        	} else {
	        		Parameter _uuid = floricalLabel.getParameter("uuid");
	        		if(_uuid != null)
	        			_uuid.setValue(xfrid.getText());
	        	}
		    }		
        }				
        catch(FloricalException ex){
     	    throw ex;
        }
        catch(MdmlException ex){
            // FloricalException passes through unchanged, while MDML errors are rewrapped with
            // their localized message.
            throw new FloricalException(ex.getLocalizedMessage());
        }
	}

	
	  /**
	   * Requires an "isci" parameter on spot and a "house" parameter on agency. The spot's
	   * "duration" parameter must exist, and the term label must have an "editor" parameter. The
	   * trim start defaults to zero at the duration's rate, the trim end defaults to the spot
	   * duration, and the segment duration d is end minus start in binary units at the start's
	   * rate.
	   */
	  public Document setupTransferRequest(URLParser src, URLParser dst, Label spot,
			  Label agency, Label term, Label metadata, long fileSize, boolean trimFilterPresent, boolean timecodeOverride, boolean overrideToDf) throws FloricalException
	  {
		  String iSciCode = null;
		  Parameter _isci = spot.getParameter("isci");
		  if(_isci != null)
			  iSciCode = _isci.getValue();
		  if(iSciCode == null)
			  throw new FloricalException("Missing ISCI code");
		  
		  String houseId = null;
		  Parameter _house = agency.getParameter("house");
		  if(_house != null)
			  houseId = _house.getValue();
		  if(houseId == null)
			  throw new FloricalException("Missing House ID");
		  
		  String oob = null;
		  Parameter _oob = spot.getParameter("title");
		  if(_oob != null)
			  oob = _oob.getValue();
		  if(oob == null)
			  oob = iSciCode;
		  
		  // sonm is always zero at the duration's rate, and tdur starts as the full spot duration.
		  TimeValue dur = new TimeValue(spot.getParameter("duration").getValue());
		  TimeValue sonm = new TimeValue("00:00:00:00",dur.getRate());
		  TimeValue tdur = new TimeValue(spot.getParameter("duration").getValue());
		  
		  Parameter _startTime = term.getParameter("editor").getParameter("start");
		  String startTime = null;
		  if(_startTime != null)
		    startTime = _startTime.getValue();
		  TimeValue s = null;
		  if(startTime == null)
			  s = new TimeValue("00:00:00:00",dur.getRate());
		  else
			s = new TimeValue(startTime);
		  Parameter _endTime = term.getParameter("editor").getParameter("end");
		  String endTime = null;
		  if(_endTime != null)
		    endTime = _endTime.getValue();
		  TimeValue e = null;
		  if(endTime == null)
			  e = new TimeValue(spot.getParameter("duration").getValue());
		  else
			e = new TimeValue(endTime);
		  TimeValue d = new TimeValue(e.getBinary()-s.getBinary(),s.getRate(),false);
		  
		  /*
		   * If Trim filter is present, there is no need to include tdur to this calculations.
		   * Trim always set start at 0 and duration is calculated with trim values... 
		   */
		  if(trimFilterPresent) {
		      // With a trim filter present, the segment starts at zero and the total length equals
		      // the trimmed duration. Otherwise "som" stays zero, "totallength" is the full spot
		      // duration and "start" is the trim start.
		      s = sonm;
		      tdur = d;
		  }
		  
		  String sonmTc = sonm.toTimeCode();
		  String tdurTc = tdur.toTimeCode();
		  String startTc = s.toTimeCode();
		  String durTc = d.toTimeCode();
		  // The rate of tdur picks the timecode suffix for all four timecodes, even though s and d
		  // may carry their own rates.
		  double fps = tdur.getRate();
		  
		  Document commandRequest;
		  try {
			  commandRequest = new Document("commandrequest");
		  }
		  catch(MdmlException ex) {
			  throw new FloricalException("Mdml Exception");
		  }
		  
		  commandRequest.setAttribute("name","Command Request");
		  commandRequest.setAttribute("description","Request to Florical");
		  commandRequest.setAttribute("type","commandrequest");
		  commandRequest.setAttribute("uuid",new Uuid().toString());
	      
	      /*<element name="transferrequest" type="">*/
		  Element xfrrequest = commandRequest.createChild(Element.class,"transferrequest");
		  xfrrequest.setAttribute("name","Transfer Request");
	      /*<element name="sourceurl" type="url">${sourceurl}</element>*/
		  Element srcurl = xfrrequest.createChild(Element.class,"sourceurl");
		  srcurl.setAttribute("name","Source URL");
		  srcurl.setAttribute("type","url");
		  // Backslash paths become forward-slash URLs through makeFloricalURL, with the same
		  // conversion applied to the target at dsturl.
		  srcurl.setText(makeFloricalURL(src));
	      /*<element name="targeturl" type="url">${targeturl}</element>*/
		  Element dsturl = xfrrequest.createChild(Element.class,"targeturl");
		  dsturl.setAttribute("name","Target URL");
		  dsturl.setAttribute("type","url");
		  dsturl.setText(makeFloricalURL(dst));
	      /*<element name="transferid" type="uuid">${uuid}</element>*/
		  Element transferId = xfrrequest.createChild(Element.class,"transferid");
		  transferId.setAttribute("name","Transfer ID");
		  transferId.setAttribute("type","uuid");
		  // This new transfer id is separate from the document uuid, and it is the value
		  // transferRequest reads back and stores on the content.
		  transferId.setText(new Uuid().toString());
	      /*<element name="asset" type="">*/
		  Element asset = xfrrequest.createChild(Element.class,"asset");
		  asset.setAttribute("name","Asset");
	      /*<element name="origin" type="text"></element>*/
		  Element origin = asset.createChild(Element.class,"origin");
		  origin.setAttribute("name","Origin of Asset");
		  origin.setAttribute("type","text");
		  origin.setText("unknown");
	      /*<element name="som" type="time"/>*/
		  Element tcSonm = asset.createChild(Element.class,"som");
		  tcSonm.setAttribute("name","Start of Message");
		  tcSonm.setAttribute("type","time");
		  try {
			  tcSonm.setText(makeFloricalTimecode(sonmTc,fps, timecodeOverride, overrideToDf));
		  }
		  catch(FloricalException ex)
		  {
			  throw ex;
		  }
	      /*<element name="totallength" type="time"></element>*/
		  Element ttlLen = asset.createChild(Element.class,"totallength");
		  ttlLen.setAttribute("name","Total Length");
		  ttlLen.setAttribute("type","time");
		  try {
			  ttlLen.setText(makeFloricalTimecode(tdurTc, fps, timecodeOverride, overrideToDf));
		  }
		  catch(FloricalException ex)
		  {
			  throw ex;
		  }
          /*<element name="filesize" type="unsigned"></element>*/
		  Element eFileSize = asset.createChild(Element.class,"filesize");
		  eFileSize.setAttribute("name","File Size");
		  eFileSize.setAttribute("type","unsigned");
		  // fileSize comes from getFileSizeEstimate, so it is at least 1 here.
		  eFileSize.setText(new Long(fileSize).toString());
	      /*<element name="archive" type="boolean">false</element>*/
		  Element eArchive = asset.createChild(Element.class,"archive");
		  eArchive.setAttribute("name","Archive Flag");
		  eArchive.setAttribute("type","boolean");
		  eArchive.setText("false");
	      /*<element name="spot" type="">*/
		  Element eSpot = xfrrequest.createChild(Element.class,"spot");
		  eSpot.setAttribute("name","Spot");
	      /*<element name="agencyname" type="text"></element>*/
		  Element agencyName = eSpot.createChild(Element.class,"agencyname");
		  agencyName.setAttribute("name","Name");
		  agencyName.setAttribute("type","text");
		  // agency, client, product and title come from the spot label and fall back to "unknown"
		  // when absent. The title falls back to "unknown", not to the ISCI code.
		  Parameter _agency = spot.getParameter("agency");
		  if(_agency != null)
			  agencyName.setText(_agency.getValue());
		  else
			  agencyName.setText("unknown");
	      /*<element name="client" type="text"></element>*/
		  Element client = eSpot.createChild(Element.class,"client");
		  client.setAttribute("name","Client");
		  client.setAttribute("type","text");
		  Parameter _client = spot.getParameter("client");
		  if(_client != null)
			  client.setText(_client.getValue());
		  else
			  client.setText("unknown");
		  
	      /*<element name="product" type="text"></element>*/
		  Element product = eSpot.createChild(Element.class,"product");
		  product.setAttribute("name","Product");
		  product.setAttribute("type","text");
		  Parameter _product = spot.getParameter("product");
		  if(_product != null)
			  product.setText(_product.getValue());
		  else
			  product.setText("unknown");
	      /*<element name="title" type="text"></element>*/
		  Element title = eSpot.createChild(Element.class,"title");
		  title.setAttribute("name","Title");
		  title.setAttribute("type","text");
		  Parameter _title = spot.getParameter("title");
		  if(_title != null)
			  title.setText(_title.getValue());
		  else
			  title.setText("unknown");
	      /*<element name="timing" type="">*/
		  Element eTiming = eSpot.createChild(Element.class,"timing");
		  eTiming.setAttribute("name","Timing");
	      /*<element name="start" type="time"></element>*/
		  Element tcStart = eTiming.createChild(Element.class,"start");
		  tcStart.setAttribute("name","Offset to Start of Segment");
		  tcStart.setAttribute("type","time");
		  try {
			  tcStart.setText(makeFloricalTimecode(startTc,fps, timecodeOverride, overrideToDf));
		  }
		  catch(FloricalException ex)
		  {
			  throw ex;
		  }
	      /*<element name="duration" type="time"></element>*/
		  Element tcDuration = eTiming.createChild(Element.class,"duration");
		  tcDuration.setAttribute("name","Duration of Segment");
		  tcDuration.setAttribute("type","time");
		  try {
			  tcDuration.setText(makeFloricalTimecode(durTc, fps, timecodeOverride, overrideToDf));
		  }
		  catch(FloricalException ex)
		  {
			  throw ex;
		  }
	      /*<element name="ids" type="">*/
		  Element eIDs = eSpot.createChild(Element.class,"ids");
		  eIDs.setAttribute("name","IDs");
	      /*<element name="global" type="text"></element>*/
		  Element gid = eIDs.createChild(Element.class,"global");
		  gid.setAttribute("name","Global ID");
		  gid.setAttribute("type","text");
		  // The ISCI code becomes the global id and the house id becomes the local id.
		  gid.setText(iSciCode);
	      /*<element name="local" type="text"></element>*/
		  Element lid = eIDs.createChild(Element.class,"local");
		  lid.setAttribute("name","Local ID");
		  lid.setAttribute("type","text");
		  lid.setText(houseId);
	      /*<element name="reviewed" type="boolean">false</element>*/
		  Element eReviewed = eSpot.createChild(Element.class,"reviewed");
		  eReviewed.setAttribute("name","Reviewed");
		  eReviewed.setAttribute("type","boolean");
		  eReviewed.setText("false");


		  // When the "debug" preference is set, the request is saved as FloricalCmd.xml in the
		  // directory part of that path, up to the last '/'. For example, "/tmp/flip/debug.log"
		  // gives "/tmp/flip/FloricalCmd.xml". A path with no '/' gives index -1 and an empty
		  // prefix, which puts the file in the working directory. A failed save is only logged.
		  Preferences p = Preferences.systemRoot().node("/net/sylerix/flip/engine/notify");
		  String debugFilePath = p.get("debug", null);

		  try {
			  if (debugFilePath != null) {
				  String cmdLogFileName = new String("FloricalCmd.xml");
				  int index = debugFilePath.lastIndexOf('/');
				  String cmdLogFile = debugFilePath.substring(0, index+1);
				  cmdLogFile = cmdLogFile.concat(cmdLogFileName);
				  commandRequest.save(cmdLogFile);
			  }
		  }
		  catch(MdmlException ex) {
			  log("Error saving message: " + debugFilePath);
		  }
		  
		  return commandRequest;
	  }

	/**
	 * Builds a transfercomplete command carrying the given transfer id and size. A size of -1 is
	 * sent as 0. It is saved as FloricalCompleteCmd.xml under the same debug rule as the transfer
	 * request.
	 */
	public Document setupTransferComplete(String srcUUID, long fileSize) throws FloricalException {
		
		Document commandRequest;
		  try {
			  commandRequest = new Document("commandrequest");
		  }
		  catch(MdmlException ex) {
			  throw new FloricalException("Mdml Exception");
		  }
		  
		  commandRequest.setAttribute("name","Command Request");
		  commandRequest.setAttribute("description","Request to Florical");
		  commandRequest.setAttribute("type","commandrequest");
		  commandRequest.setAttribute("uuid",new Uuid().toString());
	     

		  Element xfrcomplete = commandRequest.createChild(Element.class,"transfercomplete");
		  xfrcomplete.setAttribute("name","Transfer Complete");

		  Element transferId = xfrcomplete.createChild(Element.class,"transferid");
		  transferId.setAttribute("name","Transfer ID");
		  transferId.setAttribute("type","uuid");
		  transferId.setText(srcUUID);

		  Element filesizeElement = xfrcomplete.createChild(Element.class,"filesize");
		  filesizeElement.setAttribute("name","File Size");
		  filesizeElement.setAttribute("type","unsigned");
		  if (fileSize == -1)
			  fileSize = 0;
		  filesizeElement.setText(new Long(fileSize).toString());
		  
		  Preferences p = Preferences.systemRoot().node("/net/sylerix/flip/engine/notify");
		  String debugFilePath = p.get("debug", null);

		  try {
			  if (debugFilePath != null) {
				  String cmdLogFileName = new String("FloricalCompleteCmd.xml");
				  int index = debugFilePath.lastIndexOf('/');
				  String cmdLogFile = debugFilePath.substring(0, index+1);
				  cmdLogFile = cmdLogFile.concat(cmdLogFileName);
				  commandRequest.save(cmdLogFile);
			  }
		  }
		  catch(MdmlException ex) {
			  log("Error saving message: " + debugFilePath);
		  }
		  
		  return commandRequest;
	}

	  /**
	   * The port string is parsed as a double and truncated, so "8080" and "8080.9" both give
	   * 8080, while non-numeric text raises "Port value invalid". method becomes the URL's file
	   * part. The body is the serialized document in UTF-8, and Content-Length counts its bytes
	   * rather than its characters.
	   */
	  public String sendFloricalCommand(String host, String sport,
			  String method, Document commandRequest) throws FloricalException
	  {
	    String response = null;

	    try
	    {
	      Integer iPort = null;
	      try {
	        Double dPort = new Double(sport);
	        iPort = new Integer(dPort.intValue());
	      } catch(NumberFormatException ex) {
	    	throw new FloricalException("Port value invalid");
	      }
	
	      URL url = new URL("http",host,iPort.intValue(),method);
	      URLConnection connection = url.openConnection();
	      
	      connection.setDoInput(true);
	      connection.setDoOutput(true);
	      
	      if(connection instanceof HttpURLConnection){
	        ((HttpURLConnection)connection).setRequestMethod("POST");
	      }
	      
	      String cmdRequest = commandRequest.serialize();
	      byte[] cmdRequestBytes = cmdRequest.getBytes("UTF8");

	      connection.setRequestProperty("Content-Type", "text/xml");
	      connection.setRequestProperty("Content-Length", new Integer(cmdRequestBytes.length).toString());
	      
	      connection.connect();
	      OutputStream os = connection.getOutputStream();
	      os.write(cmdRequestBytes);
	      os.close();
	      
	      String ct  = connection.getContentType();
	      int cl = connection.getContentLength();
	      
	      
	      debug("Florical Response: type = " +  ct + " capacity = " + cl);
	      
	      // Without a Content-Length, characters are read until read returns -1 or 0. An empty
	      // body raises "No Response from Florical Server!".
	      if(cl == -1) {
	    	  // No content length: read characters until the stream ends
	    	  StringBuffer sb = new StringBuffer();
	    	  char[] cbuf = new char[65536];
	    	  
	    	  InputStreamReader input = new InputStreamReader (connection.getInputStream(),"UTF-8");
	    	  
	    	  int len = input.read(cbuf);  
	    	  while(len > 0) {
	    		  sb.append(cbuf, 0, len);
	    		  len = input.read(cbuf);  
	    	  }

	    	  debug("Florical Response1: Response length = " + sb.length());
		      if(sb.length() > 0)
		    	  response = sb.toString();
		      else
		    	  throw new FloricalException("No Response from Florical Server!");
	      }
	      else {
		      // With a known length, the buffer is filled until cl bytes arrive or the stream
		      // ends. A short read is only logged: the unfilled tail of the buffer stays zero and
		      // is decoded along with the rest.
		      byte[] dstBuf = new byte[cl];
		      
		      InputStream is = connection.getInputStream();
		
		      int i = 0;
		      int pos = 0;
		      while(pos < cl && i != -1) {
		    	  i = is.read(dstBuf,pos,cl-pos);
		    	  if(i > 0)
		        	pos += i;
		      }
		      if(pos != cl) {
		  	    	log("Florical Response: unexpected length " + cl + " " + pos);
		    	  
		      }
		      
		      response = new String(dstBuf,"UTF8");
		      debug("Florical Response2: Response length = " + response.length());
	      }

		        
	    } catch (IOException e) {
	    	// Connection, write and read failures all surface as a FloricalException wrapping the
	    	// IOException.
	    	throw new FloricalException(e);
	    }
	    
	    return response;
	  }

	  /**
	   * The reply is parsed into a Document. On a parse failure, the raw text is dumped to
	   * FloricalRespXMLError.xml in the debug directory, if one is set, before the method throws.
	   * The reply must have a response element with status and message children. A status starting
	   * with "accept", such as "accepted", returns true; any other status throws with both texts.
	   */
	  public boolean checkFloricalResponse(String response, String type) throws FloricalException
	  {
			Preferences p = Preferences.systemRoot().node("/net/sylerix/flip/engine/notify");
			String debugFilePath = p.get("debug", null);
	  Document cmdResponse = null;
	  try {
	    cmdResponse = new Document("commandrequest",response);
	  } catch (MdmlException e) {

			  if (debugFilePath != null) {
				  String cmdLogFileName = new String("FloricalRespXMLError.xml");
				  int index2 = debugFilePath.lastIndexOf('/');
				  String cmdLogFile2 = debugFilePath.substring(0, index2+1);
				  cmdLogFile2 = cmdLogFile2.concat(cmdLogFileName);
			      try {
			    	 FileWriter fwr = new FileWriter(cmdLogFile2);
			    	 fwr.write(response);
			    	 fwr.flush();
			    	 fwr.close();
			      }
			      catch (IOException ioe) {
			    	  log("Could not dump response string to file " + cmdLogFile2 + " error is " + ioe.toString()); 
			      }
		      }
	    throw new FloricalException("Mdml Exception: " + e.toString() + " On Florical response");
	  }

		try {
		
			// A parsed reply is saved as FloricalResponse.xml; any failure here is logged and does
			// not stop the checks below.
			if (debugFilePath != null) {
			  String cmdRespFileName = new String("FloricalResponse.xml");
			  int index = debugFilePath.lastIndexOf('/');
			  String cmdRespFile = debugFilePath.substring(0, index+1);
			  cmdRespFile = cmdRespFile.concat(cmdRespFileName);
			  cmdResponse.save(cmdRespFile);
			}
		}
		catch(Exception ex) {
			NOTIFY.log(Level.SEVERE, "Error saving florical response: " + debugFilePath + " Exception: " + ex.toString());
		}
	  
	  Element eCmdResponse = cmdResponse.getFirstChild(Element.class,"response");
	  if(eCmdResponse == null)
	    throw new FloricalException("Missing response Element from Florical");
	
	  Element eStatus = eCmdResponse.getFirstChild(Element.class,"status");
	  if(eStatus == null)
	    throw new FloricalException("Missing Response status Element from Florical");
	  
	  Element eInfo = eCmdResponse.getFirstChild(Element.class,"message");
	  if(eInfo == null)
	    throw new FloricalException("Missing Response message Element from Florical");
	
	  if (!eStatus.getText().startsWith("accept")) {
		  throw new FloricalException("Florical Notify Error: " + eStatus.getText() + " Info: " + eInfo.getText());
	  }
	  
	  return true;
	  }

	  /**
	   * Only the first double backslash is removed, and then every remaining backslash becomes
	   * '/'. For example, \\srv\share\a.mxf becomes srv/share/a.mxf.
	   */
	  public String makeFloricalURL(URLParser url) throws FloricalException {
	  String pswd = url.toString();
	  char[] aPswd = new char[2];
	  aPswd[0] = '\\';
	  aPswd[1] = '\\';
	  
	  int i = pswd.indexOf(new String(aPswd));

	  if(i > -1) {
	    String res1 = pswd.substring(i+2);
	    pswd = pswd.substring(0,i).concat(res1);
	  }
	
	  pswd = pswd.replace('\\','/');
	
	  return(pswd);
	  }



	  public String makeFloricalTimecode(String tc, double fps, boolean timecodeOverride, boolean overrideToDf) throws FloricalException
	  {
	    String timecode = null;
	
	    if(isCloseEnough(fps,25.0)) {
	      timecode = tc.concat("@p");
	    }
	    else if(isCloseEnough(fps,29.97)) {
	      int i = tc.indexOf(";");
	      if(i > -1) {
	        String s1 = tc.substring(0,i).concat(":");
	        String s2 = s1.concat(tc.substring(i+1));
	        if(timecodeOverride && !overrideToDf)
	          timecode = s2.concat("@n");
	        else
	        	timecode = s2.concat("@d");
	      }
	      else {
	        if(timecodeOverride && overrideToDf)
	          timecode = tc.concat("@d");
	        else
	        	timecode = tc.concat("@n");
	      }
	    }
	    else if(isCloseEnough(fps,30.0)) {
	      timecode = tc.concat("@n");
	    }
      else if(isCloseEnough(fps,59.94)) {
          int i = tc.indexOf(";");
          if(i > -1) {
            String s1 = tc.substring(0,i).concat(":");
            String s2 = s1.concat(tc.substring(i+1));
			if(timecodeOverride && !overrideToDf)
		      timecode = s2.concat("@n6");
        	else
		      timecode = s2.concat("@d6");
          }
          else {
            if(timecodeOverride && overrideToDf)
              timecode = tc.concat("@d6");
            else
            	timecode = tc.concat("@n6");
          }
      }
      else if(isCloseEnough(fps,60.0)) {
        timecode = tc.concat("@n6");
      }
	    else
	      throw new FloricalException("Invalid Timecode Rate: " + fps);
	    
	    return(timecode);
	  }

	  /**
	   * Rates must match within 0.00001. A rate stored as 30000/1001 (about 29.97003) differs from
	   * 29.97 by about 0.00003, so it matches no branch and makeFloricalTimecode throws.
	   */
	  private boolean isCloseEnough(double rate0, double rate1){
		  double epsilon = 0.00001;
		  double diff = Math.abs(rate0 - rate1);
		  return (diff < epsilon);
	  }

	
	  /**
	   * Returns the first file's size, 0 when the content has no files, and 1 when the size is
	   * unset (-1).
	   */
	  public long getFileSizeFromContent(Content content)
	  {
	  File[] files = content.getFiles();
	  if(files.length == 0){
	    log("Florical Notify: getFileSizeFromContent no files in content");
	    return 0;
	  }
	  
	  if(files.length > 1)
	    log("Florical Notify: getFileSizeFromContent multiple files in content, choose first");
	  
	  
	  long length = files[0].getSize();
	  if(length == -1) {
	    log("Florical Notify: getFileSizeFromContent fileSize not set");
	    length = 1;
	  }
	  
	  return length;
	  }
	  
	  /**
	   * Returns the first label whose parsed UUID equals the given string, or null. Labels with
	   * unparseable UUIDs are skipped without logging.
	   */
	  private Label getLabel(Content content, String uuid)
	  {
	  Label[] labels = content.getLabels();
	
	  for(int l = 0; l < labels.length; l++) {
	    try {
	      if(new Uuid(labels[l].getUuid()).equals(uuid))
	        return labels[l];
	    }
	    catch(ParseException ex) {
	    }
	  }
	  
	  return null;
	  }

	  /**
	   * The source URL has no scheme, no host and port -1, only the first file's path. Returns
	   * null when the content has no files.
	   */
	  private URLParser getSourceURL(Content content)
	  {
	  File[] files = content.getFiles();
	  if(files.length == 0){
	    return null;
	  }
	  
	  if(files.length > 1)
	    log("Florical Notify: getSourceFile multiple files in content, choose first");
	  
	  String host = null;
	  String file = files[0].getPath();

	  URLParser url = new URLParser(null, host, -1, file);

	  return url;
	  }

	  /**
	   * With several files, the first one whose version is "original" (case ignored) is chosen,
	   * and index 0 is used otherwise. An unset size (-1) is reported as 1, so it still passes the
	   * non-zero check in transferRequest.
	   */
	  private long getFileSizeEstimate(Content content)
	  {
	  int version = 0;
	
	  File[] files = content.getFiles();
	  if(files.length == 0){
	    log("Florical Notify: getFileSizeEstimate no files in content");
	    return 0;
	  }
	  
	  if(files.length > 1) {
	    for(int f = 0; f < files.length; f++) {
	      if(files[f].getVersion().compareToIgnoreCase("original") == 0) {
	        version = f;
	        break;
	      }
	    }
	  }
	  
	  long length = files[version].getSize();
	  if(length == -1) {
	    log("Florical Notify: getFileSizeEstimate input fileSize not set");
	    length = 1;
	  }
	  
	  return length;
	  }
	  
	  /**
	   * The file name is the content name, or the first file's name when that is null. The
	   * destination comes from the first product's protocol, so the factory needs at least one
	   * product. With no protocol, the URL is just the bare name.
	   */
	  private URLParser getTargetURL(Factory factory, Content content)
	  {
	  File[] files = content.getFiles();
	  if(files.length == 0){
	    return null;
	  }
	  
	  if(files.length > 1)
	    log("Florical Notify: getTargetFile multiple files in content, choose first");
	
	  String file = content.getName();
	  if(file == null) {
		log("Florical Notify: getTargetFile Content name is NULL, using File element name");
	    file = files[0].getName();
	  }
	  
	  Product[] products = factory.getProducts();
	  if(products.length > 1) {
		  log("Florical Notify: getTargetFile multiple products in factory, choose first");
	  }
	  Protocol protocol = products[0].getProtocol();
	  if(protocol == null) {
		  log("Florical Notify: getTargetFile no destination in factory");
		  return new URLParser(null, null, -1, file);
	  }
	  String protocolType = protocol.getType();
	  String host = protocol.getConnection().getParameterValue("host");
	  if(host == null){
		  log("Florical Notify: getTargetFile no host in factory destination");
	  }
	  String path = null;
	  // The path parameter key depends on the protocol type: x-seafile reads "vix-path",
	  // x-mediastream-ftp reads none and so ends with "/", and every other type reads "path".
	  if(protocolType.equalsIgnoreCase("x-profile") || protocolType.equalsIgnoreCase("x-profile-ftp"))
		  path = protocol.getConnection().getParameterValue("path");
	  else if(protocolType.equalsIgnoreCase("x-mediastream-ftp")) {
		  // path stays unset for this protocol type
	  }
	  else if(protocolType.equalsIgnoreCase("x-seafile")) {
		  path = protocol.getConnection().getParameterValue("vix-path");
	  }
	  else if(protocolType.equalsIgnoreCase("x-leitch-ftp"))
	  {
		  path = protocol.getConnection().getParameterValue("path");
	  }
	  else if(protocolType.equalsIgnoreCase("ftp"))
	  {
		  path = protocol.getConnection().getParameterValue("path");
	  }
	  else
		  path = protocol.getConnection().getParameterValue("path");
	  // A missing path becomes "/", and a separator is added when the path does not end in one.
	  // For example, path "/media" and name "spot1" give "/media/spot1".
	  if(path == null){
		  log("Florical Notify: getTargetFile no path in factory destination");
		  path = "/";
	  }
	  if(!path.endsWith("/") && !path.endsWith("\\"))
		  path += "/";
	  path += file;
	  URLParser url = new URLParser(protocolType, host, -1, path);

	  return url;
	  }
	  		
	}
