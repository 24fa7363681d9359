package net.sylerix.mdml;

/**
 * The capability's output formats (&lt;encode&gt;): the containers a product can be made in.
 */
public class Encode extends FormatContext
{
	/**
	 * The containers and streams are read through FormatContext.
	 */
	public Encode(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}
}
