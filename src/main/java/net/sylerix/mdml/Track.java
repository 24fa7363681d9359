package net.sylerix.mdml;

/**
 * A &lt;track&gt; of timed metadata in a content (captions, keyframes, waveforms); every child
 * element is one of its markers.
 */
public class Track extends Element
{
	public Track(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Marker[] getMarkers()
	{
		// Every child is a marker whatever its tag, unlike the getters that filter by tag.
		net.sylerix.mdml.dom.Element[] children = getElement().getChildElements();
		Marker[] markers = new Marker[children.length];
		for (int i = 0; i < children.length; i++)
			markers[i] = (Marker) wrap(Marker.class, children[i]);
		return markers;
	}
}
