package net.sylerix.mdml;

import java.util.Arrays;
import java.util.List;

/**
 * What an engine can do (&lt;capability&gt;): Signal (monitor and notify plug-ins), Sample
 * (processes), Encode and Decode (containers and streams), Source and Destination (protocols),
 * and Private blocks with the version and license of the engine and of each server.
 */
public class Capability extends Element
{
	/**
	 * Private blocks are not among these sections and are never merged.
	 */
	private static final String[] SECTIONS = { "signal", "sample", "encode", "decode", "source", "destination" };

	public Capability(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Capability(String xml) throws MdmlException
	{
		super("capability", xml);
	}

	public Signal getSignal()
	{
		// Each getter appends an empty section when it is missing, so reading a capability can
		// change it.
		return (Signal) getOrCreateChild(Signal.class, "signal");
	}

	public Sample getSample()
	{
		return (Sample) getOrCreateChild(Sample.class, "sample");
	}

	public Encode getEncode()
	{
		return (Encode) getOrCreateChild(Encode.class, "encode");
	}

	public Decode getDecode()
	{
		return (Decode) getOrCreateChild(Decode.class, "decode");
	}

	public Source getSource()
	{
		return (Source) getOrCreateChild(Source.class, "source");
	}

	public Destination getDestination()
	{
		return (Destination) getOrCreateChild(Destination.class, "destination");
	}

	/**
	 * Adds to each section a copy of every entry of the same section of capability that this
	 * capability does not have yet (same tag and uuid, or name when there is no uuid).
	 */
	public void merge(Capability capability)
	{
		for (int i = 0; i < SECTIONS.length; i++)
		{
			Element from = capability.getFirstChild(Element.class, SECTIONS[i]);
			if (from == null)
				continue;
			Element into = getOrCreateChild(Element.class, SECTIONS[i]);
			// The list is taken once per section, so two matching entries within capability both
			// get added.
			List<Element> have = Arrays.asList(into.getChildElements());
			Element[] entries = from.getChildElements();
			for (int j = 0; j < entries.length; j++)
			{
				if (!have.contains(entries[j]))
					into.appendChild(entries[j].cloneElement());
			}
		}
	}
}
