/*
 * Maps the dom Element interface onto a wrapped org.w3c.dom element, covering tree edits,
 * attributes, text, serialization and cloning. Element arguments must be of this class, because
 * they are unwrapped by a cast. An element from another document is deep-copied in by
 * importElement before it is attached. Each call that returns an element makes a new wrapper.
 */
package net.sylerix.mdml.jaxp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The JAXP implementation of a dom Element, over an org.w3c.dom.Element. Two of these are equal
 * when they stand for the same node.
 */
public class Element implements net.sylerix.mdml.dom.Element
{
	private final org.w3c.dom.Element element;

	public Element(org.w3c.dom.Element element)
	{
		this.element = element;
	}

	private static org.w3c.dom.Element w3c(net.sylerix.mdml.dom.Element element)
	{
		// Throws ClassCastException for any other implementation of the dom Element interface.
		return ((Element) element).element;
	}

	public void appendChild(net.sylerix.mdml.dom.Element child)
	{
		// A child that is already in this document is attached as it is, which in DOM moves it
		// from its current parent. A child from another document is attached as a deep copy, and
		// the caller's element is left untouched.
		element.appendChild(w3c(importElement(child)));
	}

	/** Removes child from its parent when it is anywhere below this element. */
	public void removeChild(net.sylerix.mdml.dom.Element child)
	{
		Node node = w3c(child);
		// The walk starts at the node's parent, so passing this element itself, or an element
		// outside its subtree, changes nothing.
		if (isBelow(node))
			node.getParentNode().removeChild(node);
	}

	/** Puts newChild in the place of oldChild when oldChild is anywhere below this element. */
	public void replaceChild(net.sylerix.mdml.dom.Element newChild, net.sylerix.mdml.dom.Element oldChild)
	{
		Node old = w3c(oldChild);
		if (isBelow(old))
			old.getParentNode().replaceChild(w3c(importElement(newChild)), old);
	}

	private boolean isBelow(Node node)
	{
		for (Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode())
		{
			if (parent == element)
				return true;
		}
		return false;
	}

	public net.sylerix.mdml.dom.Element[] getChildElements()
	{
		List<Element> result = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
				result.add(new Element((org.w3c.dom.Element) node));
		}
		return result.toArray(new net.sylerix.mdml.dom.Element[result.size()]);
	}

	public net.sylerix.mdml.dom.Document getOwnerDocument()
	{
		return new Document(element.getOwnerDocument());
	}

	private boolean isRoot()
	{
		return element.getOwnerDocument().getDocumentElement() == element;
	}

	public String serialize()
	{
		if (isRoot())
			return Document.serialize(element.getOwnerDocument(), true);
		return Document.serialize(element, false);
	}

	public void save(String path) throws IOException
	{
		Document.save(isRoot() ? (Node) element.getOwnerDocument() : element, path);
	}

	public String getTagName()
	{
		return element.getTagName();
	}

	public String getAttribute(String name)
	{
		// DOM returns an empty string for a missing attribute; checking hasAttribute first lets
		// callers tell a missing attribute (null) from an empty one.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public void setAttribute(String name, String value)
	{
		if (value == null)
			element.removeAttribute(name);
		else
			element.setAttribute(name, value);
	}

	public String[] getAttributeNames()
	{
		NamedNodeMap attributes = element.getAttributes();
		String[] names = new String[attributes.getLength()];
		for (int i = 0; i < names.length; i++)
			names[i] = attributes.item(i).getNodeName();
		return names;
	}

	public String getText()
	{
		StringBuilder text = null;
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				if (text == null)
					text = new StringBuilder();
				// Only direct text and CDATA children count, joined in document order, and text
				// inside child elements is left out; e.g. <a>x<b>y</b>z</a> gives "xz". The result
				// is null rather than empty when there is no text child.
				text.append(node.getNodeValue());
			}
		}
		return text == null ? null : text.toString();
	}

	public void setText(String text)
	{
		NodeList children = element.getChildNodes();
		// The loop walks backwards because getChildNodes is live: removing item i shifts the later
		// items down, and a forward loop would skip them.
		for (int i = children.getLength() - 1; i >= 0; i--)
		{
			Node node = children.item(i);
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
				element.removeChild(node);
		}
		// The text is inserted before the first remaining child, so it comes ahead of child
		// elements; when there is no child left it is simply appended. A null text only clears.
		if (text != null)
			element.insertBefore(element.getOwnerDocument().createTextNode(text), element.getFirstChild());
	}

	public net.sylerix.mdml.dom.Element createChild(String tag)
	{
		org.w3c.dom.Element child = element.getOwnerDocument().createElement(tag);
		element.appendChild(child);
		return new Element(child);
	}

	public net.sylerix.mdml.dom.Element getParentElement()
	{
		Node parent = element.getParentNode();
		if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE)
			return null;
		return new Element((org.w3c.dom.Element) parent);
	}

	public net.sylerix.mdml.dom.Element importElement(net.sylerix.mdml.dom.Element other)
	{
		org.w3c.dom.Element node = w3c(other);
		// An element from the same document is returned unchanged, so attaching it moves it.
		// Otherwise the result is a deep copy that is not yet attached anywhere.
		if (node.getOwnerDocument() == element.getOwnerDocument())
			return other;
		return new Element((org.w3c.dom.Element) element.getOwnerDocument().importNode(node, true));
	}

	public net.sylerix.mdml.dom.Element cloneElement()
	{
		try
		{
			// This builds a throwaway document whose root has the same tag. The deep copy then
			// replaces that root, so the clone is the root of a document of its own and shares no
			// nodes with this one.
			Element root = Document.newDocument(element.getTagName());
			org.w3c.dom.Element copy = (org.w3c.dom.Element) root.element.getOwnerDocument().importNode(element, true);
			root.element.getOwnerDocument().replaceChild(copy, root.element);
			return new Element(copy);
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public boolean equals(Object object)
	{
		return object instanceof Element && ((Element) object).element == element;
	}

	public int hashCode()
	{
		// Hashes the node itself, which matches the identity test in equals.
		return element.hashCode();
	}

	public String toString()
	{
		return serialize();
	}
}
