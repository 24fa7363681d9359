package net.sylerix.mdml;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The MDML job message, &lt;message&gt;: an envelope (from, to, subject, dates), a letter, a parcel of
 * contents, the status history, an optional host the job is pinned to, and private data. Its
 * attributes are uuid, messageid, priority (1 is the most urgent), scheduled and exclusive-host.
 * The exception and the request object attached while the engine works on it are not part of the
 * XML. Two messages are equal only when they are the same object, so a replicate or a message
 * parsed again with the same uuid is a different message.
 */
public class Message extends Element
{
	/** Display names of the priorities; the name of priority p is at index p - 1. */
	public static final String[] PriorityNames = { "Highest", "High", "Normal", "Low", "Lowest" };

	/** The priority of a message that does not name one. */
	private static final int DEFAULT_PRIORITY = 3;

	/**
	 * Z writes the zone as an offset such as +0100. parseDate reads with the same pattern, so
	 * changing it makes stored dates read as null.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * These two are not part of the XML; they live only on this wrapper object.
	 */
	private Exception exception = null;
	private Object object = null;

	public Message(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** A new, empty message. */
	public Message() throws MdmlException
	{
		super("message");
	}

	/** Parses a message from its XML text. */
	public Message(String xml) throws MdmlException
	{
		super("message", xml);
	}

	/** Reads a message from an XML file. */
	public Message(java.io.File file) throws MdmlException
	{
		super("message", file);
	}

	/** The SimpleDateFormat pattern of every date held in MDML attributes. */
	public static String getDateFormat()
	{
		return DATE_FORMAT;
	}

	public Envelope getEnvelope()
	{
		return (Envelope) getOrCreateChild(Envelope.class, "envelope");
	}

	public Letter getLetter()
	{
		return (Letter) getOrCreateChild(Letter.class, "letter");
	}

	public void removeLetter()
	{
		removeChildren("letter");
	}

	public Parcel getParcel()
	{
		return (Parcel) getOrCreateChild(Parcel.class, "parcel");
	}

	public void removeParcel()
	{
		removeChildren("parcel");
	}

	public Status getStatus()
	{
		return (Status) getOrCreateChild(Status.class, "status");
	}

	public void removeStatus()
	{
		removeChildren("status");
	}

	public void removeRender()
	{
		removeChildren("render");
	}

	/** The host the message is pinned to, or null. */
	public Host getHost()
	{
		return (Host) getFirstChild(Host.class, "host");
	}

	/** Pins the message to a copy of the host; the host given stays as it is. */
	public void setHost(Host host)
	{
		removeChildren("host");
		// appendCopy ignores null, so setHost(null) just removes the host.
		appendCopy(this, host);
	}

	/** True when the message must run on its host only. */
	public boolean exclusiveHost()
	{
		return getAttributeAsBoolean("exclusive-host", false);
	}

	public void setExclusiveHostFlag(boolean exclusive)
	{
		// Passes null for false rather than "false"; exclusiveHost reads an absent attribute as
		// false.
		setAttribute("exclusive-host", exclusive ? "true" : null);
	}

	public String getMessageID()
	{
		return getAttribute("messageid");
	}

	public void setMessageID(String id)
	{
		setAttribute("messageid", id);
	}

	/** The priority, 1 (most urgent) up to the number of PriorityNames; Normal when not set. */
	public int getPriority()
	{
		// Not range checked: a stored 0 or 9 is returned as is, outside PriorityNames, and the
		// cast keeps only the low 32 bits of a larger number.
		return (int) parseLong(getAttribute("priority"), DEFAULT_PRIORITY);
	}

	public void setPriority(int priority)
	{
		setAttribute("priority", Integer.toString(priority));
	}

	/** The date the message is scheduled to be processed, or null for at once. */
	public Date getScheduled()
	{
		// A malformed date also gives null, so it reads the same as "at once".
		return parseDate(getAttribute("scheduled"));
	}

	public void setScheduled(Date date)
	{
		setAttribute("scheduled", formatDate(date));
	}

	/** The exception that failed the processing of the message, or null. */
	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}

	/** The object (a request) attached to the message while it is processed, or null. */
	public Object getObject()
	{
		return object;
	}

	public void setObject(Object object)
	{
		this.object = object;
	}

	/** True when a file of a content instance still has to be fetched by a transport. */
	public boolean needsTransport()
	{
		// getFirstChild rather than getParcel, so checking never creates an empty parcel.
		Parcel parcel = (Parcel) getFirstChild(Parcel.class, "parcel");
		if (parcel == null)
			return false;
		Content[] contents = parcel.getContents();
		for (int i = 0; i < contents.length; i++)
		{
			ContentInstance[] instances = contents[i].getContentInstances();
			for (int j = 0; j < instances.length; j++)
			{
				// The index j + 1 only builds the map keys; just the values are used here.
				Iterator files = instances[j].getInstanceFilesMap(j + 1).values().iterator();
				while (files.hasNext())
				{
					if (((File) files.next()).needsTransport())
						return true;
				}
			}
		}
		return false;
	}

	/** A deep copy of the message, without the exception and the attached object. */
	public Message replicate()
	{
		return (Message) cloneElement();
	}

	/** The text an XSLT stylesheet file makes of the message. */
	public String transform(String stylesheet) throws MdmlException
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer(
				new StreamSource(new java.io.File(stylesheet)));
			StringWriter writer = new StringWriter();
			// The message is serialized to text first; the whole output comes back as one string.
			transformer.transform(new StreamSource(new StringReader(serialize())), new StreamResult(writer));
			return writer.toString();
		}
		catch (TransformerException e)
		{
			throw new MdmlException(e);
		}
	}

	/**
	 * Maps the absolute indexed path of every element of the message to its wrapper, e.g.
	 * "/message[1]" to this message and "/message[1]/parcel[1]/content[2]/file[1]" to that File.
	 * The index counts the siblings of the same name, from 1.
	 */
	public Hashtable buildMap()
	{
		Hashtable map = new Hashtable();
		// The root always gets index 1, as a document has a single root.
		String path = "/" + getNodeName() + "[1]";
		map.put(path, this);
		mapChildren(getElement(), path, map);
		return map;
	}

	private static void mapChildren(net.sylerix.mdml.dom.Element parent, String path, Hashtable map)
	{
		// Counts are kept per parent, so indexes restart at 1 under every element.
		Map<String, Integer> counts = new HashMap<String, Integer>();
		net.sylerix.mdml.dom.Element[] children = parent.getChildElements();
		for (int i = 0; i < children.length; i++)
		{
			String tag = children[i].getTagName();
			Integer count = counts.get(tag);
			int index = count == null ? 1 : count.intValue() + 1;
			counts.put(tag, Integer.valueOf(index));
			String key = path + "/" + tag + "[" + index + "]";
			// Only storedir is given a named wrapper class here; every other tag goes to wrap with
			// null.
			map.put(key, wrap(tag.equals("storedir") ? StoreDir.class : null, children[i]));
			mapChildren(children[i], key, map);
		}
	}

	/** The elements a map from buildMap holds at xpath[1], xpath[2] ... up to the first gap. */
	public static Element[] getMapArray(String xpath, Hashtable map)
	{
		List<Element> found = new ArrayList<Element>();
		// xpath has no trailing index, e.g. "/message[1]/parcel[1]/content". The loop stops at the
		// first missing index, so with [1] and [3] but no [2] only [1] is returned.
		for (int i = 1; ; i++)
		{
			Object element = map.get(xpath + "[" + i + "]");
			if (element == null)
				break;
			found.add((Element) element);
		}
		return found.toArray(new Element[found.size()]);
	}

	public boolean equals(Object object)
	{
		// Identity equality keeps messages with the same XML distinct in hash maps and sets.
		return object == this;
	}

	public int hashCode()
	{
		return System.identityHashCode(this);
	}

	/** Appends a copy of child (null: nothing) to parent and returns the copy; child stays as it is. */
	static Element appendCopy(Document parent, Element child)
	{
		return child == null ? null : parent.appendCopy(child);
	}

	/** A date in the MDML date format; null gives null. */
	static String formatDate(Date date)
	{
		// A new SimpleDateFormat on each call, as instances are not thread safe.
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/** A date written in the MDML date format; null or text that does not parse gives null. */
	static Date parseDate(String text)
	{
		if (text == null)
			return null;
		try
		{
			// parse reads from the start of text and ignores any trailing characters after a
			// match.
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	/** A whole number attribute; def when it is absent or not a number. */
	static long parseLong(String text, long def)
	{
		if (text == null)
			return def;
		try
		{
			// Trimmed, so " 2 " gives 2; "2.5" or a number beyond long range gives def.
			return Long.parseLong(text.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}
}
