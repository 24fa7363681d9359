package net.sylerix.mdml;

/**
 * The &lt;letter&gt; of a message: its text, and the plain text version of it in a &lt;text-plain&gt;
 * child.
 */
public class Letter extends Element
{
	/**
	 * Wraps an existing letter element; the text-plain child is read and written through it.
	 */
	public Letter(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** The plain text, or null when there is none. */
	public String getTextPlain()
	{
		return getChildText("text-plain");
	}

	public void setTextPlain(String text)
	{
		setChildText("text-plain", text);
	}
}
