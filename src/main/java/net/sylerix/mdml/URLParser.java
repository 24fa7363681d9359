package net.sylerix.mdml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URL in its parts "protocol://host:port/file", e.g. "file://server/share/a.mov". Text without
 * a protocol, such as a plain or Windows path, is all file; a protocol has at least two
 * characters, so "C:\a.mov" is a file too.
 */
public class URLParser
{
	/**
	 * The second character class needs at least one more character, so a one-letter drive name
	 * stays part of the file.
	 */
	private static final Pattern PROTOCOL = Pattern.compile("([A-Za-z][A-Za-z0-9+.-]+):(.*)", Pattern.DOTALL);

	private String protocol = null;
	private String host = null;
	private int port = -1;
	private String file;

	/** Any part may be null, and port -1, to leave it out. */
	public URLParser(String protocol, String host, int port, String file)
	{
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.file = file == null ? "" : file;
	}

	public URLParser(String url)
	{
		// A null url throws NullPointerException.
		Matcher m = PROTOCOL.matcher(url);
		if (m.matches())
		{
			protocol = m.group(1);
			url = m.group(2);
		}
		// Only text starting with "//" has a host: "mailto:x" gives protocol mailto and file "x"
		// but no host.
		if (url.startsWith("//"))
		{
			int slash = url.indexOf('/', 2);
			String authority = slash < 0 ? url.substring(2) : url.substring(2, slash);
			url = slash < 0 ? "" : url.substring(slash);
			// The port follows the last colon: "//server:8080/a" gives host server and port 8080.
			// A port that is not numeric throws NumberFormatException.
			int colon = authority.lastIndexOf(':');
			host = colon < 0 ? authority : authority.substring(0, colon);
			if (colon > -1)
				port = Integer.parseInt(authority.substring(colon + 1));
		}
		file = url;
	}

	/** The protocol, or null. */
	public String getProtocol()
	{
		return protocol;
	}

	/** The path after the host (with any query), or the whole text when there is no host. */
	public String getFile()
	{
		return file;
	}

	/** The last name of the file (after the last '/' or '\') without its extension. */
	public String getBase()
	{
		String name = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		// A dot at position 0 keeps the name whole, so ".cfg" stays ".cfg"; "a.tar.gz" gives
		// "a.tar".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public URL getURL() throws MalformedURLException
	{
		return new URL(toString());
	}

	public String toString()
	{
		String authority = host == null ? "" : "//" + host + (port == -1 ? "" : ":" + port);
		// Adds a slash between the host and a file that lacks one.
		return (protocol == null ? "" : protocol + ":") + authority
				+ (host != null && !file.startsWith("/") && file.length() > 0 ? "/" : "") + file;
	}
}
