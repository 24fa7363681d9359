package net.sylerix.mdml.dom;

/**
 * A parser-neutral XML document that owns dom Elements.
 */
public interface Document
{
	/** The XML text of the whole document, with its XML declaration. */
	public String serialize();
}
