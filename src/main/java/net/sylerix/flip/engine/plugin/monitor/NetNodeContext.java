package net.sylerix.flip.engine.plugin.monitor;

import net.sylerix.flip.engine.plugin.Node;
import net.sylerix.flip.engine.plugin.NodeContext;
import net.sylerix.flip.engine.plugin.Plugin;
import net.sylerix.flip.engine.plugin.PluginContext;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Connection;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Protocol;

/**
 * Scan context of a network folder monitor. The monitored folder is the "path" parameter of the
 * monitor's protocol connection; nodes are accepted by their file name against the accept, reject
 * and submit-immediately patterns of the monitor setup.
 */
public abstract class NetNodeContext extends NodeContext
{
	public NetNodeContext(Plugin plugin, PluginContext context, Account account, Monitor monitor)
	{
		// Without a protocol or connection, path keeps whatever the super constructor left in it.
		super(plugin, context, account, monitor);

		Protocol protocol = monitor.getProtocol();
		if (protocol != null)
		{
			Connection connection = protocol.getConnection();
			if (connection != null)
			{
				path = connection.getParameterValue("path");
				// An empty folder setting counts as not specified.
				if (path != null && path.length() == 0)
				{
					path = null;
				}
			}
		}
	}

	public boolean accept(Node node)
	{
		// Only the last name of the path is matched, so patterns never see the folder part.
		return acceptName(new FileParser(node.getPath()).getName());
	}
}
