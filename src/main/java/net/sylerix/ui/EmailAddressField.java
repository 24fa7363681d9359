/*
 * Email entry field: a DeniedField given space and punctuation as its denied characters.
 */
package net.sylerix.ui;

public class EmailAddressField extends DeniedField
{
	public EmailAddressField(String s, int columns)
	{
		super(s, " ~`!#$%^&*()+={}[]|\"':;<>,?/", columns);
	}
}
