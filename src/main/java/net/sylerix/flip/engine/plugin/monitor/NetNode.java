package net.sylerix.flip.engine.plugin.monitor;

import java.io.File;

import net.sylerix.flip.engine.plugin.Node;

/**
 * A file or folder of a monitored network (or local) folder, reached through the file system by
 * its local or UNC path.
 */
public class NetNode extends Node
{
	public NetNode(NetNodeContext context, String path)
	{
		super(context, path);
	}

	public File getFile()
	{
		// A new File on each call, so every query reads the file system's current state.
		return new File(path);
	}

	public long lastModified()
	{
		// Like length below, this gives 0 for a file that is missing or cannot be read.
		return getFile().lastModified();
	}

	public long size()
	{
		return getFile().length();
	}

	public boolean exists()
	{
		return getFile().exists();
	}

	// Names of the folder's entries, or null when this is not a readable folder.
	public String[] list()
	{
		return getFile().list();
	}

	public boolean isDirectory()
	{
		return getFile().isDirectory();
	}
}
