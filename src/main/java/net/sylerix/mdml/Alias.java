package net.sylerix.mdml;

/**
 * An alias (&lt;alias&gt;): a named preset of the parameters of a Container.
 */
public class Alias extends ParameterContextDocument
{
	/**
	 * Wraps an existing alias node; Alias has no constructor for a new one.
	 */
	public Alias(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}
}
