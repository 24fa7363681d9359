/*
 * Sends notification emails for processed messages and also presents itself to the engine as an
 * SMTP transport. init stores the plugin context, which later calls use for logging, dates,
 * version and paths, so it must run first. notifyMessage reads the notify setup, decides from the
 * message's exception whether to send, builds a MIME message through getMimeMail and its plain and
 * HTML part helpers, picks SMTP hosts, and hands off to sendMail. sendMail tries each host in turn
 * and repeats whole rounds after a configurable delay, recording each attempt and delay as
 * sessions on the message's notify action. As a transport, transportFile only tags the file's
 * store directory and gives the file an smtp URL; files carrying the smtp protocol are attached by
 * getMimeMail instead.
 */
package net.sylerix.flip.engine.plugin.notify;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.sylerix.activation.ByteArrayDataSource;
import net.sylerix.flip.engine.plugin.Notify;
import net.sylerix.flip.engine.plugin.PluginContext;
import net.sylerix.flip.engine.plugin.PluginException;
import net.sylerix.flip.engine.plugin.ThreadSafeTransport;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Action;
import net.sylerix.mdml.Connection;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Destination;
import net.sylerix.mdml.Envelope;
import net.sylerix.mdml.File;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.MailAddress;
import net.sylerix.mdml.Marker;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Session;
import net.sylerix.mdml.Setup;
import net.sylerix.mdml.Source;
import net.sylerix.mdml.Store;
import net.sylerix.mdml.StoreDir;
import net.sylerix.mdml.Track;
import net.sylerix.util.Util;

public class Mail implements Notify, ThreadSafeTransport
{
	public static final String LICENSE = "NOTIFY_MAIL";
	
	public static final String uuid = "{60C2489E-4631-4030-907B-21EA763DDFA0}";

	public static final String name = "Mail";
	
	/**
	 * Built by getNotifys on first use and returned by later calls instead of being rebuilt.
	 */
	private net.sylerix.mdml.Notify notify = null;
	
	/**
	 * Set by init and null until then, so the logging helpers, getNotifys, getProtocols and
	 * notifyMessage all depend on init having run.
	 */
	private PluginContext context = null;
	
	private void log(String message)
	{
		context.log(message);
	}
	
	private void log(String message, Throwable t)
	{
		context.log(message, t);
	}
	
	private void debug(String message)
	{
		context.debug(message);
	}

	@Override
	public void init(PluginContext context) throws PluginException
	{
		if (context == null) {
			throw new PluginException("Null context");
		}
		this.context = context;
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public net.sylerix.mdml.Notify[] getNotifys()
	{
		// Later calls reuse the cached description, wrapped in a fresh one-element array.
		if (notify != null) {
			return new net.sylerix.mdml.Notify[] { notify };
		}
		try {
			notify = new net.sylerix.mdml.Notify();
			
			notify.setUuid(uuid);
			notify.setName(name);;
			notify.setDescription("Sends a notification email to the specified email address.");
			notify.setCopyright("Copyright (c) 2000, Sample Vendor Inc.");
			notify.addManual("text/html").setPath("net/sylerix/flip/engine/plugin/notify/Mail.html");
			
			Setup setup = notify.getSetup();
			// An empty default leaves the address unset, so notifyMessage falls back to the first
			// account of the envelope's To list.
			setup.addParameter("address", "email", "Email Address (leave blank to use default Account address)", "");
			// Priority ranges from 0 to 100 in steps of 1 with a default of 20; notifyMessage does
			// not read it.
			Parameter p = setup.addParameter("priority", "variable", "Priority", "20");
			p.setAttribute("min", "0");
			p.setAttribute("min-label", "Low");
			p.setAttribute("mod", "1");
			p.setAttribute("max", "100");
			p.setAttribute("max-label", "High");
			setup.addParameter("mediafiles", "boolean", "Attach media files to email", "false");
			setup.addParameter("metadata", "boolean", "Attach metadata to email", "true");
			// The host is a child of the smtp flag, and notifyMessage looks it up only when that
			// flag is true.
			setup.addParameter("smtp", "boolean", "Use local email server", "false").addParameter("host", "domain", "SMTP Server", "");
			
			setup.addParameter("success", "boolean", "Email on success", "true");
			setup.addParameter("failure", "boolean", "Email on failure", "true");
	
			Private priv = notify.newPrivate("net.sylerix");
			priv.addParameter("version", "Version", context.getVersion());
			priv.addParameter("license", "License", LICENSE);
			
			return new net.sylerix.mdml.Notify[] { notify };
		}
		catch (MdmlException e) {
			// On a description error callers receive null rather than an array.
			return null;
		}
	}

	@Override
	public void notifyMessage(Message msg, net.sylerix.mdml.Notify notify) throws PluginException
	{
        // Any failure in here, including the RuntimeException that sendMail throws when delivery
        // gives up, reaches the caller wrapped in a PluginException.
        try {
    		// Parameters
    		boolean mediafiles = true;
    		boolean metadata = false;
    		boolean hasSmtp = false;
    		boolean emailSuccess = true;
    		boolean emailFailure = true;
    		String address = null;
    		String addrSmtpSpecified = null;

        	if (notify != null) {
 	        	Setup setup = notify.getSetup();
 	        	Parameter p = setup.getParameter("address");
 	        	if (p != null) {
 	        		String s = p.getValue();
 	        		// An empty address counts as unset, so the account fallback below takes over.
 	        		if (s != null && s.length() > 0) {
 	        			address = s;
 	        		}
 	        	}
 	        	p = setup.getParameter("mediafiles");
 	        	if (p != null) {
 	        		mediafiles = p.getValueAsBoolean(true);
 	        	}
 	        	p = setup.getParameter("metadata");
 	        	if (p != null) {
 	        		metadata = p.getValueAsBoolean(false);
 	        	}
 	        	p = setup.getParameter("smtp");
 	        	if (p != null) {
 	        		hasSmtp = p.getValueAsBoolean(false);
 	        	}
 	        	if (hasSmtp) {
 	 	        	// The host is looked up under the smtp parameter, not at the setup root.
 	 	        	p = p.getParameter("host");
 	 	        	if (p != null) {
 	 	        		addrSmtpSpecified = p.getValue();
 	 	        	}
 	        	}
 	        	p = setup.getParameter("success");
 	        	if (p != null) {
 	                emailSuccess = p.getValueAsBoolean(true);
 	        	}
 	        	p = setup.getParameter("failure");
 	        	if (p != null) {
 	                emailFailure = p.getValueAsBoolean(true);
 	        	}
         }
     
    	 // Should we output the email
         Exception ex = msg.getException();
         // No exception on the message means success, gated by the success flag; any exception
         // means failure, gated by the failure flag. With success=false and no exception the
         // method returns before any session or mail is created.
         if (ex == null && !emailSuccess) {
        	 return;
         }
         if (ex != null && !emailFailure) {
        	 return; 
         }

        	// Fills in address from default Account if not provided
    	    Envelope envelope = msg.getEnvelope();
    	    boolean addressFromAccount = false;
    	    if (address == null) {
    	        addressFromAccount = true;
    		    address = envelope.getTo().getFirstAccount().getAddress();
    	    }
            
    	    // Add session
    	    Action action = msg.getStatus().getAction("notify");
    	    // sendMail records the first host attempt against this session.
    	    Session session = action.addSession(address, context.getDate());

            Properties props = new Properties();
            // The authenticator may be null; sendMail combines that with the port to choose
            // between Transport.send and an explicit connection.
            Authenticator auth = Util.getSmtpAuthenticator();
            javax.mail.Session mailSession = javax.mail.Session.getInstance(props, auth);
            
			javax.mail.Message mimeMessage = null;
	        // Passing null when the address came from the account lets getMimeMail take the
	        // recipient from the envelope itself.
	        mimeMessage = getMimeMail(addressFromAccount ? null : address, mailSession, msg, metadata, mediafiles);
	 
	        MailAddress mAddr = null;
	        // mAddr is used only to look up mail hosts when no SMTP host was configured.
	        if (addressFromAccount) {
	            mAddr = envelope.getTo().getFirstAccount().getMailAddress();
	        }
	        else {
	            mAddr = new MailAddress();
	            mAddr.setAddress(address);
	        }
	        String hosts[] = null;
	    	// Select the host
	    	if (addrSmtpSpecified != null) { // Has a smtp host
	            hosts = new String[] { addrSmtpSpecified };
	        }
	        else { // Guess smtp host
	            // Without a configured host, candidate hosts come from Util.getMailHosts for the
	            // recipient and are tried in the returned order.
	            hosts = Util.getMailHosts(mAddr);
	        }
    
	        // Send mail
            sendMail(address, mailSession, mimeMessage, hosts, auth, action, session);
    	    
        	debug("Mail forwarded successfully");
        }
        catch (Exception e) {
        	throw new PluginException(e);
        }
	}

	@Override
	public Protocol[] getProtocols(Source source, Destination dest)
	{
		// Describes the SMTP transport this class offers; context.getVersion below requires init
		// to have run.
		Protocol protocol = source.newProtocol();
		protocol.setType("smtp");
		protocol.setRole("SOURCE");
		protocol.setName("Simple Mail Transfer Protocol (SMTP)");
		protocol.getSetup().addParameter("mediafiles", "fixed", "Media Attachment", "Attach media file to Notification emails");
		protocol.addManual("text/html").setPath("net/sylerix/flip/engine/plugin/transport/Mail.html");
	    
		Connection conn = protocol.newConnection();
		conn.setType("push");
		conn.setName("Email Attachment");
		
		Private priv = protocol.newPrivate("net.sylerix");
		priv.addParameter("version", "Version", context.getVersion());
		priv.addParameter("license", "License", LICENSE);
		
		return new Protocol[] { protocol };
	}

	@Override
	public void preTransport(File file) throws PluginException
	{
		//nothing
	}

	@Override
	public void postTransport(File file) throws PluginException
	{
		//nothing
	}
	
	@Override
	public void transportFile(String src, String dstDir, Hashtable addrs) throws PluginException
	{	
		// addrs maps paths to engine objects: src to its File here, and parent and store paths
		// inside getStoreDir.
		File file = (File)addrs.get(src);
		StoreDir dstStoreDir = getStoreDir( src, addrs );
		// The type only changes when the file lies under one of the store's transcode directories.
		if (dstStoreDir != null)
			dstStoreDir.setType("notify");
		file.setURL("smtp://" + file.getName());
	}

    private Address getFrom(Message msg) throws IOException
    {
    	// When SMTP is authenticated, or the sender has no first account, the From is the admin
    	// address and personal name from Util.
    	if (!Util.usingAuthenticatedSmtp()) {
			Account account = msg.getEnvelope().getFrom().getFirstAccount();
			if (account != null) {
				return account.getMailAddress();
			}
    	}
    	MailAddress from = new MailAddress();
   		from.setAddress(Util.getAdminEmail());
   		from.setPersonal(Util.getAdminPersonal());
   		return from;
    }

    private Address getRecipient(Message msg) 
    {
        // This is the same first account notifyMessage falls back to for its address.
        return msg.getEnvelope().getTo().getFirstAccount().getMailAddress();
    }

    private MimeBodyPart getMimePlainPart(Message msg) throws MessagingException
    {
    	String text = null;
    	// try to use custom stylesheet from registry.
		try {
			// The text-plain key has no default, so without it the letter's own text is used.
			Preferences prefs = Preferences.systemRoot().node("/net/sylerix/flip/engine/plugin/notify/mail");
	    	String sheet = prefs.get("text-plain", null);
	    	if (sheet != null) {
	    		debug("Using text/plain stylesheet: " + sheet);
				// A transform error is logged and the letter text is used instead.
				text = msg.transform(sheet);
	    	}
		}
		catch (Exception e) {
			log("Error using text/plain stylesheet", e);
		}
		// try and use the text part of the letter
		if (text == null) {
	        text = msg.getLetter().getTextPlain();
		}
		// if it's all empty, return null
		if (text == null) {
			// Null leaves the alternative part without a plain version.
			return null;
		}
    	
        MimeBodyPart mimePlain = new MimeBodyPart();
		mimePlain.setText(text);
    	
    	return mimePlain;
    }
    
    private MimeBodyPart getMimeHtmlPart(Message msg) throws MessagingException
    {
    	String html = null;
		try {
			Preferences prefs = Preferences.systemRoot().node("/net/sylerix/flip/engine/plugin/notify/mail");
	    	// Unlike the plain part, HTML always has a stylesheet: the preference value or
	    	// Mail.xsl resolved through the context.
	    	String sheet = prefs.get("text-html", context.getRealPath("/net/sylerix/flip/engine/plugin/notify/Mail.xsl"));
	    	debug("Using text/html stylesheet: " + sheet);
			html = msg.transform(sheet);
		}
		catch (Exception e) {
			log("Error using text/html stylesheet", e);
			// Any failure just drops the HTML alternative; building and sending the mail still go
			// on.
			return null;
		}
		if (html == null) {
			return null;
		}
    	
        MimeBodyPart mimeHtml = new MimeBodyPart();
		mimeHtml.setText(html);
		// setText sets a text/plain Content-Type, so this header must come after it to mark the
		// part as HTML; the reverse order would leave it text/plain.
		mimeHtml.setHeader("Content-Type", "text/html; charset=iso-8859-1");
    	
    	return mimeHtml;
    }

    /**
     * Builds the notification mail. A null address sends it to the
     * envelope's default recipient.
     */
    private javax.mail.Message getMimeMail(
        String pAddressFromNotifyParams, 
        javax.mail.Session session,
        Message msg,
        boolean xml, 
        boolean mediafiles) throws MessagingException, IOException
    {
        javax.mail.Message mimeMail = new MimeMessage(session);
        Envelope envelope = msg.getEnvelope();
        
        Address from = getFrom(msg);
        mimeMail.setFrom(from);
        
        Address to = null;
        if (pAddressFromNotifyParams != null) {
        	MailAddress mailAddress = new MailAddress();
        	mailAddress.setAddress(pAddressFromNotifyParams);
        	to = mailAddress;
        } else {
        	to = getRecipient(msg);
        }
    	mimeMail.setRecipient(javax.mail.Message.RecipientType.TO, to);
        
        mimeMail.setSubject(envelope.getSubject());
        mimeMail.setHeader("X-Mailer", "FlipEngine");
        mimeMail.setHeader("Message-ID", msg.getMessageID());
        
        mimeMail.setSentDate(envelope.getSentDate());

        // The outer multipart is mixed, the MimeMultipart default; its first part wraps the plain
        // and HTML alternatives and attachments follow.
        MimeMultipart multipart = new MimeMultipart();
        Multipart alt = new MimeMultipart("alternative");

        MimeBodyPart plain = getMimePlainPart(msg);
        if (plain != null) {
        	alt.addBodyPart(plain);
        }
        
        MimeBodyPart mimeHtml = getMimeHtmlPart(msg);
        if (mimeHtml != null) {
        	alt.addBodyPart(mimeHtml);
        }
        
        MimeBodyPart body = new MimeBodyPart();
		body.setContent(alt);
        multipart.addBodyPart(body);
        
        //labels and tracks
        Content[] contentArray = msg.getParcel().getContents();
        for (int i = 0; i < contentArray.length; i++) {
        	//actual files
        	File[] fileArray = contentArray[i].getFiles();
        	if (mediafiles) {
	        	for (int j = 0; j < fileArray.length; j++) {
	                // Add media file
	                Protocol protocol = fileArray[j].getProtocol();
	                // Only files whose protocol is smtp are attached, so other media stays out of
	                // the mail even when mediafiles is true.
	                if (protocol != null && protocol.isType("smtp")) {
                        body = new MimeBodyPart();
                        FileParser fileParser = fileArray[j].getFile();   
                        //Get datahandler
                        FileDataSource fds = new FileDataSource(fileParser);
                        //Add datahandler to body
                        body.setDataHandler(new DataHandler(fds));
                        body.setFileName(fileArray[j].getName());
                        multipart.addBodyPart(body);
                    }
	        	}
        	}

        	// xml carries the metadata setting from notifyMessage.
        	if (xml) {
                //labels
                Label[] labels = contentArray[i].getLabels();
                for (int j = 0; j < labels.length; j++) {
                    body = new MimeBodyPart();
                    body.setDataHandler(new DataHandler(labels[j].serialize(), "text/xml;charset=utf-8"));
                    // For content cam1 with label faces this names the part cam1(faces).xml; a
                    // track named audio below gives cam1.audio.xml.
                    body.setFileName(contentArray[i].getName()+"("+labels[j].getName()+").xml");
                    multipart.addBodyPart(body);                	
                }
            
                //tracks   
                Track[] tracks = contentArray[i].getTracks();
                for (int j = 0; j < tracks.length; j++) {
                    body = new MimeBodyPart();
                    body.setDataHandler(new DataHandler(tracks[j].serialize(), "text/xml;charset=utf-8"));
                    body.setFileName(contentArray[i].getName()+"."+tracks[j].getName()+".xml");
                    multipart.addBodyPart(body);
                    
                    //marker metadata from tracks; in particular, image markers are extracted out of the track into separate attachments 
                    Marker[] markers = tracks[j].getMarkers();
                    for (int k=0; k<markers.length; k++) {
                    	String markerName = markers[k].getNodeName();
                    	String markerCT = markers[k].getContentType();
                    	long markerTs = markers[k].getTime();
                    	
                    	if (markerCT != null && markerCT.equalsIgnoreCase("image/jpeg")) {
                    		String imageBase64 = markers[k].getValue();
                    		// The MIME decoder ignores line separators and other characters
                    		// outside the base64 alphabet, so wrapped marker values still decode.
                    		byte[] jpgData = java.util.Base64.getMimeDecoder().decode(imageBase64);
                    		int jpgSize = jpgData.length;
                    		// Content cam1, marker node snap and time 1500 give
                    		// cam1.snap.1500.jpeg.
                    		String imageFilename = contentArray[i].getName() + "." + markerName + "." + Long.toString(markerTs) + ".jpeg";
                    		
                    		MimeBodyPart mbp = new MimeBodyPart();
                            mbp.setDataHandler(new DataHandler(new ByteArrayDataSource("image/jpeg", imageFilename, jpgData)));
                            mbp.setFileName(imageFilename);
                            multipart.addBodyPart(mbp);
                    	}
                    }
                }
        	}
        }
    
        mimeMail.setContent(multipart);

        return mimeMail;
    }

    /**
     * Each round tries the hosts in order until one accepts the mail; a failed round is followed
     * by a delay, and rounds repeat until success or the retry count is reached, after which a
     * RuntimeException is thrown.
     */
    private void sendMail(
        String address,
        javax.mail.Session mailSession,
        javax.mail.Message mime,
        String[] hosts,
        Authenticator auth,
        Action pAction, 
        Session pSession
    ) throws Exception
    {
        Preferences prefs = Preferences.systemRoot().node("/net/sylerix/flip/engine/plugin/notify/mail");
        int smtpPort = Util.getOutgoingSmtpPort();

        // Retry loop
        boolean alreadyPassedEMailSend = false;
        int sendAttempt = 0;
        // Starts at 6 and is re-read from the retry preference after each failed round; rounds
        // stop once sendAttempt reaches it.
        int emailNotifyRetries = 6;
        // Starts at 10 and keeps the last delay value read, carrying it into later rounds.
        int minutesUntilRetry = 10;
        do {
        	sendAttempt += 1;	
        	
	        // Host loop
	        for (int i = 0; i < hosts.length; i++) {
	
	            debug("Contacting mail host '" + hosts[i] + "' (" + (i+1) + " of " + hosts.length + ")");
	            
	            try {
	            	// The first host uses the session from notifyMessage; finally clears it, so
	            	// each later host gets a new session named by the address.
	            	if (pSession == null) {
	            		pSession = pAction.addSession(address, context.getDate());
	            	}
	            	Properties props = mailSession.getProperties();
	            	// Both Transport.send and connect with a null host take the target from
	            	// mail.smtp.host in these session properties.
	            	props.put("mail.smtp.host", hosts[i]);
	                if (auth == null && smtpPort == 25) {
	                    //no smtp-authentication and default smtp-port 25
	                    Transport.send(mime);
	                }
	                else {
	                    props.setProperty("mail.transport.protocol", "smtp");
	                    if (auth != null) {
	                        props.put("mail.smtp.auth", "true");
	                    }
	                    Transport transport = mailSession.getTransport();
	                    // A null user and password leave credentials to the session's
	                    // Authenticator when mail.smtp.auth is set.
	                    transport.connect(null, smtpPort, null, null);
	                    transport.sendMessage(mime, mime.getRecipients(javax.mail.Message.RecipientType.TO));
	                    transport.close();
	                }
	                alreadyPassedEMailSend = true;
	            }
	            catch (MessagingException e) {
	                // A SendFailedException with no nested exception, with a nested
	                // SendFailedException, or with a nested MessagingException caused by an
	                // unknown host, no route or a refused connection is logged and the next host
	                // is tried; every other MessagingException throws a RuntimeException that ends
	                // all rounds.
	                if (e instanceof SendFailedException) {
	                    Exception nested = e.getNextException();
	                    if (nested == null) {
	                        log(e.toString());
	                    }
	                    else if (nested instanceof SendFailedException) {
	                        log(nested.toString());
	                    }
	                    else if (nested instanceof MessagingException) {
	                        Exception cause = ((MessagingException)nested).getNextException();
	                        if (cause == null) {
	                            throw new RuntimeException(nested.toString());
	                        }
	                        else if (cause instanceof UnknownHostException) {
	                            log(cause.toString());
	                        }
	                        else if (cause instanceof NoRouteToHostException) {
	                            log(cause.toString());
	                        }
	                        else if (cause instanceof ConnectException) {
	                            log(cause.toString());
	                        }
	                        else {
	                            throw new RuntimeException(e.toString());
	                        }
	                    }
	                    else {
	                        throw new RuntimeException(e.toString());
	                    }
	                }
	                else {
	                    throw new RuntimeException(e.toString());
	                }
	            }
	            finally {
					// Runs after success and failure alike, closing the current host's session
					// with the context date.
					if (pSession != null) {
						pSession.setCompleted(context.getDate());
						pSession = null;
					}
	            }
	            
	            // on a logged failure, go on with the next host
	            if (alreadyPassedEMailSend) {
	                break;
	            }
	        } 
	
	        if (!alreadyPassedEMailSend) {
		        // Delay and try again
		        prefs = Preferences.systemRoot().node("/net/sylerix/flip/engine/plugin/notify/mail");
		        emailNotifyRetries = prefs.getInt("retry", 6);
		        //retry
		        pSession = pAction.addSession("Retry delay (" +sendAttempt+ " of " +(emailNotifyRetries-1)+ ")", context.getDate());
		        pSession.setUnit("time");
		        // 10,000,000 units of 100 ns make one second, so a 10 minute delay has a total of
		        // 6,000,000,000.
		        pSession.setTotal(minutesUntilRetry * 60L * 10000000L); // 100ns units
		        // The bound uses minutesUntilRetry, re-read each second, so a changed delay takes
		        // effect mid-wait: at 10 minutes the loop runs 600 seconds, but changing delay to
		        // 2 after 30 seconds ends it at 120.
		        for (int i = 0; i < minutesUntilRetry * 60; i++) {
		        	Thread.sleep(1000);
		            pSession.setCurrent((i+1) * 10000000L); // 100 ns units
		            // the delay setting is re-read every second
		            minutesUntilRetry = prefs.getInt("delay", 10);
		        }
		        pSession.setCompleted(context.getDate());
		        pSession = null;
	        }
        } while (!alreadyPassedEMailSend && sendAttempt < emailNotifyRetries);
        if (!alreadyPassedEMailSend) {
            // Reached once every round has failed; notifyMessage wraps this in a PluginException.
            throw new RuntimeException("Email undeliverable");
        }
    }
    
    private StoreDir getStoreDir(String srcFile, Hashtable files)
    {
        // For a/b/c.mp4 the parent is a/b; a path with no slash makes substring(0, -1) throw.
        String parentPath = srcFile.substring(0, srcFile.lastIndexOf("/"));
        Content parcel = (Content)files.get(parentPath);  
        // The store id found for the parent content is itself a key in files, giving the Store.
        String destId = parcel.getStoreTs( parentPath, files );
        Store store = (Store)files.get(destId);
        StoreDir[] storeDirs = store.getStoreDirsTs( destId, files, "transcode" );   
        File srcFileObj = (File)files.get(srcFile);
        for (int i = 0; i < storeDirs.length; i++) {
            // The first directory whose path prefixes the file's path is returned; null when none
            // match.
            if (srcFileObj.getPath().startsWith(storeDirs[i].getPath())) {
                return storeDirs[i];
            }
        }
        return null;
    }	

}
