package net.sylerix.mdml;

/**
 * A &lt;warning&gt; of a status history, with a detail text.
 */
public class Warning extends Element
{
	/**
	 * Wraps an existing warning element of a status history.
	 */
	public Warning(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public String getDetail()
	{
		// Null when the warning has no detail attribute.
		return getAttribute("detail");
	}
}
