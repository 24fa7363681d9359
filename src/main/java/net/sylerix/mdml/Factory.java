package net.sylerix.mdml;

/**
 * A factory (&lt;factory&gt;), the workflow of an account: Monitors (job sources), Processes
 * (analysis filter chains), Products (output container and destination protocols) and Notifys
 * (notification methods). Attribute version holds the layout the factory was written in.
 */
public class Factory extends Element
{
	/** The factory layout written by this code; older factories go through restructureFactory. */
	static final String VERSION = "6.1";

	public Factory(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** A new empty factory in the current layout. */
	public Factory() throws MdmlException
	{
		super("factory");
		setAttribute("version", VERSION);
	}

	public Factory(String xml) throws MdmlException
	{
		super("factory", xml);
	}

	/**
	 * Brings a factory to the current layout and returns the factory to keep (the same object):
	 * monitors, processes, products and notifys are put in that order, the notifys by priority,
	 * other children after them, and the factory is marked with the current version.
	 */
	public static Factory restructureFactory(Factory factory)
	{
		// All child arrays are taken before anything is removed. They still hold the nodes after
		// the nodes leave the factory.
		Element[] monitors = factory.getChildElements(Monitor.class, "monitor");
		Element[] processes = factory.getChildElements(Process.class, "process");
		Element[] products = factory.getChildElements(Product.class, "product");
		Notify[] notifys = factory.getNotifys();
		// Only the notifys are reordered. Monitors, processes and products keep their document
		// order.
		Notify.sortPriority(notifys);
		// This array is taken before removal so that the last loop can put back the other children
		// in their old order.
		Element[] all = factory.getChildElements();
		for (int i = 0; i < all.length; i++)
			factory.removeChild(all[i]);
		append(factory, monitors);
		append(factory, processes);
		append(factory, products);
		append(factory, notifys);
		for (int i = 0; i < all.length; i++)
		{
			String tag = all[i].getNodeName();
			// The four known tags were already appended above. Without this check they would be
			// appended a second time, at the end.
			if (!tag.equals("monitor") && !tag.equals("process") && !tag.equals("product") && !tag.equals("notify"))
				factory.appendChild(all[i]);
		}
		// Set after the reorder, so a factory is marked current only once its children are in the
		// new order.
		factory.setAttribute("version", VERSION);
		return factory;
	}

	private static void append(Factory factory, Element[] children)
	{
		for (int i = 0; i < children.length; i++)
			factory.appendChild(children[i]);
	}

	/** True when the factory is in the current layout (its version is not older than VERSION). */
	public boolean isCurrentVersion()
	{
		return MdmlUtil.compareVersions(getAttribute("version"), VERSION) >= 0;
	}

	/** Marks the factory as changed (attribute changed) or clears the mark. */
	public void setChanged(boolean changed)
	{
		// False is written as null rather than "false".
		setAttribute("changed", changed ? "true" : null);
	}

	public Monitor[] getMonitors()
	{
		return (Monitor[]) getChildElements(Monitor.class, "monitor");
	}

	/** Appends a copy of monitor and returns the copy. */
	public Monitor addMonitor(Monitor monitor)
	{
		// The monitor passed in is not moved. Changes must go to the returned copy.
		return (Monitor) appendCopy(monitor);
	}

	public void removeMonitor(Monitor monitor)
	{
		removeChild(monitor);
	}

	public Process[] getProcessors()
	{
		return (Process[]) getChildElements(Process.class, "process");
	}

	/** Appends a copy of process and returns the copy. */
	public Process addProcess(Process process)
	{
		return (Process) appendCopy(process);
	}

	public void removeProcess(Process process)
	{
		removeChild(process);
	}

	public Product[] getProducts()
	{
		return (Product[]) getChildElements(Product.class, "product");
	}

	/** Appends a new empty product. */
	public Product addProduct()
	{
		return (Product) createChild(Product.class, "product");
	}

	/** Appends a copy of product and returns the copy. */
	public Product addProduct(Product product)
	{
		return (Product) appendCopy(product);
	}

	public void removeProduct(Product product)
	{
		removeChild(product);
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

	public void removeNotify(Notify notify)
	{
		removeChild(notify);
	}
}
