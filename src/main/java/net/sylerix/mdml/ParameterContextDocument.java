package net.sylerix.mdml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An element whose child elements are parameters, each named by its key. Private and manual
 * children are not parameters, nor (except in a Parameter) are children with the context's own
 * tag, such as nested codecs or private blocks.
 */
public class ParameterContextDocument extends Element implements ParameterContext
{
	public ParameterContextDocument(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	protected ParameterContextDocument(String tag) throws MdmlException
	{
		super(tag);
	}

	protected ParameterContextDocument(String tag, String xml) throws MdmlException
	{
		super(tag, xml);
	}

	private boolean isParameter(Element child)
	{
		String tag = child.getNodeName();
		if (tag.equals("private") || tag.equals("manual"))
			return false;
		// A Parameter may nest children with its own key, such as its choices; other contexts
		// treat such children as nested blocks, e.g. a codec in a codec.
		return this instanceof Parameter || !tag.equals(getNodeName());
	}

	public Parameter[] getParameters()
	{
		// A null key takes children of every tag, which isParameter then filters.
		return getParameters(null);
	}

	public Parameter[] getParameters(String key)
	{
		Element[] children = getChildElements(Parameter.class, key);
		List<Parameter> result = new ArrayList<Parameter>();
		for (int i = 0; i < children.length; i++)
		{
			if (isParameter(children[i]))
				result.add((Parameter) children[i]);
		}
		return result.toArray(new Parameter[result.size()]);
	}

	public Parameter getParameter(String key)
	{
		Parameter[] found = getParameters(key);
		return found.length == 0 ? null : found[0];
	}

	/** The value of the first parameter with the key, or null. */
	public String getParameterValue(String key)
	{
		Parameter parameter = getParameter(key);
		return parameter == null ? null : parameter.getValue();
	}

	/** Appends a parameter &lt;key name="name"&gt;value&lt;/key&gt; and returns it. */
	public Parameter addParameter(String key, String name, String value)
	{
		return addParameter(key, null, name, value);
	}

	/** Appends a parameter &lt;key type="type" name="name"&gt;value&lt;/key&gt; and returns it. */
	public Parameter addParameter(String key, String type, String name, String value)
	{
		Parameter parameter = (Parameter) createChild(Parameter.class, key);
		parameter.setType(type);
		parameter.setName(name);
		parameter.setValue(value);
		return parameter;
	}

	public Parameter addParameter(Parameter parameter)
	{
		// Appends a copy; the parameter passed in stays where it is.
		return (Parameter) appendCopy(parameter);
	}

	public void removeParameter(Parameter parameter)
	{
		removeChild(parameter);
	}

	public Parameter replaceParameter(Parameter oldParameter, Parameter newParameter)
	{
		// Cloned first, so newParameter stays where it is and the copy takes oldParameter's place.
		Parameter copy = (Parameter) newParameter.cloneElement();
		replaceChild(copy, oldParameter);
		return copy;
	}

	/**
	 * Keeps only the first parameter of each key in the context. A template holds the choices of
	 * an exclusive or suggestive parameter as parameters with the same key, and a copy of it keeps
	 * the first as the selection. Inclusive parameters may be selected more than once and stay.
	 */
	public static void removeDuplicates(ParameterContext context)
	{
		if (context == null)
			return;
		// Taken as an array before anything is removed, so removing does not disturb the loop.
		Parameter[] parameters = context.getParameters();
		Set<String> keys = new HashSet<String>();
		for (int i = 0; i < parameters.length; i++)
		{
			// Inclusive parameters are neither removed nor recorded, so a later non-inclusive
			// parameter with the same key is still kept as the first of its key.
			if (parameters[i].getType() != null && parameters[i].getType().equalsIgnoreCase("inclusive"))
				continue;
			// In document order the first of each key wins and later ones are removed.
			if (!keys.add(parameters[i].getNodeName()))
				context.removeParameter(parameters[i]);
		}
	}
}
