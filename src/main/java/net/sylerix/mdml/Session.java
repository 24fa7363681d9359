package net.sylerix.mdml;

import java.util.Date;

/**
 * A &lt;session&gt; of an action: one piece of work with its name, start and completion dates and
 * its progress, current out of total in a unit (byte, or time in 100 ns units).
 */
public class Session extends Element
{
	public Session(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Date getStarted()
	{
		return Message.parseDate(getAttribute("started"));
	}

	public void setStarted(Date date)
	{
		setAttribute("started", Message.formatDate(date));
	}

	public Date getCompleted()
	{
		return Message.parseDate(getAttribute("completed"));
	}

	public void setCompleted(Date date)
	{
		setAttribute("completed", Message.formatDate(date));
	}

	/** True when the session has a completion date. */
	public boolean isComplete()
	{
		// Only the presence of the attribute counts, not whether its date parses.
		return getAttribute("completed") != null;
	}

	public long getCurrent()
	{
		// A missing attribute reads as 0; getTotal does the same.
		return Message.parseLong(getAttribute("current"), 0);
	}

	public void setCurrent(long current)
	{
		setAttribute("current", Long.toString(current));
	}

	public long getTotal()
	{
		return Message.parseLong(getAttribute("total"), 0);
	}

	public void setTotal(long total)
	{
		setAttribute("total", Long.toString(total));
	}

	public String getUnit()
	{
		return getAttribute("unit");
	}

	public void setUnit(String unit)
	{
		setAttribute("unit", unit);
	}

	/** The progress, 0 to 100: 100 when complete, 0 when there is no total. */
	public int percentage()
	{
		// A completion date wins over the counters, so a finished session reads 100 whatever
		// current holds.
		if (isComplete())
			return 100;
		long total = getTotal();
		if (total <= 0)
			return 0;
		// Current 50 of total 200 gives 25; a current above the total gives over 100 and is
		// clamped to 100.
		long percent = getCurrent() * 100 / total;
		return (int) Math.max(0, Math.min(100, percent));
	}
}
