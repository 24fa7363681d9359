package net.sylerix.mdml;

/**
 * An &lt;array&gt; of elements, used to ship lists of elements over HTTP and RMI.
 */
public class Array extends Element
{
	public Array(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Array() throws MdmlException
	{
		super("array");
	}

	/** Parses an array from xml text. */
	public Array(String xml) throws MdmlException
	{
		// The text's root keeps its own tag; "array" only names the root in the error for null
		// text.
		super("array", xml);
	}

	/** Appends a copy of element and returns the copy; element itself is left where it is. */
	public Element addElement(Element element)
	{
		// The copy belongs to this array, so changing it leaves element alone.
		return appendCopy(element);
	}

	/** Appends a copy of each element. */
	public void addElements(Element[] elements)
	{
		for (int i = 0; i < elements.length; i++)
			addElement(elements[i]);
	}

	/** The elements, each wrapped as the class its tag names (Element when none). */
	public Element[] getElements()
	{
		return getChildElements();
	}

	/** The elements wrapped as type (with type's tag; any tag for Element and Parameter). */
	public Element[] getElements(Class type)
	{
		return getChildElements(type);
	}
}
