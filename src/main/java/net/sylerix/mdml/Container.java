package net.sylerix.mdml;

import java.util.StringTokenizer;

/**
 * A container format (&lt;container&gt;) with its Codecs, Filters, Aliases and format
 * parameters. Attribute extension lists the file extensions of the format, separated by
 * spaces, the usual one first.
 */
public class Container extends Element
{
	public Container(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** Every file extension of the format, separated by spaces; "" when there is none. */
	public String getExtensions()
	{
		String extensions = getAttribute("extension");
		// A missing attribute reads as "", so callers can tokenize without a null check.
		return extensions == null ? "" : extensions;
	}

	/** The usual file extension of the format, or null. */
	public String getExtension()
	{
		// Splits on whitespace: "mp4 m4v" gives mp4, while "" or blanks only give null.
		StringTokenizer tokens = new StringTokenizer(getExtensions());
		return tokens.hasMoreTokens() ? tokens.nextToken() : null;
	}

	/** The format parameter with the key (a direct child named key), or null. */
	public Parameter getParameter(String key)
	{
		// The key is the parameter's tag, so a key of width finds <width>.
		return (Parameter) getFirstChild(Parameter.class, key);
	}

	public Codec[] getCodecs()
	{
		return (Codec[]) getChildElements(Codec.class, "codec");
	}

	/** Appends a copy of codec and returns the copy. */
	public Codec addCodec(Codec codec)
	{
		return (Codec) appendCopy(codec);
	}

	public void removeCodec(Codec codec)
	{
		removeChild(codec);
	}

	public Filter[] getFilters()
	{
		return (Filter[]) getChildElements(Filter.class, "filter");
	}

	/** Appends a copy of filter and returns the copy. */
	public Filter addFilter(Filter filter)
	{
		return (Filter) appendCopy(filter);
	}

	public void removeFilter(Filter filter)
	{
		removeChild(filter);
	}

	public Alias[] getAliases()
	{
		return (Alias[]) getChildElements(Alias.class, "alias");
	}

	/** Replaces the alias with a copy of alias and returns the copy; null just removes it. */
	public Alias setAlias(Alias alias)
	{
		// Every alias is removed first, so the container keeps at most one.
		removeChildren("alias");
		if (alias == null)
			return null;
		return (Alias) appendCopy(alias);
	}
}
