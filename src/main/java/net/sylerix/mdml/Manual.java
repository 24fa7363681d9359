package net.sylerix.mdml;

/**
 * The help page (&lt;manual&gt;) of a component: its content type (attribute type) and either a
 * resource path (attribute path) or the page itself as text.
 */
public class Manual extends Element
{
	public Manual(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public String getContentType()
	{
		return getAttribute("type");
	}

	/**
	 * The resource holding the page; without it, the page is the element's own text.
	 */
	public String getPath()
	{
		return getAttribute("path");
	}

	public void setPath(String path)
	{
		setAttribute("path", path);
	}
}
