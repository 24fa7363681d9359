package net.sylerix.mdml;

import java.util.Map;

/**
 * A concrete instance of a content's media: a File or a Pipe.
 */
public abstract class ContentInstance extends Element
{
	public ContentInstance(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	protected ContentInstance(String tag) throws MdmlException
	{
		super(tag);
	}

	/**
	 * The parsed root keeps the tag written in xml; tag only names it in the error for null xml.
	 */
	protected ContentInstance(String tag, String xml) throws MdmlException
	{
		super(tag, xml);
	}

	/** Every file of the instance, sub-files included. */
	public abstract File[] getInstanceFiles();

	/**
	 * The files of the instance a transport fetches, keyed by their paths relative to the
	 * content, this instance being the index-th of its name in the content (e.g. "file[2]").
	 */
	public abstract Map getInstanceFilesMap(int index);
}
