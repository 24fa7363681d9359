package net.sylerix.mdml;

/**
 * A node of the pattern tree of the outside transcoding engine (&lt;eepatternnode&gt;): a group
 * or a pattern, with its path in the tree (attribute path) and whether it is a group (attribute
 * group).
 */
public class Eepatternnode extends Element
{
	public Eepatternnode(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public boolean isGroup()
	{
		// A missing group attribute counts as a pattern, not a group.
		return getAttributeAsBoolean("group", false);
	}

	public String getPath()
	{
		return getAttribute("path");
	}
}
