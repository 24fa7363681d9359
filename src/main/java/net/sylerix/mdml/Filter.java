package net.sylerix.mdml;

/**
 * A filter (&lt;filter&gt;): the parameters of one processing element of a Process or Container.
 */
public class Filter extends ParameterContextDocument
{
	public Filter(net.sylerix.mdml.dom.Element e)
	{
		// The parameters are read through ParameterContextDocument.
		super(e);
	}
}
