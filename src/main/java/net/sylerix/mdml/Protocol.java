package net.sylerix.mdml;

/**
 * A transport protocol (&lt;protocol&gt;) of type file, net, smtp, Pipeline, conform...: its role
 * (SOURCE or DESTINATION), path separator, Connection, Setup, Label templates and, for a
 * user's saved protocol, the name the user gave it (attribute user).
 */
public class Protocol extends Element
{
	public Protocol(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Protocol() throws MdmlException
	{
		super("protocol");
	}

	public void setRole(String role)
	{
		setAttribute("role", role);
	}

	/** The path separator; a backslash unless the protocol sets one. */
	public String getSeperator()
	{
		String separator = getAttribute("separator");
		// An empty separator also falls back to a backslash, so callers never get an empty string.
		return separator == null || separator.length() == 0 ? "\\" : separator;
	}

	public void setSeperator(String separator)
	{
		setAttribute("separator", separator);
	}

	/** The connection, or null. */
	public Connection getConnection()
	{
		return (Connection) getFirstChild(Connection.class, "connection");
	}

	/** Replaces the connection with a new empty one. */
	public Connection newConnection()
	{
		// Removing first keeps at most one connection; the old connection's settings are lost.
		removeChildren("connection");
		return (Connection) createChild(Connection.class, "connection");
	}

	public Setup getSetup()
	{
		// Never null: a missing setup is created and added, so a read can change the document.
		return (Setup) getOrCreateChild(Setup.class, "setup");
	}

	public Label[] getLabels()
	{
		return (Label[]) getChildElements(Label.class, "label");
	}

	/** Appends a new empty label template. */
	public Label addLabel()
	{
		// Each call adds another label; existing labels are kept.
		return (Label) createChild(Label.class, "label");
	}

	/** The name a user saved the protocol under, or null for a protocol of the capability. */
	public String getUser()
	{
		return getAttribute("user");
	}

	public void setUser(String user)
	{
		setAttribute("user", user);
	}
}
