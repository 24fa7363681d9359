package net.sylerix.mdml;

/**
 * An output product (&lt;product&gt;) of a factory: the Container it is encoded in (none means
 * the original is duplicated) and the destination Protocols it is delivered with. Attribute
 * resubmit-source marks the product used as the source of a resubmit or forward.
 */
public class Product extends Element
{
	public Product(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** The container, or null when the product duplicates the original. */
	public Container getContainer()
	{
		// When several containers exist, only the first one is used.
		return (Container) getFirstChild(Container.class, "container");
	}

	/** Replaces the container with a copy of container; null removes it. */
	public void setContainer(Container container)
	{
		// Removing first keeps at most one container, whatever the product held before; a null
		// container leaves none.
		removeChildren("container");
		if (container != null)
			appendChild(container.cloneElement());
	}

	public Protocol[] getProtocols()
	{
		return (Protocol[]) getChildElements(Protocol.class, "protocol");
	}

	/** The first destination protocol, or null. */
	public Protocol getProtocol()
	{
		// When several protocols exist, this returns only the first; use getProtocols for every
		// destination.
		return (Protocol) getFirstChild(Protocol.class, "protocol");
	}

	/** Appends a copy of protocol and returns the copy. */
	public Protocol addProtocol(Protocol protocol)
	{
		return (Protocol) appendCopy(protocol);
	}

	public void removeProtocol(Protocol protocol)
	{
		removeChild(protocol);
	}

	public boolean getResubmitSource()
	{
		// An absent attribute reads as false.
		return getAttributeAsBoolean("resubmit-source", false);
	}

	public void setResubmitSource(boolean source)
	{
		// Stored as the text "true" or "false".
		setAttribute("resubmit-source", String.valueOf(source));
	}
}
