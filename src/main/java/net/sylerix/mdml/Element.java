package net.sylerix.mdml;

/**
 * A typed MDML element: the base of Message, Label, File, Host and the other wrappers, and the
 * wrapper for nodes that have no class of their own. The common attributes are name, uuid, type
 * and description. Two elements are equal when they are the same node, or have the same tag and
 * the same uuid (braces and case ignored), or, when neither has a uuid, the same name and text
 * (so the choices of a parameter, which share key and name, differ by their values).
 */
public class Element extends Document
{
	public Element(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** A new document whose root is an empty element named tag. */
	protected Element(String tag) throws MdmlException
	{
		super(tag);
	}

	/** Parses xml text. */
	protected Element(String tag, String xml) throws MdmlException
	{
		super(tag, xml);
	}

	/** Parses an XML file. */
	protected Element(String tag, java.io.File file) throws MdmlException
	{
		super(tag, file);
	}

	public String getName()
	{
		return getAttribute("name");
	}

	public void setName(String name)
	{
		setAttribute("name", name);
	}

	public String getUuid()
	{
		return getAttribute("uuid");
	}

	public void setUuid(String uuid)
	{
		setAttribute("uuid", uuid);
	}

	public String getType()
	{
		return getAttribute("type");
	}

	public void setType(String type)
	{
		setAttribute("type", type);
	}

	public String getDescription()
	{
		return getAttribute("description");
	}

	public void setDescription(String description)
	{
		setAttribute("description", description);
	}

	/** True when the type attribute is type, case ignored. */
	public boolean isType(String type)
	{
		String own = getType();
		return own != null && own.equalsIgnoreCase(type);
	}

	/** The child private block of the namespace, or null. */
	public Private getPrivate(String namespace)
	{
		// The namespace must not be null, since it is the receiver of equals. When several blocks
		// share a namespace, the first one wins.
		Element[] privates = getChildElements(Private.class, "private");
		for (int i = 0; i < privates.length; i++)
		{
			if (namespace.equals(privates[i].getAttribute("namespace")))
				return (Private) privates[i];
		}
		return null;
	}

	/** The child private block of the namespace, created when there is none. */
	public Private newPrivate(String namespace)
	{
		Private result = getPrivate(namespace);
		// A block is created only when none exists, so repeated calls never make two blocks for
		// one namespace.
		if (result == null)
		{
			result = (Private) createChild(Private.class, "private");
			result.setAttribute("namespace", namespace);
		}
		return result;
	}

	public Manual getManual()
	{
		return (Manual) getFirstChild(Manual.class, "manual");
	}

	/** Replaces the manual with a new empty one of the content type. */
	public Manual addManual(String contentType)
	{
		// Any existing manual is dropped first, so the element keeps at most one manual.
		removeChildren("manual");
		Manual manual = (Manual) createChild(Manual.class, "manual");
		manual.setAttribute("type", contentType);
		return manual;
	}

	/**
	 * The element of capabilitySection (a section of the server's capability, e.g. Signal) that
	 * this element is an instance of: the descendant with the same tag and the same uuid, or when
	 * none has it, the same name. Null when there is none.
	 */
	public Element getEquivelent(Element capabilitySection)
	{
		if (capabilitySection == null)
			return null;
		// Candidates have this element's class and tag and may sit at any depth of the section.
		Element[] candidates = capabilitySection.getDecendantElements(getClass(), getNodeName());
		String uuid = getUuid();
		// A uuid match is searched across all candidates before any name match, so a name match
		// never beats a uuid match found later.
		if (uuid != null)
		{
			for (int i = 0; i < candidates.length; i++)
			{
				if (sameUuid(uuid, candidates[i].getUuid()))
					return candidates[i];
			}
		}
		String name = getName();
		if (name != null)
		{
			for (int i = 0; i < candidates.length; i++)
			{
				if (name.equals(candidates[i].getName()))
					return candidates[i];
			}
		}
		return null;
	}

	/** Compares uuids with braces and case ignored. */
	static boolean sameUuid(String a, String b)
	{
		if (a == null || b == null)
			return false;
		return stripBraces(a).equalsIgnoreCase(stripBraces(b));
	}

	private static String stripBraces(String uuid)
	{
		uuid = uuid.trim();
		// Trims first and removes braces only as a pair, e.g. " {Ab-1} " gives "Ab-1". A lone
		// brace stays.
		if (uuid.startsWith("{") && uuid.endsWith("}"))
			uuid = uuid.substring(1, uuid.length() - 1);
		return uuid;
	}

	public boolean equals(Object object)
	{
		if (object == this)
			return true;
		if (!(object instanceof Element))
			return false;
		Element other = (Element) object;
		if (element.equals(other.element))
			return true;
		if (!getNodeName().equals(other.getNodeName()))
			return false;
		String uuid = getUuid();
		String otherUuid = other.getUuid();
		// When either side has a uuid, only the uuids decide. An element with a uuid never equals
		// one without.
		if (uuid != null || otherUuid != null)
			return sameUuid(uuid, otherUuid);
		String name = getName();
		String text = getText();
		// Without uuids, an unnamed element equals only its own node.
		return name != null && name.equals(other.getName())
			&& (text == null ? other.getText() == null : text.equals(other.getText()));
	}

	public int hashCode()
	{
		// Only the tag is hashed, because equal elements always share a tag but may differ in uuid
		// case or braces.
		return getNodeName().hashCode();
	}

	/** The name, or the tag when there is no name. */
	public String toString()
	{
		String name = getName();
		return name == null ? getNodeName() : name;
	}
}
