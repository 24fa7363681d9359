package net.sylerix.mdml;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A storage area (&lt;store&gt;) of an engine or of a content: its parameters (e.g. expires) and
 * the directories made in it, each a &lt;storedir&gt; whose type names the stage that made it
 * (localize, transcode, notify).
 */
public class Store extends ParameterContextDocument
{
	public Store(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Store() throws MdmlException
	{
		super("store");
	}

	/** Appends a new directory of the type; the caller sets its path. */
	public File addStoreDir(String type)
	{
		// Each call adds another directory, even when one of the same type exists.
		StoreDir dir = (StoreDir) createChild(StoreDir.class, "storedir");
		dir.setType(type);
		return dir;
	}

	/** The directories of the type. */
	public StoreDir[] getStoreDirs(String type)
	{
		// Filters on the type attribute; when none match, the result is an empty array, not null.
		Element[] dirs = getChildElements(StoreDir.class, "storedir");
		List<StoreDir> found = new ArrayList<StoreDir>();
		for (int i = 0; i < dirs.length; i++)
		{
			if (dirs[i].isType(type))
				found.add((StoreDir) dirs[i]);
		}
		return found.toArray(new StoreDir[found.size()]);
	}

	/**
	 * The directories of the type as they are in map, the objects of a message by path (see
	 * Message.buildMap), where this store is at path storePath: the entries storePath/storedir[n].
	 */
	public StoreDir[] getStoreDirsTs(String storePath, Hashtable map, String type)
	{
		// Reads from the map instead of the element tree. Every entry there must be a StoreDir, or
		// the cast throws ClassCastException.
		Element[] dirs = Message.getMapArray(storePath + "/storedir", map);
		List<StoreDir> found = new ArrayList<StoreDir>();
		for (int i = 0; i < dirs.length; i++)
		{
			if (dirs[i].isType(type))
				found.add((StoreDir) dirs[i]);
		}
		return found.toArray(new StoreDir[found.size()]);
	}
}
