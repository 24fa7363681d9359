package net.sylerix.mdml;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * An e-mail address with its domain, used to find the mail hosts of a recipient.
 */
public class MailAddress extends InternetAddress
{
	public MailAddress()
	{
	}

	public MailAddress(String address) throws AddressException
	{
		super(address);
	}

	/** The part of the address after its last '@', or null when it has none. */
	public String getDomain()
	{
		String address = getAddress();
		// lastIndexOf is used, so "a@b@host" gives "host"; an address without '@' gives null.
		int at = address == null ? -1 : address.lastIndexOf('@');
		return at < 0 ? null : address.substring(at + 1);
	}
}
