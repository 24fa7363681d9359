package net.sylerix.mdml;

/**
 * The capability's protocols that media is read from (&lt;source&gt;).
 */
public class Source extends Element
{
	public Source(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Protocol[] getProtocols()
	{
		return (Protocol[]) getChildElements(Protocol.class, "protocol");
	}

	/** Appends a new empty protocol. */
	public Protocol newProtocol()
	{
		// Each call adds another protocol; existing ones are kept.
		return (Protocol) createChild(Protocol.class, "protocol");
	}
}
