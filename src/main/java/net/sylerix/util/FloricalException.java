/*
 * Checked exception that keeps an optional cause in its own field for getRootCause; constructors
 * taking a cause read its localized message, so it must be non-null.
 */
package net.sylerix.util;

public class FloricalException extends Exception{

	Throwable cause = null;

	public FloricalException(){
		super();
	}

	public FloricalException(String description)
	{
		super(description);
	}

	public FloricalException(Throwable cause, String message)
	{
		super(message + ": " + cause.getLocalizedMessage());
		this.cause = cause;
	}

	public FloricalException(Throwable cause)
	{
		super(cause.getLocalizedMessage());
		this.cause = cause;
	}

	public Throwable getRootCause(){
		return this.cause;
	}
}
