package net.sylerix.mdml;

import java.util.StringTokenizer;

/**
 * One timed event of a track: its tag is the kind of marker, attributes time and duration (100 ns
 * units), content-type and content-encoding describe its value, which is the element's text (e.g.
 * a caption, base64 image data, or numbers for a waveform).
 */
public class Marker extends Element
{
	public Marker(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** The time in 100 ns units, 0 when not set. */
	public long getTime()
	{
		// The unit is 100 ns, so 10,000,000 is one second; an absent or non-numeric time gives 0.
		return Message.parseLong(getAttribute("time"), 0);
	}

	/** The duration in 100 ns units, 0 when not set. */
	public long getDuration()
	{
		return Message.parseLong(getAttribute("duration"), 0);
	}

	public String getContentType()
	{
		return getAttribute("content-type");
	}

	public String getContentEncoding()
	{
		return getAttribute("content-encoding");
	}

	public String getValue()
	{
		return getText();
	}

	/** The value read as numbers separated by white space or commas. */
	public double[] getValueAsDoubleArray()
	{
		String value = getText();
		if (value == null)
			return new double[0];
		// Commas and white space both split, and runs of them give no empty tokens: "1, 2,,3"
		// gives {1, 2, 3}.
		StringTokenizer tokens = new StringTokenizer(value, " \t\r\n,");
		double[] values = new double[tokens.countTokens()];
		for (int i = 0; i < values.length; i++)
			values[i] = Double.parseDouble(tokens.nextToken());
		return values;
	}
}
