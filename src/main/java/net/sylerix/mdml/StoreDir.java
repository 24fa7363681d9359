package net.sylerix.mdml;

/**
 * A &lt;storedir&gt; of a store: a directory the engine created there, typed by what it holds
 * (localize, transcode, notify); path and the other file attributes as in File.
 */
public class StoreDir extends File
{
	/**
	 * Wraps an existing storedir element; its path and file attributes come from File.
	 */
	public StoreDir(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}
}
