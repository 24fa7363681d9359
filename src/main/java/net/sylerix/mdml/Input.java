package net.sylerix.mdml;

/**
 * The &lt;input&gt; of a content being transcoded: a copy of the instance (file or pipe) that is
 * transcoded.
 */
public class Input extends Element
{
	public Input(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** The instance, or null. */
	public ContentInstance getContentInstance()
	{
		Element[] children = getChildElements();
		for (int i = 0; i < children.length; i++)
		{
			// Only a file or a pipe counts as the instance. Other children are skipped.
			if (children[i] instanceof File || children[i] instanceof Pipe)
				return (ContentInstance) children[i];
		}
		return null;
	}

	/** Replaces the instance with a copy of instance and returns the copy. */
	public ContentInstance setContentInstance(ContentInstance instance)
	{
		Element[] children = getChildElements();
		// All children are removed, not only the instance, so the input holds just the new copy.
		for (int i = 0; i < children.length; i++)
			removeChild(children[i]);
		return (ContentInstance) Message.appendCopy(this, instance);
	}
}
