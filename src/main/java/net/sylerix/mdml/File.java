package net.sylerix.mdml;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A &lt;file&gt;: a media or asset file of a content. Attributes: path, url, version (original,
 * duplicate, temporary), size (bytes, -1 when not known), modified, duration, expires, userData,
 * resubmit-source, plus name, uuid, type (file, directory) and description. Children: the
 * protocol that reaches it, its container format and sub-files.
 */
public class File extends ContentInstance
{
	public File(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public File() throws MdmlException
	{
		super("file");
	}

	/** Parses a file from its XML text. */
	public File(String xml) throws MdmlException
	{
		super("file", xml);
	}

	public String getPath()
	{
		return getAttribute("path");
	}

	public void setPath(String path)
	{
		setAttribute("path", path);
	}

	/** The local file at the path, or null when there is no path. */
	public FileParser getFile()
	{
		String path = getPath();
		// Each call builds a new FileParser.
		return path == null ? null : new FileParser(path);
	}

	/** Sets the path to the local file's. */
	public void setFile(java.io.File file)
	{
		setPath(file.getPath());
	}

	/** The directory part of the path, or null. */
	public String getParentDirectory()
	{
		String path = getPath();
		// Also null when the path has no directory part, e.g. "a.mov".
		return path == null ? null : new java.io.File(path).getParent();
	}

	/** The URL, or null when there is none. */
	public URLParser getURL()
	{
		String url = getAttribute("url");
		return url == null ? null : new URLParser(url);
	}

	public void setURL(String url)
	{
		setAttribute("url", url);
	}

	public String getVersion()
	{
		return getAttribute("version");
	}

	public void setVersion(String version)
	{
		setAttribute("version", version);
	}

	/** True when the version is the one given, case ignored. */
	public boolean isVersion(String version)
	{
		String own = getVersion();
		return own != null && own.equalsIgnoreCase(version);
	}

	public boolean isOriginal()
	{
		return isVersion("original");
	}

	public void setResubmitSource(boolean source)
	{
		// False is written as null, not as "false".
		setAttribute("resubmit-source", source ? "true" : null);
	}

	/** The size in bytes, -1 when not known. */
	public long getSize()
	{
		// -1 is the fallback handed to parseLong when the attribute gives no number.
		return Message.parseLong(getAttribute("size"), -1);
	}

	public void setSize(long size)
	{
		setAttribute("size", Long.toString(size));
	}

	/** The time of the last change (milliseconds since 1970), 0 when not known. */
	public long getModified()
	{
		// 0 is the fallback when the attribute gives no number.
		return Message.parseLong(getAttribute("modified"), 0);
	}

	public void setDuration(String duration)
	{
		setAttribute("duration", duration);
	}

	public void setExpirationDate(Date date)
	{
		setAttribute("expires", Message.formatDate(date));
	}

	public String getUserData()
	{
		return getAttribute("userData");
	}

	public void setUserData(String data)
	{
		setAttribute("userData", data);
	}

	/** Gives the file a new uuid. */
	public void assignUuid()
	{
		setUuid(new Uuid().toString());
	}

	/** The protocol that reaches the file, or null when the file is local. */
	public Protocol getProtocol()
	{
		return (Protocol) getFirstChild(Protocol.class, "protocol");
	}

	/** Replaces the protocols with a copy of protocol (null: removes them). */
	public void setProtocol(Protocol protocol)
	{
		// Existing protocols are removed first, so at most one is left.
		removeChildren("protocol");
		Message.appendCopy(this, protocol);
	}

	/** Replaces the protocols with copies of the ones given. */
	public void setProtocols(Protocol[] protocols)
	{
		removeChildren("protocol");
		for (int i = 0; i < protocols.length; i++)
			Message.appendCopy(this, protocols[i]);
	}

	public Protocol addProtocol()
	{
		return (Protocol) createChild(Protocol.class, "protocol");
	}

	/** True when the file must still be fetched: it has a protocol that is not the local file one. */
	public boolean needsTransport()
	{
		Protocol protocol = getProtocol();
		// A file with no protocol is local and needs no transport.
		return protocol != null && !protocol.isType("file");
	}

	/** The container format, or null. */
	public Container getContainer()
	{
		return (Container) getFirstChild(Container.class, "container");
	}

	/** Replaces the container format with a copy of container. */
	public void setContainer(Container container)
	{
		removeContainer();
		Message.appendCopy(this, container);
	}

	public void removeContainer()
	{
		removeChildren("container");
	}

	/** The sub-files. */
	public File[] getFiles()
	{
		return (File[]) getChildElements(File.class, "file");
	}

	/** Adds copies of the files as sub-files. */
	public void addFiles(File[] files)
	{
		for (int i = 0; i < files.length; i++)
			Message.appendCopy(this, files[i]);
	}

	/** The store of the content the file belongs to, or null. */
	public Store getStore()
	{
		// The nearest enclosing content, at any depth.
		Content content = (Content) getParentElement(Content.class);
		return content == null ? null : content.getStore();
	}

	/** This file and all its sub-files. */
	public File[] getInstanceFiles()
	{
		Element[] below = getDecendantElements(File.class, "file");
		// Holds one more than the descendants: this file at index 0, then the sub-files at any
		// depth in document order. For example, 2 sub-files give an array of 3.
		File[] files = new File[below.length + 1];
		files[0] = this;
		System.arraycopy(below, 0, files, 1, below.length);
		return files;
	}

	/** This file alone, as "file[index]": a transport fetches its sub-files with it. */
	public Map getInstanceFilesMap(int index)
	{
		Map map = new LinkedHashMap();
		// For index 3 the key is "file[3]". LinkedHashMap keeps the insertion order.
		map.put(getNodeName() + "[" + index + "]", this);
		return map;
	}
}
