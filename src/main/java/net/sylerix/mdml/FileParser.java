package net.sylerix.mdml;

import java.io.IOException;

/**
 * A file path with its base name, extension and UNC host. Names are split at '/' and at '\', so
 * Windows paths work on any platform.
 */
public class FileParser extends java.io.File
{
	public FileParser(String path)
	{
		super(path);
	}

	/** The last name of the path. */
	private String name()
	{
		String path = getPath();
		// Takes the later of the two separators. With none, -1 + 1 gives 0 and the whole path is
		// the name, e.g. "C:\a/b.mov" gives "b.mov".
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/** The name without its extension. */
	public String getBase()
	{
		String name = name();
		int dot = name.lastIndexOf('.');
		// Requiring dot > 0 keeps a leading dot in the base: ".cfg" has no extension, and
		// "a.tar.gz" splits into "a.tar" and "gz".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The part of the name after its last '.', or null when there is none. */
	public String getExtension()
	{
		String name = name();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : null;
	}

	/** The server of a UNC path ("\\server\share\..."), or null for any other path. */
	public String getHost()
	{
		String path = getPath();
		if (!path.startsWith("\\\\") && !path.startsWith("//"))
			return null;
		int end = path.length();
		// The host ends at the first separator after the leading two, e.g. "\\srv\share" gives
		// "srv". With no separator it runs to the end.
		for (int i = 2; i < path.length(); i++)
			if (path.charAt(i) == '\\' || path.charAt(i) == '/')
			{
				end = i;
				break;
			}
		return path.substring(2, end);
	}

	/**
	 * Creates a new empty file "base.extension" in directory, or "base_1.extension",
	 * "base_2.extension" ... when that name is taken, and returns it. A null or empty extension is
	 * left off.
	 */
	public static FileParser newUnique(String directory, String base, String extension) throws IOException
	{
		String suffix = extension == null || extension.length() == 0 ? "" : "." + extension;
		for (int i = 0;; i++)
		{
			FileParser file = new FileParser(new java.io.File(directory, base + (i == 0 ? "" : "_" + i) + suffix).getPath());
			// createNewFile checks and creates in one step, so two callers never get the same
			// name. The loop ends only on success or an IOException.
			if (file.createNewFile())
				return file;
		}
	}
}
