package net.sylerix.mdml;

/**
 * A live input stream (&lt;stream&gt;), such as a capture device, read through its Protocol; for
 * a user's saved stream, attribute user holds the name the user gave it.
 */
public class Stream extends Element
{
	public Stream(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** The protocol the stream is read with, or null. */
	public Protocol getProtocol()
	{
		// When several protocols are present, only the first is used.
		return (Protocol) getFirstChild(Protocol.class, "protocol");
	}

	/** The name a user saved the stream under, or null for a stream of the capability. */
	public String getUser()
	{
		// Null marks a stream of the capability rather than a user's saved one.
		return getAttribute("user");
	}

	public void setUser(String user)
	{
		setAttribute("user", user);
	}
}
