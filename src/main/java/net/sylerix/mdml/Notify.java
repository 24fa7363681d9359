package net.sylerix.mdml;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A notification method (&lt;notify&gt;) of a factory and, in the capability, the template a
 * notify plug-in offers: a Setup (with the priority parameter), a Manual, Label templates and
 * an optional Protocol.
 */
public class Notify extends Element
{
	public Notify(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Notify() throws MdmlException
	{
		super("notify");
	}

	public void setCopyright(String copyright)
	{
		setAttribute("copyright", copyright);
	}

	public Setup getSetup()
	{
		return (Setup) getOrCreateChild(Setup.class, "setup");
	}

	/** The protocol the notify delivers with, or null. */
	public Protocol getProtocol()
	{
		return (Protocol) getFirstChild(Protocol.class, "protocol");
	}

	public Label[] getLabels()
	{
		return (Label[]) getChildElements(Label.class, "label");
	}

	/** Appends a new empty label template. */
	public Label addLabel()
	{
		return (Label) createChild(Label.class, "label");
	}

	/**
	 * Sorts notifys in place, highest setup parameter priority (0 Low .. 100 High) first; a
	 * notify without one counts as 0, equal priorities keep their order and null entries go last.
	 */
	public static void sortPriority(Notify[] notifys)
	{
		// Arrays.sort on objects is stable, so equal priorities keep their order.
		Arrays.sort(notifys, new Comparator<Notify>()
		{
			public int compare(Notify a, Notify b)
			{
				// Nulls go last: a null a returns 1, which places a after b.
				if (a == null || b == null)
					return a == null ? (b == null ? 0 : 1) : -1;
				// Sorts descending by subtraction; within the documented 0..100 range the
				// difference cannot overflow.
				return priority(b) - priority(a);
			}
		});
	}

	private static int priority(Notify notify)
	{
		// getFirstChild, so reading the priority never adds a setup to a notify that has none.
		Setup setup = (Setup) notify.getFirstChild(Setup.class, "setup");
		Parameter priority = setup == null ? null : setup.getParameter("priority");
		return priority == null ? 0 : priority.getValueAsInt();
	}
}
