package net.sylerix.mdml;

/**
 * A monitor (&lt;monitor&gt;), the job source of a factory and, in the capability, the template a
 * monitor plug-in offers. It holds a Setup, a Manual, Label templates, the Host it runs on, its
 * source Protocol, the Targets that may process its jobs and its own Status. Its flags are
 * attributes: enabled, priority, user-description, takeover, takeover-host, media-recovery,
 * supports-media-recovery, collectives, supports-collectives, auto-target, check-local-paths,
 * user-defined-time and user-defined-time-enabled.
 */
public class Monitor extends Element
{
	/** The priority of jobs from a monitor that sets none. */
	static final int DEFAULT_PRIORITY = 3;

	public Monitor(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Monitor() throws MdmlException
	{
		super("monitor");
	}

	/**
	 * True when monitor has the same settings as this one; the status of either, which changes
	 * while the monitor runs, is not compared.
	 */
	public boolean compareTo(Monitor monitor)
	{
		if (monitor == null)
			return false;
		// Compares serialized text, so any difference in that text makes the monitors differ.
		return withoutStatus(this).equals(withoutStatus(monitor));
	}

	private static String withoutStatus(Monitor monitor)
	{
		// Works on a clone, so removing the status leaves the live monitor unchanged.
		Element copy = monitor.cloneElement();
		copy.removeChildren("status");
		return copy.serialize();
	}

	public boolean enabled()
	{
		return getAttributeAsBoolean("enabled", true);
	}

	public void setEnableFlag(boolean enabled)
	{
		// Writes "false" explicitly, since an absent attribute reads as enabled.
		setAttribute("enabled", String.valueOf(enabled));
	}

	/** The priority given to jobs from this monitor: 1 is the most urgent. */
	public int getPriority()
	{
		// The default 3 is Normal in Message.PriorityNames.
		return getInt("priority", DEFAULT_PRIORITY);
	}

	public void setPriority(int priority)
	{
		setAttribute("priority", Integer.toString(priority));
	}

	public String getUserDescription()
	{
		return getAttribute("user-description");
	}

	public void setUserDescription(String description)
	{
		setAttribute("user-description", description);
	}

	/** The host the monitor runs on, or null when it may run on any. */
	public Host getHost()
	{
		return (Host) getFirstChild(Host.class, "host");
	}

	/** Replaces the host with a copy of host; null removes it. */
	public void setHost(Host host)
	{
		removeChildren("host");
		if (host != null)
			appendChild(host.cloneElement());
	}

	public Setup getSetup()
	{
		return (Setup) getOrCreateChild(Setup.class, "setup");
	}

	public Label[] getLabels()
	{
		return (Label[]) getChildElements(Label.class, "label");
	}

	/** The source protocol, or null. */
	public Protocol getProtocol()
	{
		return (Protocol) getFirstChild(Protocol.class, "protocol");
	}

	/** Replaces the source protocol with a new empty one. */
	public Protocol newProtocol()
	{
		removeChildren("protocol");
		// Any existing protocol and its settings are discarded.
		return (Protocol) createChild(Protocol.class, "protocol");
	}

	/** The hosts that may process the monitor's jobs; created when there are none. */
	public Targets getTargets()
	{
		return (Targets) getOrCreateChild(Targets.class, "targets");
	}

	/** The monitor's own state (running, failed); created when there is none. */
	public Status getStatus()
	{
		return (Status) getOrCreateChild(Status.class, "status");
	}

	/** Whether another engine takes the monitor over when its host is lost; off by default. */
	public boolean takeoverEnabled()
	{
		return getAttributeAsBoolean("takeover", false);
	}

	public void setTakeoverFlag(boolean takeover)
	{
		setAttribute("takeover", String.valueOf(takeover));
	}

	/** The engine that takes the monitor over, or null for any available one. */
	public String getTakeoverHost()
	{
		return getAttribute("takeover-host");
	}

	public void setTakeoverHost(String host)
	{
		setAttribute("takeover-host", host);
	}

	/** Whether media that arrived while the monitor was down is picked up; off by default. */
	public boolean mediaRecoveryEnabled()
	{
		return getAttributeAsBoolean("media-recovery", false);
	}

	public void setMediaRecoveryFlag(boolean recovery)
	{
		setAttribute("media-recovery", String.valueOf(recovery));
	}

	/** Whether the plug-in can recover media; on unless the plug-in says otherwise. */
	public boolean supportsMediaRecovery()
	{
		// An absent attribute reads as supported, so a plug-in has to write false to opt out.
		return getAttributeAsBoolean("supports-media-recovery", true);
	}

	public void setSupportsMediaRecovery(boolean supports)
	{
		setAttribute("supports-media-recovery", String.valueOf(supports));
	}

	/** The start of media recovery chosen by the user, in milliseconds since 1970. */
	public long userDefinedTime()
	{
		String value = getAttribute("user-defined-time");
		try
		{
			// 0, the epoch, when absent or not a whole number.
			return value == null ? 0 : Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void setUserDefinedTime(long time)
	{
		setAttribute("user-defined-time", Long.toString(time));
	}

	/** Whether recovery starts at userDefinedTime rather than at the recorded time; off by default. */
	public boolean userDefinedTimeEnabled()
	{
		return getAttributeAsBoolean("user-defined-time-enabled", false);
	}

	public void setUserDefinedTimeFlag(boolean enabled)
	{
		setAttribute("user-defined-time-enabled", String.valueOf(enabled));
	}

	/** Whether the plug-in's jobs can be processed by other engines; on unless the plug-in says otherwise. */
	public boolean supportsCollectives()
	{
		// As with media recovery, absence means supported.
		return getAttributeAsBoolean("supports-collectives", true);
	}

	/** Whether the monitor's jobs are sent to other engines; off by default. */
	public boolean useCollectives()
	{
		return getAttributeAsBoolean("collectives", false);
	}

	public void setUseCollectivesFlag(boolean collectives)
	{
		setAttribute("collectives", String.valueOf(collectives));
	}

	/** Whether engines that join the FactoryArray are added to the targets; off by default. */
	public boolean autoTargetNewHost()
	{
		return getAttributeAsBoolean("auto-target", false);
	}

	public void setAutoTargetNewHost(boolean autoTarget)
	{
		setAttribute("auto-target", String.valueOf(autoTarget));
	}

	/** Whether a job whose media is only on a local path is kept on the accepting engine; on by default. */
	public boolean checkLocalPaths()
	{
		return getAttributeAsBoolean("check-local-paths", true);
	}

	/**
	 * Unlike Message.parseLong this parses an int, so a value beyond int range gives def rather
	 * than truncated bits.
	 */
	private int getInt(String name, int def)
	{
		String value = getAttribute(name);
		try
		{
			return value == null ? def : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}
}
