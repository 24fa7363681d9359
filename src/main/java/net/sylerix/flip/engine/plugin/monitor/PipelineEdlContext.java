package net.sylerix.flip.engine.plugin.monitor;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import net.sylerix.flip.engine.plugin.Node;
import net.sylerix.flip.engine.plugin.Plugin;
import net.sylerix.flip.engine.plugin.PluginContext;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Monitor;

/**
 * The per-account scan context. It builds the tree of EDL nodes under the folder named in the
 * account's monitored folder setting.
 */
public class PipelineEdlContext extends NetNodeContext
{
	private Account account = null;
	
	// Constructor.
	public PipelineEdlContext(Plugin plugin, PluginContext context, Account account, Monitor monitor)
	{
		super(plugin, context, account,monitor);
		this.account = account;
	}
	
	// Validate the plugin
	// 	Create the managed folder monitoring node tree.
	public void validate() throws IOException
	{
		try
		{
			// Check the path
			if (path == null)
			{
				throw new IOException("\'" + "Monitored Folder" + "\'" + " not specified");
			}

			// Create the root file node
			root = newRootNode(path);
			// The root is reset to null on any failure, so the scan loop skips this account until
			// it validates successfully.
			if (!root.exists())
			{		
				throw new IOException("\'" + path + "\'" + " does not exist");
			}

			root.setParent();
			
			long timestamp = Calendar.getInstance().getTimeInMillis();
		
			// Intialize the root
			root.init(timestamp);	
			
			// Show the root
			root.show();
		} 
		catch (Exception e)
		{
			// Reset root
			root = null;
			// Every failure is rethrown as an IOException that carries only the message, which is
			// the form the caller catches.
			throw new IOException(e.getMessage());
		}
	}
	
	// Return a new root file node
	public Node newRootNode(String path)
	{
		return new PipelineEdlNode(this, path);
	}

	// Return a new file node
	public Node newNode(String parent, String child)
	{
		// Create the node
		String name = parent;
		// A separator is added only when the parent does not already end with one. For example,
		// "C:\edl" plus "x.edl" gives "C:\edl\x.edl".
		if (child != null)
		{
			if (!parent.endsWith(File.separator))
			{
				parent += File.separator;
			}
			name = parent + child;
		}
		PipelineEdlNode node = new PipelineEdlNode(this, name);
		
		// Check node
		if (node == null)
		{
			return null;
		}
		else if (node.isDirectory())
		{
			// Check recurse
			if (recurse == false)
			{
				// Skip directories
				return null;
			}
			else
			{
				// Include directories
				node.setParent();
				return node;
			}
		}
		else if (!accept(node))
		{
			// Skip node
			return null;
		}
		
		// Set attributes
		node.modified = node.lastModified();
		node.size = node.size();
					
		return node;
	}
}
