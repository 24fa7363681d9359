package net.sylerix.mdml;

/**
 * The capability's plug-ins that start and finish jobs (&lt;signal&gt;): Monitors and Notifys.
 */
public class Signal extends Element
{
	public Signal(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Monitor[] getMonitors()
	{
		return (Monitor[]) getChildElements(Monitor.class, "monitor");
	}

	/** Appends a copy of monitor and returns the copy. */
	public Monitor addMonitor(Monitor monitor)
	{
		// The copy, not the argument, belongs to this signal, so later edits must go to the
		// returned element; addNotify works the same way.
		return (Monitor) appendCopy(monitor);
	}

	public Notify[] getNotifys()
	{
		return (Notify[]) getChildElements(Notify.class, "notify");
	}

	/** Appends a copy of notify and returns the copy. */
	public Notify addNotify(Notify notify)
	{
		return (Notify) appendCopy(notify);
	}
}
