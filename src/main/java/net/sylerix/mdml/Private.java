package net.sylerix.mdml;

/**
 * A &lt;private&gt; block of vendor data (version, license, server...) for one namespace, held in
 * its namespace attribute; it may hold further private blocks.
 */
public class Private extends ParameterContextDocument
{
	/**
	 * Wraps an existing private element; its parameter access comes from ParameterContextDocument.
	 */
	public Private(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}
}
