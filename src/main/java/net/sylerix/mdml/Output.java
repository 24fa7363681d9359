package net.sylerix.mdml;

/**
 * The &lt;output&gt; of a content being transcoded: the files the transcode produces.
 */
public class Output extends Element
{
	public Output(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** Adds a new file with the path and version. */
	public File addFile(String path, String version)
	{
		// Appends a new file on every call; an existing file with the same path is kept.
		File file = (File) createChild(File.class, "file");
		file.setPath(path);
		file.setVersion(version);
		return file;
	}

	public File[] getFiles()
	{
		return (File[]) getChildElements(File.class, "file");
	}
}
