package net.sylerix.mdml;

/**
 * Anything that holds editable child parameters: Label, Parameter, Setup, Connection, Codec, Alias,
 * Filter...
 */
public interface ParameterContext
{
	/** Appends a copy of parameter and returns the copy. */
	public Parameter addParameter(Parameter parameter);

	/** The first parameter with the key, or null. */
	public Parameter getParameter(String key);

	public Parameter[] getParameters();

	/** Every parameter with the key. */
	public Parameter[] getParameters(String key);

	/**
	 * Takes the parameter object itself, as returned by getParameter or getParameters, not a key.
	 */
	public void removeParameter(Parameter parameter);

	/** Puts a copy of newParameter in the place of oldParameter and returns the copy. */
	public Parameter replaceParameter(Parameter oldParameter, Parameter newParameter);
}
