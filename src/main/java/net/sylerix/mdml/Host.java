package net.sylerix.mdml;

/**
 * An engine (&lt;host&gt;), named by its host name: its Setup (the ports it serves, e.g. http and
 * rmi) and its Stores.
 */
public class Host extends Element
{
	public Host(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Host() throws MdmlException
	{
		super("host");
	}

	public Host(String xml) throws MdmlException
	{
		super("host", xml);
	}

	public Setup getSetup()
	{
		return (Setup) getOrCreateChild(Setup.class, "setup");
	}

	/** The port of the service named name in the setup (e.g. "rmi"), or -1 when none is set. */
	public int getPort(String name)
	{
		// getFirstChild rather than getSetup, so reading a port never adds a setup.
		Setup setup = (Setup) getFirstChild(Setup.class, "setup");
		Parameter port = setup == null ? null : setup.getParameter(name);
		// A blank value counts as unset and gives -1, not a parse of an empty string.
		if (port == null || port.getValue() == null || port.getValue().trim().length() == 0)
			return -1;
		return port.getValueAsInt();
	}

	public Store[] getStores()
	{
		return (Store[]) getChildElements(Store.class, "store");
	}

	/** The first store, or null. */
	public Store getFirstStore()
	{
		return (Store) getFirstChild(Store.class, "store");
	}

	/** Appends a copy of store. */
	public void addStore(Store store)
	{
		// A clone is appended, so the store passed in stays in its own document.
		appendChild(store.cloneElement());
	}

	public void removeStore(Store store)
	{
		removeChild(store);
	}
}
