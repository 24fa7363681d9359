package net.sylerix.mdml;

/**
 * A &lt;label&gt;: a named, uuid-identified group of metadata parameters of a content, monitor,
 * notify or protocol.
 */
public class Label extends ParameterContextDocument
{
	public Label(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Label() throws MdmlException
	{
		super("label");
	}

	public void setCopyright(String copyright)
	{
		setAttribute("copyright", copyright);
	}

	/** Attribute hidden: a hidden label is not shown. */
	public boolean getHidden()
	{
		// A missing attribute means the label is shown.
		return getAttributeAsBoolean("hidden", false);
	}
}
