package net.sylerix.mdml;

/**
 * Thrown when an MDML document cannot be created, parsed or saved.
 */
public class MdmlException extends Exception
{
	public MdmlException(String message)
	{
		super(message);
	}

	/**
	 * Wraps a lower-level failure, such as a TransformerException, keeping it as the cause.
	 */
	public MdmlException(Throwable cause)
	{
		super(cause);
	}
}
