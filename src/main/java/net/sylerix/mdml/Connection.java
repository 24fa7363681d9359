package net.sylerix.mdml;

/**
 * The connection (&lt;connection&gt;) of a Protocol: its type (pull or push) and its parameters
 * (path, domain, host...).
 */
public class Connection extends ParameterContextDocument
{
	/**
	 * Wraps an existing node; the class has no constructor for a new one.
	 */
	public Connection(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}
}
