package net.sylerix.mdml;

/**
 * Protocols media is delivered with or fetched from (&lt;destination&gt;): in the capability, the
 * destination protocols of the transport plug-ins; in a user, the protocols the user saved.
 */
public class Destination extends Element
{
	public Destination(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Protocol[] getProtocols()
	{
		return (Protocol[]) getChildElements(Protocol.class, "protocol");
	}

	/** Appends a new empty protocol. */
	public Protocol addProtocol()
	{
		// Created in place, so changes to the returned protocol apply to this destination.
		return (Protocol) createChild(Protocol.class, "protocol");
	}

	/** Appends a copy of protocol and returns the copy. */
	public Protocol addProtocol(Protocol protocol)
	{
		// The copy, not protocol, is part of this destination.
		return (Protocol) appendCopy(protocol);
	}

	public void removeProtocol(Protocol protocol)
	{
		removeChild(protocol);
	}
}
