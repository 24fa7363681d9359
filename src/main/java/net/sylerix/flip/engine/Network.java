package net.sylerix.flip.engine;

import com.ibm.bridge2java.ComException;
import com.ibm.bridge2java.OleEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides a common interface for working with CIFS network resources.
 */
public class Network {
	// The object instance where the shunt will occur:
	private net.sylerix.flip.engine.win32.Network instance = null;

	// Supported return codes:
	// NO_ERROR.
	/**
	 * Operation successful.
	 */
	public static final int NO_ERROR = 0;

	// ERROR_ACCESS_DENIED.
	/**
	 * Access denied. Remote service may not be available.
	 */
	public static final int ERROR_ACCESS_DENIED = 5;

	// ERROR_BAD_NET_NAME.
	/**
	 * Network path was not found.
	 */
	public static final int ERROR_BAD_NET_NAME = 67;

	// ERROR_INVALID_PASSWORD.
	/**
	 * Invalid password.
	 */
	public static final int ERROR_INVALID_PASSWORD = 86;

	// ERROR_BAD_NETPATH.
	/**
	 * Network path was not found.
	 */
	public static final int ERROR_BAD_NETPATH = 53;
	
	// ERROR_SESSION_CREDENTIAL_CONFLICT.
	/**
	 * Different credentials used through same server.  Please remove old credentials.
	 */
	public static final int ERROR_SESSION_CREDENTIAL_CONFLICT = 1219;
	
	/**
	 * Network unavailable.
	 */
	public static final int ERROR_NO_NETWORK = 1222;
	
	/**
	 * The network path was either typed incorrectly, does not exist, or the network provider is not currently available. Please try retyping the path or contact your network administrator.
	 */
	public static final int ERROR_NO_NET_OR_BAD_PATH = 1203;
	
	/**
	 * A specified logon session does not exist. It may already have been terminated.
	 */
	public static final int ERROR_NO_SUCH_LOGON_SESSION = 1312;
	
	/**
	 * Logon failure: unknown user name or bad password.
	 */
	public static final int ERROR_LOGON_FAILURE = 1326;
	
	/**
	 * Base constructor prepares the win32 COM service.
	 */
	public Network() {
		// If COM setup fails, instance stays null. Every method then fails or returns null instead
		// of calling it.
		try {
			OleEnvironment.Initialize();
			instance = new net.sylerix.flip.engine.win32.Network();
		} catch (ComException e) {
			System.out.print(e);
		}
	}

	/**
	 * Adds a network connection to the share portion of a remote destination and stores the credentials.
	 * 
	 * @param remoteName the CIFS path for the connection.
	 * @param userName the name of the user used for authentication purposes.
	 * @param password the password of the user used.
	 * @exception throws IOException when unable to complete the connection.
	 */
	public void addConnection(String remoteName, String userName, String password) throws IOException {
		// A UNC path is expected. Only "\\server\share" is kept, so a connection is made for the
		// whole share even when a subfolder is given. For example, "\\srv\media\in" becomes
		// "\\srv\media".
		if (!remoteName.startsWith("\\\\")) throw new IOException("Bad network path");
		int i = remoteName.indexOf("\\",2);
		if (i == -1) throw new IOException("Bad network path");
		int j = remoteName.indexOf("\\",i+1);
		// With no third backslash, the whole path is already the share.
		if (j == -1) j = remoteName.length();
		String shareName = remoteName.substring(0,j);
		addConnection(null, shareName, userName, password);
	}

	/**
	 * Adds a network connection from a local name to a remote destination and stores the credentials.
	 * 
	 * @param localName the name that will be used locally to access the connection.
	 * @param remoteName the CIFS path for the connection.
	 * @param userName the name of the user used for authentication purposes.
	 * @param password the password of the user used.
	 */

	public void addConnection(String localName, String remoteName, String userName, String password) throws IOException {
		
		if (instance == null) throw new IOException("could not instantiate Network object");
		try {
			// A null or empty remote name returns quietly without connecting.
			if (remoteName == null) return;
			if (remoteName.length() == 0) return;
			remoteName = remoteName.replace('/','\\');
			if (localName == null) localName = "";
			// Any existing connection under the same name is dropped first, so the new credentials
			// replace the old ones instead of clashing with them.
			if (localName.length() > 0) cancelConnection(localName);
			else cancelConnection(remoteName);
			if (userName != null) userName = userName.replace('/','\\');
			// A null user name is passed on unchanged, but a null password becomes an empty
			// string.
			if (password == null) password = "";
			int result = instance.addConnection(localName, remoteName, userName, password);
			switch (result) {
			case NO_ERROR:
				return;
			case ERROR_BAD_NETPATH:
			case ERROR_BAD_NET_NAME:
			case ERROR_NO_NET_OR_BAD_PATH:
				throw new IOException("Bad network path");
			case ERROR_INVALID_PASSWORD:
				throw new IOException("Invalid password");
			case ERROR_ACCESS_DENIED:
				throw new IOException("Access denied");
			case ERROR_SESSION_CREDENTIAL_CONFLICT:
				throw new IOException("Credential mismatch");
			case ERROR_NO_NETWORK:
				throw new IOException("Network unavailable");
			case ERROR_NO_SUCH_LOGON_SESSION:
				throw new IOException("A specified logon session does not exist. It may already have been terminated");
			case ERROR_LOGON_FAILURE:
				throw new IOException("Unknown user or bad password");
			// Codes not listed above still fail, and the raw number is kept in the message.
			default:
				throw new IOException("Unspecified error " + Integer.toString(result));
			}
		} catch (ComException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Removes a network connection between a local name and a remote destination.
	 * @param localName removes a connection based on a local name.
	 */

	public void cancelConnection(String localName) {
		if (instance == null) return;
		try {
			if (localName != null) localName = localName.replace('/','\\');
			instance.cancelConnection(localName);
		} catch (ComException e) {
			System.out.print(e);
		}
	}

	/**
	 * Obtains the local servername as defined by this code segment: InetAddress.getLocalHost().getHostName();
	 * @return localhost name of server hosting this connection.
	 */
	public String getServer() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Falls back to a fixed name so callers always get a server name.
			return "localhost";
		}
	}

	/**
	 * Obtains the remote destination path which a local path would be based on.
	 * If the return value is null, then no remote mount exists on that server.
	 * @param server name of server to check for.
	 * @param localName the local path name portion to check for.
	 * @return The remote path which the local path would be based on.
	 */

	public String getSharePath(String server, String localName) {
		if (instance == null) return null;
		if (server == null) server = getServer();
		try {
			String mount = instance.getSharePath(server, localName);
			// An empty result from the COM call means no mount exists, and it is reported as null.
			if (mount.length() != 0) return mount;
			else return null;
		} catch (ComException e) {
			System.out.print(e);
			return null;
		}
	}

	/**
	 * Obtains a list of servers for the given domain.
	 * If the return value is null, then no servers could  be found in that domain.
	 * @param domain to check on -- if null, then servers in the current domain are returned if allowed.
	 * @return The list of servers found in that domain.
	 */

	public String[] getServers(String domain) {
		if (instance == null) return null;
		try {
			String[] servers = null;
			if (domain == null) servers = instance.getServers();
			else servers = instance.getDomainServers(domain);
			return servers;
		} catch (ComException e) {
			System.out.print(e);
			return null;
		}
	}

	/**
	 * Obtains a list of share names for the given server.
	 * If the return value is null, then no shares could  be found for that server.
	 * @param server name to check on.
	 * @return The list of shares found on that server.
	 */

	public String[] getShares(String server) {
		if (instance == null) return null;
		if (server == null)	return null;
		try {
			return instance.getShares(server);
		} catch (ComException e) {
			System.out.print(e);
			return null;
		}
	}

}
