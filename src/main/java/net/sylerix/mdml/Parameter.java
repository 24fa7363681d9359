package net.sylerix.mdml;

/**
 * One typed setting or metadata value: &lt;key type="..." name="..."&gt;value&lt;/key&gt;. The tag is the
 * key, the type attribute selects the editor, the name attribute is the display name and the text
 * is the value. Further attributes: default, min, max, add (increment), mod (modulus), length,
 * precision, unit, and path. Choices and nested settings are child parameters.
 * A system setting also has a path, the java.util.prefs node that holds it under its key.
 */
public class Parameter extends ParameterContextDocument
{
	public Parameter(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** Parses a parameter from xml text. */
	public Parameter(String xml) throws MdmlException
	{
		super(null, xml);
	}

	/** A system setting: the preference at prefPath/key, shown as name. */
	public Parameter(String name, String prefPath, String key, String type, String description) throws MdmlException
	{
		// The preference key becomes the element's tag, so it has to be a valid XML name.
		super(key);
		setName(name);
		setPath(prefPath);
		setType(type);
		setDescription(description);
	}

	public String getKey()
	{
		return getNodeName();
	}

	public String getPath()
	{
		return getAttribute("path");
	}

	public void setPath(String path)
	{
		setAttribute("path", path);
	}

	public void setDefault(String value)
	{
		setAttribute("default", value);
	}

	public String getUnit()
	{
		return getAttribute("unit");
	}

	public boolean hasParameters()
	{
		return getParameters().length > 0;
	}

	/** The value, or null when there is none. */
	public String getValue()
	{
		return getText();
	}

	public void setValue(String value)
	{
		setText(value);
	}

	public void setValue(boolean value)
	{
		setText(Boolean.toString(value));
	}

	public void setValue(double value)
	{
		setText(Double.toString(value));
	}

	public void setValue(int value)
	{
		setText(Integer.toString(value));
	}

	/** The value when it is true or false, else the default attribute when it is, else def. */
	public boolean getValueAsBoolean(boolean def)
	{
		// Only true or false, in any case, count; "yes" or "1" fall through to the default
		// attribute and then to def.
		String value = toBoolean(getValue());
		if (value == null)
			value = toBoolean(getAttribute("default"));
		return value == null ? def : Boolean.parseBoolean(value);
	}

	private static String toBoolean(String value)
	{
		if (value == null)
			return null;
		value = value.trim();
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") ? value : null;
	}

	/** The value as a number, else the default attribute, else 0. */
	public double getValueAsDouble()
	{
		Double value = toDouble(getValue());
		if (value == null)
			value = toDouble(getAttribute("default"));
		return value == null ? 0.0 : value.doubleValue();
	}

	public float getValueAsFloat()
	{
		return (float) getValueAsDouble();
	}

	public int getValueAsInt()
	{
		// Rounded half up: 2.5 gives 3 and -2.5 gives -2.
		return (int) Math.round(getValueAsDouble());
	}

	private static Double toDouble(String value)
	{
		if (value == null)
			return null;
		try
		{
			// Double.valueOf also accepts "NaN", "Infinity" and hex forms, so these pass as
			// numbers.
			return Double.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private double getNumber(String attribute, double def)
	{
		Double value = toDouble(getAttribute(attribute));
		return value == null ? def : value.doubleValue();
	}

	/** Attribute min; 0 when absent. */
	public double getMinimum()
	{
		return getNumber("min", 0.0);
	}

	/** Attribute max; Integer.MAX_VALUE when absent. */
	public double getMaximum()
	{
		// Integer.MAX_VALUE (2147483647) serves as the open upper bound.
		return getNumber("max", Integer.MAX_VALUE);
	}

	/** Attribute add, the step between values; 0 when absent. */
	public double getIncrement()
	{
		return getNumber("add", 0.0);
	}

	/** Attribute mod, the value must be a multiple of it; 0 when absent. */
	public int getModulus()
	{
		// The cast truncates, so mod="2.9" gives 2; the same holds for length and precision.
		return (int) getNumber("mod", 0);
	}

	/** Attribute length, the most characters or digits; 0 (no limit) when absent. */
	public int getLength()
	{
		return (int) getNumber("length", 0);
	}

	/** Attribute precision, the most fraction digits; 0 when absent. */
	public int getPrecision()
	{
		return (int) getNumber("precision", 0);
	}

	/** The value ("" when there is none), as shown next to the name. */
	public String toString()
	{
		String value = getValue();
		// Never null, so callers can concatenate without a check.
		return value == null ? "" : value;
	}
}
