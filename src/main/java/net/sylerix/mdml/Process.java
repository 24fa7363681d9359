package net.sylerix.mdml;

/**
 * A processing step (&lt;process&gt;) of a factory, a chain of analysis Filters; in the
 * capability's Sample, the template a process offers.
 */
public class Process extends Element
{
	public Process(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Filter[] getFilters()
	{
		// Only children named filter are returned; other child elements are skipped.
		return (Filter[]) getChildElements(Filter.class, "filter");
	}

	/** Appends a copy of filter and returns the copy. */
	public Filter addFilter(Filter filter)
	{
		return (Filter) appendCopy(filter);
	}

	/**
	 * Only a filter below this process is removed, so pass the copy that addFilter returned rather
	 * than its argument.
	 */
	public void removeFilter(Filter filter)
	{
		removeChild(filter);
	}
}
