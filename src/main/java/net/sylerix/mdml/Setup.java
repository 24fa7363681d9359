package net.sylerix.mdml;

/**
 * The &lt;setup&gt; parameters of a Monitor, Notify, Protocol or Host.
 */
public class Setup extends ParameterContextDocument
{
	/**
	 * Wraps an existing setup element; its parameters come from ParameterContextDocument.
	 */
	public Setup(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}
}
