package net.sylerix.mdml;

/**
 * A codec (&lt;codec&gt;) of a Container, of type movie, video or audio, with its parameters; it
 * may hold further codecs.
 */
public class Codec extends ParameterContextDocument
{
	/**
	 * Wraps an existing node; Container.addCodec adds codecs as copies.
	 */
	public Codec(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}
}
