package net.sylerix.mdml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A &lt;pipe&gt;: content fed live from a stream (attribute path: the source it is read from). The
 * file it is captured into is its &lt;file&gt; child.
 */
public class Pipe extends ContentInstance
{
	public Pipe(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** The file the pipe is captured into, or null. */
	public File getFile()
	{
		return (File) getFirstChild(File.class, "file");
	}

	/** Replaces the capture file with a new one with the path and version, and returns it. */
	public File setFile(String path, String version)
	{
		// Removes every file child first, so the pipe keeps a single capture file.
		removeChildren("file");
		File file = (File) createChild(File.class, "file");
		file.setPath(path);
		file.setVersion(version);
		return file;
	}

	public Stream getStream()
	{
		return (Stream) getFirstChild(Stream.class, "stream");
	}

	/** Replaces the stream with a copy of stream. */
	public void setStream(Stream stream)
	{
		removeChildren("stream");
		Message.appendCopy(this, stream);
	}

	/** The store of the content the pipe belongs to, or null. */
	public Store getStore()
	{
		// Null when the pipe is not inside a content.
		Content content = (Content) getParentElement(Content.class);
		return content == null ? null : content.getStore();
	}

	/** Every file below the pipe. */
	public File[] getInstanceFiles()
	{
		// Searches all descendants, unlike getInstanceFilesMap, which takes direct file children
		// only.
		return (File[]) getDecendantElements(File.class, "file");
	}

	/** The capture files, as "pipe[index]/file[n]". */
	public Map getInstanceFilesMap(int index)
	{
		Map map = new LinkedHashMap();
		File[] files = (File[]) getChildElements(File.class, "file");
		for (int i = 0; i < files.length; i++)
			map.put(getNodeName() + "[" + index + "]/file[" + (i + 1) + "]", files[i]);
		return map;
	}
}
