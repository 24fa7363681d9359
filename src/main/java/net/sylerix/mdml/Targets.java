package net.sylerix.mdml;

/**
 * The engines (&lt;targets&gt;) that may process the jobs of a monitor sending jobs to other
 * engines, each a &lt;host&gt; with its name.
 */
public class Targets extends Element
{
	public Targets(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Host[] getHosts()
	{
		return (Host[]) getChildElements(Host.class, "host");
	}

	/** Adds the engine named name, unless it is a target already (case ignored). */
	public void addHost(String name)
	{
		Host[] hosts = getHosts();
		for (int i = 0; i < hosts.length; i++)
		{
			// A null name throws NullPointerException here. Case is ignored, so names differing
			// only in case count as one target.
			if (name.equalsIgnoreCase(hosts[i].getName()))
				return;
		}
		createChild(Host.class, "host").setName(name);
	}

	/** Removes the engine named name (case ignored). */
	public void removeHost(String name)
	{
		Host[] hosts = getHosts();
		for (int i = 0; i < hosts.length; i++)
		{
			// The array is a snapshot, so removing inside the loop skips nothing and every host of
			// that name is removed.
			if (name.equalsIgnoreCase(hosts[i].getName()))
				removeChild(hosts[i]);
		}
	}
}
