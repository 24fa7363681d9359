package net.sylerix.mdml;

/**
 * The capability's processes (&lt;sample&gt;): the analysis steps a factory can use.
 */
public class Sample extends Element
{
	public Sample(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Process[] getProcessors()
	{
		// Only children named process are returned; other child elements are skipped.
		return (Process[]) getChildElements(Process.class, "process");
	}
}
