package net.sylerix.mdml;

/**
 * The recipients (&lt;to&gt;) of an envelope: accounts, each carrying the factory that processes the
 * message for it. The first account is the one the message is processed for.
 */
public class To extends Element
{
	public To(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Account addAccount()
	{
		// Each call adds another account after the existing ones, so it does not become the first.
		return (Account) createChild(Account.class, "account");
	}

	/** Adds a copy of the account and returns the copy. */
	public Account addAccount(Account account)
	{
		// The copy belongs here; remove it through the returned element, not the argument.
		return (Account) Message.appendCopy(this, account);
	}

	public void removeAccount(Account account)
	{
		removeChild(account);
	}

	public void removeAll()
	{
		// Removes every recipient; getFirstAccount then returns null.
		removeChildren("account");
	}

	public Account[] getAccounts()
	{
		return (Account[]) getChildElements(Account.class, "account");
	}

	/** The first account, or null. */
	public Account getFirstAccount()
	{
		return (Account) getFirstChild(Account.class, "account");
	}
}
