package net.sylerix.util;

import com.ice.jni.registry.NoSuchValueException;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.MailAddress;

import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.dns;

public class Util {

	public Util() {
		
	}
	
    /**
     * creates a unique, empty file with a path similar to the requested
     * but guaranteed not to exist.  calling code should not assume that the
     * file returned is the one it asked for.  presumably, if the filename 
     * requested is not empty, the file returned will be close to the requested 
     * pattern.
     * @param directory String
     * @param baseName String
     * @param extension String
     * @throws IOException
     * @return File
     */
    public static synchronized File createUniqueFile(String directory, String baseName, String extension) throws IOException
    {
    		// set the path to the requested directory
    		String path = "";
    		// Null directory means the path is relative to the working directory; a non-null
    		// directory always gets a separator appended.
    		if(directory != null) {
    			path = directory+File.separator;
    		}
    		
    		// set the path to the basename
    		if(baseName != null) {
    			path += baseName;
    		}
    		else {
    			path += "temp";
    		}
    		
    		// set the extension
    		String ext = "";
            if(extension != null) {
                ext = "." + extension;
            }
            
            // The extension is sanitized apart from the path so a "." added above is kept and only
            // the listed illegal characters are replaced.
            path = sanitizedFilePath(path);
            ext = sanitizedFilePath(ext);
    		
    		// test existence of the file 
    		File file = new File(path+ext);
    		
    		// iterate until a name that does not exist yet is found
    		while(file.exists()) {
    			// The random suffix goes between the base name and the extension, so "report.txt"
    			// becomes something like "report48213.txt"; names are retried until one is free.
    			file = new File(path + (int)(Math.random()*100000000) + ext);
    		}
    		
    		// create it
    		new FileOutputStream(file).close();
    		
    		return file;
    }

    /**
     * Strip off everything following the "@" symbol.
     * @param email String
     * @return String
     */
    public static String getUserName(String email)
    {
        String userName = null;
        int a = email.indexOf("@");
        if(a != -1) {
            userName = email.substring(0, a);
        }
        return userName;
    }

    /**
     * Return the file name without the extension.
     * @param fileName String
     * @return String
     */
    public static String getFileName(String fileName)
    {
        // trim leading and trailing whitespace
        fileName = fileName.trim();

        int a = fileName.lastIndexOf(".");
        if(a != -1) {
            fileName = fileName.substring(0, a);
        }
        return fileName;
    }

    /**
     * Return the file extension stripped of the preceding period.
     * @param fileName String
     * @return String or null if not found
     */
    public static String getFileExtension(String fileName)
    {
        // trim leading and trailing whitespace
        fileName = fileName.trim();

        String ext = null;
        int a = fileName.lastIndexOf(".");
        if(a != -1) {
            ext = fileName.substring(a+1, fileName.length());
        }
        return ext;
    }

    /**
     * Strip off the argument part of a mime type and return the actual mime type.
     * @param mimeType String
     * @return String
     */
    public static String getMimeType(String mimeType)
    {
        // strip off the arguments to the mime type, leaving the actual mime type
        mimeType = mimeType.trim();
        int b = mimeType.indexOf(";");
        if(b == -1) return mimeType;
        return mimeType.substring(0, b);
    }


    //==========================================================================
    //  COPY FILE
    //==========================================================================

    /**
     *  Interface for a CopyFileObserver, which will be called back by copyFile()
     *  intermittently during the file copy to inform the caller of the progress.
     */
    public interface CopyFileObserver
    {
        public void progress(long bytesCopied);
    }

    public class NullCopyFileObserver
    implements CopyFileObserver
    {
    public void progress(long bytesCopied)
    {
    // do nothing
    }
    }// end inner class

    public static final int COPY_BUF_SIZE = 16384;

    /**
     *  Copy a file to another location.
     *
     *  <p>
     *  If a caller's CopyFileObserver object and a positive bytesPerProgressUpdate
     *  are provided, the observer is called each time at least that many further
     *  bytes have been copied, and once more with the total when the copy is done.
     *  </p>
     *
     *  <p>
     *  If no observer or no positive bytesPerProgressUpdate is provided, an
     *  internal dummy observer is used instead, so the caller gets no callbacks.
     *  </p>
     */
    public static void copyFile(File sourceFile, File destFile, CopyFileObserver ptr, long bytesPerProgressUpdate)
    throws IOException
    {
        /*
         * if ptr is null or no positive update interval was given
         *      then substitute an empty observer, and push the update
         *      threshold out of reach so no intermediate callbacks happen
         */
        if ((null == ptr) || (bytesPerProgressUpdate <= 0))
        {
            // An inner class needs an enclosing instance, hence the throwaway Util object.
            ptr = (new Util()).new NullCopyFileObserver();
            // Long.MAX_VALUE keeps the threshold unreachable, so the only callback is the final
            // one after the loop.
            bytesPerProgressUpdate = Long.MAX_VALUE;
        }

        FileInputStream source = new FileInputStream(sourceFile);
        FileOutputStream dest = new FileOutputStream(destFile);
        int howMany;
        byte buf[] = new byte[COPY_BUF_SIZE];
        long totalCopied = 0;
        long nextCopyThreshold = bytesPerProgressUpdate;

        // read returns -1 only at end of stream; a zero-length read is written as nothing and the
        // loop goes on.
        while((howMany = source.read(buf)) >= 0) 
        {
          dest.write(buf, 0, howMany);
          totalCopied += howMany;
          if (totalCopied >= nextCopyThreshold)
          {
              ptr.progress(totalCopied);
              // The next threshold is measured from the bytes actually copied, so with a 10000
              // byte interval and 16384 byte reads the callbacks come at 16384, 32768 and so on,
              // never more than once per read.
              nextCopyThreshold = totalCopied + bytesPerProgressUpdate;
          }
        }
        source.close();
        dest.close();
        // Called once more with the total even when a callback just reported the same count, and
        // even for an empty file (with 0).
        ptr.progress(totalCopied);

        return;
    }// end copyFile()

    /**
     *  Copy a file to another location without progress callbacks.
     */
    public static void copyFile(File sourceFile, File destFile)
    throws IOException
    {
        FileInputStream source = new FileInputStream(sourceFile);
        FileOutputStream dest = new FileOutputStream(destFile);
        int howMany;
        byte buf[] = new byte[COPY_BUF_SIZE];

        while((howMany = source.read(buf)) >= 0) 
        {
          dest.write(buf, 0, howMany);
        }
        source.close();
        dest.close();
    }

    /**
     *  convenience method for converting a String to an int
     *  trapping any exceptions and instead returning a provided default value
     */
    public static int stringToInt(String someString, int defaultValue)
    {
        int rslt = defaultValue;
        
        if (null != someString)
        {
            try
            {
                // Both null and text that does not parse, including values outside the int range,
                // give back defaultValue.
                rslt = Integer.parseInt(someString);
            }
            catch (NumberFormatException e)
            {
                // if we get here, `rslt` is still set to the default already
            }
        }
        
        return rslt;
    }// end stringToInt
    
    /**
     * This method replaces any illegal file system characters with an underscore
     * @param filePath The full file path
     * @return A sanitized file path
     */
    public static String sanitizedFilePath(String filePath)
    {
    	StringBuffer sb = new StringBuffer(filePath);
    	// Only these characters are replaced; path separators and ':' are left alone so full paths
    	// survive.
    	String illegal = "\"*?<>|";
    	for(int a = 0; a < sb.length(); a++)
    	{
    		int i = illegal.indexOf(sb.charAt(a));
    		if(i >= 0)
    		{
    			sb.setCharAt(a, '_');
    		}
    	}
    	return sb.toString();
    }
    
    public static String getRegistryValue(String toplevelKeyName, String valueName)
    {
    	// The name must hold a backslash, such as a top-level key name followed by a subkey path;
    	// without one, indexOf gives -1 and substring throws.
    	int i = toplevelKeyName.indexOf('\\');
    	String topKeyName = toplevelKeyName.substring(0, i);
    	String subKeyName = toplevelKeyName.substring(i+1);
    	RegistryKey tlk = Registry.getTopLevelKey(topKeyName);
    	if (tlk == null) {
    		System.err.println("ERROR, toplevel key '" + topKeyName + "' not resolved!");
    		return null;
    	}
    	// open the subkey for reading
    	RegistryKey key = Registry.openSubkey(tlk, subKeyName, 1);
    	if (key == null) {
    		System.err.println("ERROR, subKey '" + subKeyName + "' not resolved!");
    		return null;
    	}
    	
    	RegistryValue value = null;
    	try {
    		value = key.getValue(valueName);
    	}
    	catch (NoSuchValueException nosuch) {
    		System.err.println("Value '" + valueName + "' does not exist.");
    		return null;
    	}
    	catch (RegistryException e) {
    		System.err.println("ERROR registry error=" + e.getErrorCode() + ", " + e.getMessage());
    		return null;
    	}
    	// Values that are not string-typed give null, the same as a missing key or value.
    	if (!(value instanceof RegStringValue)) {
    		System.err.println("ERROR not a string value type!");
    		return null;
    	}
    	return ((RegStringValue)value).getData();
    } // end getRegistryValue()
    
	public static void emailAlarm(String adminEmail, String subject, String body) {

		Properties props = new Properties();
		Authenticator smtpAuth = getSmtpAuthenticator();
		Session session = Session.getInstance(props, smtpAuth);

		MailAddress from;
		MailAddress to;
		try {
			from = new MailAddress(Util.getAdminEmail());
			String adminPersonal = Util.getAdminPersonal();
			try {
				// A personal name that cannot be encoded is dropped and the mail still goes out
				// with the bare address.
				if(adminPersonal.length() > 0) {
					from.setPersonal(adminPersonal);
				}
			}
			catch(UnsupportedEncodingException e) {
				// ignore
			}
			to = new MailAddress(adminEmail);
		}
		catch (AddressException e) {
			System.out.println(e.toString());
			return;
		}
		
		// Create message
		MimeMessage message = new MimeMessage(session);

		try {
			message.setFrom(from);
			message.setRecipient(Message.RecipientType.TO, to);
			message.setSubject(subject);
	
			message.setHeader("X-Mailer","FlipEngine");
			message.setSentDate(new Date());
		
			MimeBodyPart mbp1 = new MimeBodyPart();
			mbp1.setText(body);	
	
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(mbp1);
	
			message.setContent(mp);
		} catch (MessagingException e) {
			System.out.println(e.toString());
			return;
		}
		String[] mailHosts;
		try {
			// Hosts are looked up from the recipient's domain unless an outgoing host is
			// configured.
			mailHosts = getMailHosts(to);
		} catch (ParseException e) {
			System.out.println(e.toString());
			return;
		}

		// Any delivery failure is only logged; emailAlarm never throws to its caller.
		try {
			sendMail(adminEmail,session,message,mailHosts,smtpAuth);
		}catch(Exception e) {
			String err= e.toString() + " (" + adminEmail + ")";
			SERVICE.info(err);
			System.out.println(err);
		}
	} // end emailAlarm()

	public static void sendMail(String addr, Session session, Message msg, String[] mailHosts, Authenticator smtpAuth) throws Exception
	{
		int port = getOutgoingSmtpPort();
		String lastError = "";
		
		for (int i = 0; i < mailHosts.length; ++i) {

			SERVICE.fine("contacting mail host #" + (i+1) + " of " + mailHosts.length);

			try {
				Properties props = session.getProperties();
				props.put("mail.smtp.host", mailHosts[i]);
				
		        // Only the plain case, no authentication on port 25, uses Transport.send with the
		        // default port; any other port or authentication needs an explicit transport
		        // connect.
		        if((smtpAuth == null) && (port == 25)) {
		        	Transport.send(msg);
		        }
		        else {
					props.setProperty("mail.transport.protocol","smtp");
					if(smtpAuth != null) {
						props.put("mail.smtp.auth","true");
					}

			        Transport tr = session.getTransport();
			        // A null host makes the transport use mail.smtp.host set above; null user and
			        // password leave credentials to the session Authenticator.
			        tr.connect(null, port, null, null);
					tr.sendMessage(msg, msg.getRecipients(Message.RecipientType.TO));
			        tr.close();
		        }
				return;
			} catch (MessagingException e) {
				
				// Only a SendFailedException, or one wrapping an unknown host, no route or refused
				// connection, moves on to the next host; every other failure stops the loop by
				// throwing.
				if ((e instanceof SendFailedException) == false) {
					throw new RuntimeException(e.toString());
				}
				Exception ne = e.getNextException();
				if (ne == null) {
					String t = e.toString();
					SERVICE.info(t);
					lastError = t;
					// try next mail host
					continue;
				}
				if (ne instanceof SendFailedException) {
					String t = ne.toString();
					SERVICE.info(t);
					lastError = t;
					// try next mail host
					continue;
				}
				if (ne instanceof MessagingException) {
					Exception nne = ((MessagingException)ne).getNextException();
					if (nne == null) {
						throw new RuntimeException(ne.toString());
					}
					if (nne instanceof UnknownHostException) {
						String t = nne.toString();
						SERVICE.info(t);
						lastError = t;
						// try next mail host
						continue;
					}
					if (nne instanceof NoRouteToHostException) {
						String t = nne.toString();
						SERVICE.info(t);
						lastError = t;
						// try next mail host
						continue;
					}
					if (nne instanceof ConnectException) {
						String t = nne.toString();
						SERVICE.info(t);
						lastError = t;
						// try next mail host
						continue;
					}
					throw new RuntimeException(e.toString());
				}
				throw new RuntimeException(e.toString());
			}
		}
		// Reached only when every host failed in a retryable way; with an empty host list
		// lastError is still empty.
		throw new RuntimeException("mail undeliverable: " + lastError);
	} // end sendMail()

	public static String[] getMailHosts(MailAddress to) throws ParseException {
		Preferences pref = Preferences.systemRoot().node("/net/sylerix/flip/engine/smtp");
		String host = pref.get("host_outgoing", "");
		// A configured outgoing host overrides DNS and is the only host tried.
		if(host.length() > 0) {
			return new String[] { host };
		}

		// 15 is the MX record type
		Record [] mxRecords = dns.getRecords(to.getDomain(), (short) 15);
		String [] mailhosts;
		if (mxRecords == null) {
			// there were no MXRecords so just take a default guess
			mailhosts = new String[] {to.getDomain(), "mail." + to.getDomain()};
			return mailhosts;
		}

		// we got the MX records - check to see if they're sorted by priority, if not, then sort them
		boolean inOrder = false;
		// Bubble sort into ascending priority, since a lower MX priority value is preferred; the
		// records arrive in no guaranteed order.
		while (!inOrder) {
			inOrder = true;
			for (int i = 0; i < mxRecords.length-1; ++i) {
				MXRecord mr1 = (MXRecord)mxRecords[i];
				MXRecord mr2 = (MXRecord)mxRecords[i+1];

				if (mr1.getPriority() > mr2.getPriority()) {
					inOrder = false;
					mxRecords[i] = mr2;
					mxRecords[i+1] = mr1;
				}
			}
		}

		mailhosts = new String[mxRecords.length];
		for (int i = 0; i < mxRecords.length; ++i) {
			mailhosts[i] = ((MXRecord)mxRecords[i]).getTarget().toString();
		}

		return mailhosts;
	}
	
	public static String getAdminEmail() {
		Preferences pref = Preferences.systemRoot().node("/net/sylerix/flip/engine/users/administrator");
		String result = pref.get("email", "");
		// An empty stored address falls back to a fixed name that is not an email address, which
		// MailAddress may reject.
		if(result.length() == 0) {
			result = "FlipFactory";
		}
		return result;	
	}

	public static String getAdminPersonal() {
		Preferences pref = Preferences.systemRoot().node("/net/sylerix/flip/engine/users/administrator");
		String result = pref.get("personal", "");
		if(result.length() == 0) {
			result = "FlipFactory Administrator";
		}
		return result;	
	}
	
	public static boolean usingAuthenticatedSmtp() {
		Preferences pref = Preferences.systemRoot().node("/net/sylerix/flip/engine/smtp");
		return pref.getBoolean("authenticate", false);
	}
	
	public static Authenticator getSmtpAuthenticator() {
		final Preferences pref = Preferences.systemRoot().node("/net/sylerix/flip/engine/smtp");
		boolean use = pref.getBoolean("authenticate", false);
		if(use == false) {
			return null;
		}
		return new Authenticator() {
			
			// Credentials are read on each request, so changes to the stored username or password
			// take effect without rebuilding the authenticator.
			public PasswordAuthentication getPasswordAuthentication() {
				String username = pref.get("username", "");
				String password = pref.get("password", "");
				password = StringEncrypt.decrypt(password);
				return new PasswordAuthentication(username, password);
			}
		};
	}

	public static int getOutgoingSmtpPort() {
		Preferences pref = Preferences.systemRoot().node("/net/sylerix/flip/engine/smtp");
		return pref.getInt("port_outgoing", 25);
	}

	public static String getLicenseWarningMsg() {
		try {
			Preferences pref = Preferences.systemRoot().node("/net/sylerix/flip/engine");
			String path = pref.get("path", "");
			// The stored path is used as given, so it must already end with a separator.
			File fp = new File(path + "license_warning.txt");
			if(fp.exists() == false) {
				return defaultLicenseWarning;
			}
			int len = (int)fp.length();
			if(len <= 0) {
				return defaultLicenseWarning;
			}
			BufferedReader br = new BufferedReader(new FileReader(fp));
			char buf[] = new char[len+10];
			// One read of at most the file length in chars; a shorter read returns only what
			// arrived, and any failure falls back to the default text.
			int nread = br.read(buf, 0, len);
			if(nread <= 0) {
				return defaultLicenseWarning;
			}
			return new String(buf, 0, nread);
		}
		catch(Exception e) {
			System.out.println("ERROR Reading license_warning.txt file: " + e.toString());
			return defaultLicenseWarning;
		}
	}
	private static final String defaultLicenseWarning = 
		  "It's been almost a year since you purchased the FlipFactory Annual Maintenance "
		+ "and Support. We wanted to thank you again for your purchase and remind you that "
		+ "your annual maintenance and support agreement will be expiring soon. We hope that "
		+ "we've exceeded your expectations for product functionality, telephone support and "
		+ "free software updates. We would appreciate any feedback -- positive or negative -- "
		+ "you might be able to share with us, by sending us email at feedback@acme.example "
		+ "or contacting your Acme representative directly."
		+ "\n\n"
		+ "Renewing your Annual Maintenance and Support Agreement means you will continue "
		+ "to have free phone access to our support engineers as well as free updates to your "
		+ "FlipFactory software. This year we are moving to a new 'build based' system for releasing "
		+ "bug fixes and new features, which will provide you even faster access to new fixes and "
		+ "features as they become available."
		+ "\n\n"
		+ "Contact sales@acme.example for a quote.";
		  

	/**
	 * Holds the reason for the last failed createUserJobStatusFiles call; it is not cleared on
	 * success.
	 */
	public static String createUserJobStatusFiles_LastError = null;
	public static String getCreateUserJobStatusFiles_LastError() {
		return createUserJobStatusFiles_LastError;
	}
	
	/**
	 * Create the jnlp and html files for each user.
	 *
	 * @param account Account
	 * @return boolean True on success, false on any error.
	 */
	public static boolean createUserJobStatusFiles(Account account)
	{
		
		// look in two locations; 
		// the first one is in the jnlp file location, the second is in the html location.
		String path;
    	Preferences pref = Preferences.systemRoot().node("/net/sylerix/flip/engine");
    	path = pref.get("path", "");
   		if (path.length() == 0) {
			Util.createUserJobStatusFiles_LastError = "Registry setting for flip engine folder path not found";
			System.out.println("ERROR: " + "createUserJobStatusFiles:: " + Util.createUserJobStatusFiles_LastError);
   			return false;
   		}
		// Both templates are processed in order; if the first fails the second is not attempted.
		path += File.separator + "jetty" + File.separator + "webapps" + File.separator + "FlipFactory" + File.separator;
   		if (!processFile(path, 
   				new File(path + "__user_template__.jnlp"), 
   				account)) {
   			return false;
   		}
   		
    	pref = Preferences.systemRoot().node("/net/sylerix/flip/engine/http");
    	path = pref.get("path", "");
   		if (path.length() == 0) {
			Util.createUserJobStatusFiles_LastError = "Registry setting for http folder path not found";
			System.out.println("ERROR: " + "createUserJobStatusFiles:: " + Util.createUserJobStatusFiles_LastError);
   			return false;
   		}
		path += File.separator;
   		if (!processFile(path, 
   				new File(path + "__user_template__.html"), 
   				account)) {
   			return false;
   		}
		return true;
	}
	
	/**
	 * Fill the template with the account's data and write it as a user file
	 * into the given folder.
	 *
	 * @param path folder the user file is written to
	 * @param fp template file
	 * @param account the user account
	 * @return boolean True on success, false on any error.
	 */
	private static boolean processFile(String path, File fp, Account account)
	{
		BufferedReader br = null;
		BufferedWriter bw = null;
		String template = "";
		try {
			if (fp.exists() == false) {
				Util.createUserJobStatusFiles_LastError = " Template file not found: " + fp.getPath();
				System.out.println("ERROR: " + 
						             "createUserJobStatusFiles:: " + Util.createUserJobStatusFiles_LastError);
				return false;
			}
			// An empty template file is not an error: the user file is written empty.
			int len = (int)fp.length();
			if(len > 0) {
				br = new BufferedReader(new FileReader(fp));
				char buffer[] = new char[len+10];
				int numChars = br.read(buffer, 0, len);
				if(numChars > 0) {
					template = new String(buffer, 0, numChars);
				}
			}
		} catch (Exception e) {
			Util.createUserJobStatusFiles_LastError = "ERROR Reading Template file: " + e.toString();
			System.out.println("ERROR: " + 
						"createUserJobStatusFiles:: " + Util.createUserJobStatusFiles_LastError);
			return false;
		}
		finally {
			try { 
				if (br != null) {
					br.close();
					br = null;
				}
			} 
			catch(IOException ie) {};
		}
		
		String name = account.getUserName();
		String userFile = template.replace("%%USERNAME%%", name);
		String desc = account.getPersonal();
		if ((desc == null) || (desc.length() == 0))
			desc = name;
		userFile = userFile.replace("%%USERDESCRIPTION%%", desc);
		// an account imported without a password logs in with an empty one
		userFile = userFile.replace("%%PASSWORD%%", account.getPassword() == null ? "" : account.getPassword());
		userFile = userFile.replace("%%READONLY%%", account.isType("readonly")?"true":"false");

		try {
			String extension = new FileParser(fp.getPath()).getExtension();
			fp = new File(path + account.getUserName() + "." + extension);
			// Any existing user file is replaced.
			if(fp.exists()) {
				fp.delete();
			}
			bw = new BufferedWriter(new FileWriter(fp));
			bw.write(userFile);
		} catch (IOException e) {
			Util.createUserJobStatusFiles_LastError = "ERROR Writing user file: " + e.toString();
			System.out.println("ERROR: " + 
					            "createUserJobStatusFiles:: " + Util.createUserJobStatusFiles_LastError);
			return false;
		}
		finally {
			try { 
				if (bw != null) {
					bw.close();
					bw = null;
				}
			} 
			catch(IOException ie) {};
		}
		return true;
	} // end processFile()

	public static boolean isQuicktimeInstalled()
	{
		boolean isInstalled = true; // hope for the best
		try {
			String quicktimeClass = "quicktime.QTException";
			// Only class presence is tested; loading it is the whole check.
			Class myclass = Class.forName(quicktimeClass);
		} catch (ClassNotFoundException e) {
			isInstalled = false;
			e.printStackTrace();
		}
		return isInstalled;
	}

	private static Logger SERVICE = Logger.getLogger("net.sylerix.flip.engine.Service");
}
