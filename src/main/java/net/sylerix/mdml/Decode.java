package net.sylerix.mdml;

/**
 * Input formats (&lt;decode&gt;): in the capability, the containers and streams that can be read;
 * in a user, the streams the user saved.
 */
public class Decode extends FormatContext
{
	public Decode(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** Appends a copy of stream and returns the copy. */
	public Stream addStream(Stream stream)
	{
		// Copied in, so the caller's stream stays unchanged in its own document.
		return (Stream) appendCopy(stream);
	}

	public void removeStream(Stream stream)
	{
		removeChild(stream);
	}
}
