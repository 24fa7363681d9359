package net.sylerix.mdml;

/**
 * A section of containers and streams: the capability's Encode (output formats) and Decode
 * (input formats), and a user's Decode (the user's own streams).
 */
public abstract class FormatContext extends Element
{
	protected FormatContext(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Container[] getContainers()
	{
		// Only direct children count. Containers nested deeper are not returned.
		return (Container[]) getChildElements(Container.class, "container");
	}

	public Stream[] getStreams()
	{
		return (Stream[]) getChildElements(Stream.class, "stream");
	}
}
