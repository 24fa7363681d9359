package net.sylerix.mdml;

import java.text.ParseException;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A GUID, written "{XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}" in upper case. It is read with or
 * without the braces, in any case. A Uuid equals another Uuid or a String of the same GUID.
 */
public class Uuid
{
	/**
	 * The pattern holds every group to its full length before UUID.fromString sees the text.
	 */
	private static final Pattern FORM = Pattern.compile("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}");

	private final UUID uuid;

	/** A new random GUID. */
	public Uuid()
	{
		uuid = UUID.randomUUID();
	}

	/** A null or malformed text throws ParseException. */
	public Uuid(String text) throws ParseException
	{
		String s = text == null ? "" : text;
		// Braces are stripped only as a pair; a single brace fails the pattern.
		if (s.startsWith("{") && s.endsWith("}"))
			s = s.substring(1, s.length() - 1);
		if (!FORM.matcher(s).matches())
			throw new ParseException("Not a uuid: " + text, 0);
		uuid = UUID.fromString(s);
	}

	/** The GUID of the Windows GUID fields; data4 holds its first 2 bytes, data5 the other 6. */
	public Uuid(int data1, short data2, short data3, short data4, long data5)
	{
		// The masks stop sign extension: a negative short such as 0xABCD must fill only its own 16
		// bits.
		uuid = new UUID((data1 & 0xffffffffL) << 32 | (data2 & 0xffffL) << 16 | (data3 & 0xffffL),
				(data4 & 0xffffL) << 48 | (data5 & 0xffffffffffffL));
	}

	public boolean equals(Object o)
	{
		if (o instanceof String)
		{
			try
			{
				o = new Uuid((String)o);
			}
			catch (ParseException e)
			{
				// A string that is not a GUID is unequal rather than an error.
				return false;
			}
		}
		return o instanceof Uuid && ((Uuid)o).uuid.equals(uuid);
	}

	public int hashCode()
	{
		return uuid.hashCode();
	}

	public String toString()
	{
		// Always written upper case with braces, whatever form it was read in.
		return "{" + uuid.toString().toUpperCase() + "}";
	}
}
