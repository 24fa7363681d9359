package net.sylerix.mdml.dom;

/**
 * A parser-neutral XML element, the node that every net.sylerix.mdml wrapper holds.
 */
public interface Element
{
	/** Appends child as the last child element; a child from another document is copied in first. */
	public void appendChild(Element child);

	/** Removes child from its parent when it is anywhere below this element. */
	public void removeChild(Element child);

	/** Puts newChild in the place of oldChild (anywhere below this element); a newChild from another document is copied in first. */
	public void replaceChild(Element newChild, Element oldChild);

	/** The direct child elements, in document order. */
	public Element[] getChildElements();

	/**
	 * The document this element belongs to. appendChild and replaceChild copy an element in when
	 * its owner differs.
	 */
	public Document getOwnerDocument();

	/** The XML text of this element, with the XML declaration when it is the document's root. */
	public String serialize();

	/**
	 * The element name as written in the XML.
	 */
	public String getTagName();

	/** The attribute's value, or null when it is absent. */
	public String getAttribute(String name);

	/** Sets the attribute; a null value removes it. */
	public void setAttribute(String name, String value);

	/**
	 * The names of the attributes present on this element.
	 */
	public String[] getAttributeNames();

	/** The text directly inside this element (child elements excluded), or "" when there is none. */
	public String getText();

	/** Replaces the text directly inside this element; child elements are kept. */
	public void setText(String text);

	/** Appends a new empty child element named tag and returns it. */
	public Element createChild(String tag);

	/** The parent element, or null for the root. */
	public Element getParentElement();

	/** This element when it belongs to this element's document, else a deep copy made for it. */
	public Element importElement(Element element);

	/** A deep copy of this element as the root of a new document. */
	public Element cloneElement();

	/** Writes the XML text of this element, with the XML declaration, to a file. */
	public void save(String path) throws java.io.IOException;
}
