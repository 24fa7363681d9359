package net.sylerix.mdml;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root of the MDML wrappers: holds one dom Element and gives typed navigation, attributes, text,
 * serialization and saving. Typed navigation wraps nodes reflectively through the
 * (net.sylerix.mdml.dom.Element) constructor that every wrapper class has.
 */
public class Document
{
	/**
	 * Cache from tag to wrapper class, with misses kept as Element. Every access goes through
	 * classForTag under a lock on the map.
	 */
	private static final Map<String, Class> TAG_CLASSES = new HashMap<String, Class>();
	static
	{
		// Capitalizing storedir gives Storedir, not StoreDir, so this tag is mapped by hand.
		TAG_CLASSES.put("storedir", StoreDir.class);
	}

	/** The node this wrapper stands for; appendChild points it at the copy it adds. */
	net.sylerix.mdml.dom.Element element;

	/** A new XML document with an empty root element named rootTag. */
	public Document(String rootTag) throws MdmlException
	{
		try
		{
			element = net.sylerix.mdml.jaxp.Document.newDocument(rootTag);
		}
		catch (Exception e)
		{
			throw new MdmlException(e);
		}
	}

	/** Parses xml text; the root element keeps the tag it has in the text. */
	public Document(String rootTag, String xml) throws MdmlException
	{
		// Checked here so that missing text names the tag in the error.
		if (xml == null)
			throw new MdmlException("No XML text for <" + rootTag + ">");
		try
		{
			element = net.sylerix.mdml.jaxp.Document.parse(xml);
		}
		catch (Exception e)
		{
			throw new MdmlException(e);
		}
	}

	/** Parses an XML file; the root element keeps the tag it has in the file. */
	protected Document(String rootTag, java.io.File file) throws MdmlException
	{
		try
		{
			element = net.sylerix.mdml.jaxp.Document.parse(file);
		}
		catch (Exception e)
		{
			throw new MdmlException(e);
		}
	}

	protected Document(net.sylerix.mdml.dom.Element element)
	{
		this.element = element;
	}

	public net.sylerix.mdml.dom.Element getElement()
	{
		return element;
	}

	public String getNodeName()
	{
		return element.getTagName();
	}

	public String getAttribute(String name)
	{
		return element.getAttribute(name);
	}

	public boolean getAttributeAsBoolean(String name, boolean def)
	{
		String value = element.getAttribute(name);
		// Blank text gives def. Otherwise only true is true, ignoring case and surrounding spaces:
		// " True " is true, yes is false.
		if (value == null || value.trim().length() == 0)
			return def;
		return Boolean.valueOf(value.trim()).booleanValue();
	}

	public void setAttribute(String name, String value)
	{
		element.setAttribute(name, value);
	}

	public String getText()
	{
		return element.getText();
	}

	public void setText(String text)
	{
		element.setText(text);
	}

	public Element createChild(Class type, String tag)
	{
		// A null tag takes type's tag; for example, Session gives session.
		return wrap(type, element.createChild(tag == null ? tagOf(type) : tag));
	}

	public Element getFirstChild(Class type, String tag)
	{
		net.sylerix.mdml.dom.Element[] children = element.getChildElements();
		for (int i = 0; i < children.length; i++)
		{
			if (matches(children[i], type, tag))
				return wrap(type, children[i]);
		}
		return null;
	}

	public Element getFirstDecendant(Class type, String tag)
	{
		// Stops the walk at the first match in document order.
		Element[] found = getDecendantElements(type, tag, true);
		return found.length == 0 ? null : found[0];
	}

	/** Every child element, each wrapped as the class its tag names (Element when none). */
	public Element[] getChildElements()
	{
		return getChildElements(null, null);
	}

	public Element[] getChildElements(Class type)
	{
		return getChildElements(type, null);
	}

	public Element[] getChildElements(String tag)
	{
		return getChildElements(null, tag);
	}

	/**
	 * The child elements named tag (tag null: named as type's tag, or any name for Element and
	 * Parameter), wrapped as type (type null: as the class the tag names). The array is a type[].
	 */
	public Element[] getChildElements(Class type, String tag)
	{
		List<net.sylerix.mdml.dom.Element> found = new ArrayList<net.sylerix.mdml.dom.Element>();
		net.sylerix.mdml.dom.Element[] children = element.getChildElements();
		for (int i = 0; i < children.length; i++)
		{
			if (matches(children[i], type, tag))
				found.add(children[i]);
		}
		return wrapAll(type, found);
	}

	/** All elements below this one named tag, in document order, wrapped as type. */
	public Element[] getDecendantElements(Class type, String tag)
	{
		return getDecendantElements(type, tag, false);
	}

	private Element[] getDecendantElements(Class type, String tag, boolean first)
	{
		List<net.sylerix.mdml.dom.Element> found = new ArrayList<net.sylerix.mdml.dom.Element>();
		collect(element, type, tag, first, found);
		return wrapAll(type, found);
	}

	private static boolean collect(net.sylerix.mdml.dom.Element parent, Class type, String tag, boolean first,
		List<net.sylerix.mdml.dom.Element> found)
	{
		net.sylerix.mdml.dom.Element[] children = parent.getChildElements();
		for (int i = 0; i < children.length; i++)
		{
			// Pre-order walk: a match is listed before its descendants, and matches nested inside
			// a match are collected too.
			if (matches(children[i], type, tag))
			{
				found.add(children[i]);
				if (first)
					return true;
			}
			if (collect(children[i], type, tag, first, found))
				return true;
		}
		return false;
	}

	/** The nearest ancestor named as type's tag (any parent for Element and Parameter), or null. */
	public Element getParentElement(Class type)
	{
		String tag = tagOf(type);
		for (net.sylerix.mdml.dom.Element parent = element.getParentElement(); parent != null;
			parent = parent.getParentElement())
		{
			// A null tag means type matches any name, so the direct parent is returned.
			if (tag == null || tag.equals(parent.getTagName()))
				return wrap(type, parent);
		}
		return null;
	}

	/** Appends child; a child from another document is copied in and child then stands for the copy. */
	public void appendChild(Element child)
	{
		// Rebinding child.element lets the caller's wrapper follow the node actually appended. An
		// imported node leaves the original in its own document.
		child.element = element.importElement(child.element);
		element.appendChild(child.element);
	}

	/** Removes child from its parent when it is anywhere below this element (a factory removes its products' containers). */
	public void removeChild(Element child)
	{
		element.removeChild(child.element);
	}

	public void replaceChild(Element newChild, Element oldChild)
	{
		newChild.element = element.importElement(newChild.element);
		element.replaceChild(newChild.element, oldChild.element);
	}

	/** A deep copy, the root of a new document, wrapped in the same class. */
	public Element cloneElement()
	{
		return wrap(getClass(), element.cloneElement());
	}

	/** Appends a deep copy of child and returns the copy; child stays where it is. */
	protected Element appendCopy(Element child)
	{
		Element copy = child.cloneElement();
		appendChild(copy);
		return copy;
	}

	public String serialize()
	{
		return element.serialize();
	}

	public void save(String path) throws MdmlException
	{
		try
		{
			element.save(path);
		}
		catch (IOException e)
		{
			throw new MdmlException(e);
		}
	}

	/**
	 * Brings this element (a component of a factory) up to equivalent, its template in the server's
	 * capability: attributes it lacks are added and the description is the template's; the manual
	 * and private blocks become copies of the template's; setup and connection parameters and the
	 * parameters of labels (matched by uuid) that it lacks are added, and labels it lacks are
	 * added whole. Values already set are kept. Each change is reported to progress. A null
	 * equivalent changes nothing.
	 */
	public void upgrade(Element equivalent, UpgradeProgress progress)
	{
		if (equivalent == null)
			return;
		// One node is counted per call with an equivalent, whether or not anything changes.
		progress.updateNodeCount(1);
		String[] names = equivalent.element.getAttributeNames();
		for (int i = 0; i < names.length; i++)
		{
			String value = equivalent.getAttribute(names[i]);
			String own = getAttribute(names[i]);
			// Only description is overwritten. Any other attribute already set keeps its value
			// even when the template's differs.
			if (own == null || (names[i].equals("description") && !value.equals(own)))
			{
				setAttribute(names[i], value);
				recordChange(progress, "attribute " + names[i] + " set to \"" + value + "\"");
			}
		}
		Element[] templates = equivalent.getChildElements(Element.class, null);
		String[] replaced = { "manual", "private" };
		for (int r = 0; r < replaced.length; r++)
		{
			// Taken before removal so the text afterwards can be compared to tell a real change.
			Element[] own = getChildElements(Element.class, replaced[r]);
			boolean changed = false;
			for (int i = 0; i < templates.length; i++)
			{
				if (templates[i].getNodeName().equals(replaced[r]))
				{
					// The old blocks go only when the template has one of this tag, and only once,
					// before the first copy. With none in the template, the own blocks stay.
					if (!changed)
						removeChildren(replaced[r]);
					changed = true;
					appendChild(templates[i].cloneElement());
				}
			}
			// Reported only when the serialized text differs, so upgrading to an identical block
			// records nothing.
			if (changed && !sameText(own, getChildElements(Element.class, replaced[r])))
				recordChange(progress, replaced[r] + " updated");
		}
		for (int i = 0; i < templates.length; i++)
		{
			String tag = templates[i].getNodeName();
			Element own = null;
			// Only setup, connection and label are merged; other template children are skipped
			// here.
			if (tag.equals("setup") || tag.equals("connection"))
				own = getFirstChild(Element.class, tag);
			else if (tag.equals("label"))
				own = findLabel(templates[i].getUuid());
			else
				continue;
			if (own == null)
			{
				// A missing block is copied whole, with all its parameters.
				appendChild(templates[i].cloneElement());
				recordChange(progress, tag + " " + templates[i] + " added");
			}
			else
				addMissingParameters(own, templates[i], progress);
		}
	}

	private Element findLabel(String uuid)
	{
		Element[] labels = getChildElements(Element.class, "label");
		for (int i = 0; i < labels.length; i++)
		{
			if (Element.sameUuid(uuid, labels[i].getUuid()))
				return labels[i];
		}
		return null;
	}

	/** Adds to own a copy of the first template parameter of each key that own lacks. */
	private void addMissingParameters(Element own, Element template, UpgradeProgress progress)
	{
		Element[] parameters = template.getChildElements(Element.class, null);
		for (int i = 0; i < parameters.length; i++)
		{
			String key = parameters[i].getNodeName();
			// own is searched after each append, so of two template parameters with one key only
			// the first is copied.
			if (own.getFirstChild(Element.class, key) == null)
			{
				own.appendChild(parameters[i].cloneElement());
				recordChange(progress, "parameter " + key + " added to " + template.getNodeName());
			}
		}
	}

	private static boolean sameText(Element[] a, Element[] b)
	{
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++)
		{
			// Compared in order, so the same blocks in another order count as a change.
			if (!a[i].serialize().equals(b[i].serialize()))
				return false;
		}
		return true;
	}

	private void recordChange(UpgradeProgress progress, String change)
	{
		String name = getAttribute("name");
		// Indented four spaces and prefixed with this element's name, or its tag when unnamed. For
		// example, a component named mp4 gives "    mp4: manual updated".
		progress.recordChange("    " + (name == null ? getNodeName() : name) + ": " + change);
		progress.updateChangeCount(1);
	}

	/** The first child named tag, or a new one appended when there is none. */
	protected Element getOrCreateChild(Class type, String tag)
	{
		Element child = getFirstChild(type, tag);
		if (child == null)
			child = createChild(type, tag);
		return child;
	}

	/** The text of the first child named tag, or null when there is no such child. */
	protected String getChildText(String tag)
	{
		Element child = getFirstChild(Element.class, tag);
		return child == null ? null : child.getText();
	}

	/** Sets the text of the first child named tag, which is created when absent. */
	protected void setChildText(String tag, String text)
	{
		getOrCreateChild(Element.class, tag).setText(text);
	}

	protected void removeChildren(String tag)
	{
		// Collected before removing, so the loop never walks a list it is changing.
		Element[] children = getChildElements(Element.class, tag);
		for (int i = 0; i < children.length; i++)
			removeChild(children[i]);
	}

	/** Wraps e reflectively as type (type null: as the class its tag names); null gives null. */
	protected static Element wrap(Class type, net.sylerix.mdml.dom.Element e)
	{
		if (e == null)
			return null;
		// Document.class counts as no type: the class is looked up from the tag.
		if (type == null || type == Document.class)
			type = classForTag(e.getTagName());
		try
		{
			// Needs a public constructor taking a dom Element. Without one, or when it throws,
			// wrapping fails with IllegalArgumentException.
			Constructor constructor = type.getConstructor(new Class[] { net.sylerix.mdml.dom.Element.class });
			return (Element) constructor.newInstance(new Object[] { e });
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("Cannot wrap <" + e.getTagName() + "> as " + type.getName() + ": " + ex);
		}
	}

	private static Element[] wrapAll(Class type, List<net.sylerix.mdml.dom.Element> found)
	{
		// The array's runtime type is type[], so callers can cast it, for example to Session[].
		// With no type it is Element[].
		Element[] result = (Element[]) java.lang.reflect.Array.newInstance(
			type == null || type == Document.class ? Element.class : type, found.size());
		for (int i = 0; i < result.length; i++)
			result[i] = wrap(type, found.get(i));
		return result;
	}

	private static boolean matches(net.sylerix.mdml.dom.Element e, Class type, String tag)
	{
		if (tag == null)
			tag = tagOf(type);
		// A null tag, after tagOf, matches any element.
		return tag == null || tag.equals(e.getTagName());
	}

	/**
	 * The tag of a wrapper class: its simple name in lower case; null (any tag) for Document,
	 * Element, Parameter and the abstract classes.
	 */
	protected static String tagOf(Class type)
	{
		// Parameter tags are their keys and abstract classes stand for several tags, so neither
		// has a fixed tag.
		if (type == null || type == Document.class || type == Element.class
			|| Parameter.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers()))
			return null;
		// For example, Session gives session and StoreDir gives storedir.
		return type.getSimpleName().toLowerCase();
	}

	/** The wrapper class named by a tag (e.g. Message for message), or Element when none is. */
	protected static Class classForTag(String tag)
	{
		// The lock keeps the shared HashMap consistent across threads.
		synchronized (TAG_CLASSES)
		{
			Class type = TAG_CLASSES.get(tag);
			if (type == null)
			{
				type = Element.class;
				// Only non-empty all-lowercase tags are looked up, so a tag like storeDir wraps as
				// Element.
				if (tag.length() > 0 && tag.equals(tag.toLowerCase()))
				{
					try
					{
						// For example, session looks for net.sylerix.mdml.Session.
						Class named = Class.forName(Document.class.getPackage().getName() + "."
							+ Character.toUpperCase(tag.charAt(0)) + tag.substring(1));
						// Only a concrete Element subclass other than a Parameter is taken. A
						// missing class, or one that fails to load, leaves Element.
						if (Element.class.isAssignableFrom(named) && !Parameter.class.isAssignableFrom(named)
							&& !Modifier.isAbstract(named.getModifiers()))
							type = named;
					}
					catch (ClassNotFoundException e)
					{
					}
					catch (LinkageError e)
					{
					}
				}
				// Misses are cached as Element too, so each tag is looked up by reflection only
				// once.
				TAG_CLASSES.put(tag, type);
			}
			return type;
		}
	}
}
