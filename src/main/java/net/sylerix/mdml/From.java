package net.sylerix.mdml;

/**
 * The sender part (&lt;from&gt;) of an envelope: the monitor that submitted the message and the
 * sending accounts. Monitors and accounts are held as copies.
 */
public class From extends Element
{
	public From(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** The submitting monitor, or null. */
	public Monitor getMonitor()
	{
		return (Monitor) getFirstChild(Monitor.class, "monitor");
	}

	/** Replaces the monitor with a copy of monitor (null: removes it). */
	public void setMonitor(Monitor monitor)
	{
		removeChildren("monitor");
		// The old monitor is removed first, so at most one stays. The copy leaves the caller's
		// monitor where it is.
		Message.appendCopy(this, monitor);
	}

	/** Adds a copy of the account and returns the copy. */
	public Account addAccount(Account account)
	{
		return (Account) Message.appendCopy(this, account);
	}

	/** Adds a new account with the e-mail address and personal name. */
	public Account addAccount(String address, String personal)
	{
		// The account is created empty and then filled, so a null address or personal goes
		// straight to the setters.
		Account account = (Account) createChild(Account.class, "account");
		account.setAddress(address);
		account.setPersonal(personal);
		return account;
	}

	/** The first account, or null. */
	public Account getFirstAccount()
	{
		return (Account) getFirstChild(Account.class, "account");
	}
}
