package net.sylerix.mdml;

/**
 * The &lt;parcel&gt; of a message: its contents.
 */
public class Parcel extends Element
{
	public Parcel(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Content addContent()
	{
		return (Content) createChild(Content.class, "content");
	}

	/** Adds a copy of the content and returns the copy. */
	public Content addContent(Content content)
	{
		// Goes through Message.appendCopy, so a null content adds nothing and returns null.
		return (Content) Message.appendCopy(this, content);
	}

	public Content[] getContents()
	{
		return (Content[]) getChildElements(Content.class, "content");
	}

	/** True when a content is of the type. */
	public boolean hasType(String type)
	{
		Content[] contents = getContents();
		for (int i = 0; i < contents.length; i++)
		{
			// Stops at the first match; a parcel without contents gives false.
			if (contents[i].isType(type))
				return true;
		}
		return false;
	}
}
