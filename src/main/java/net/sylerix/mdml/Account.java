package net.sylerix.mdml;

import java.io.UnsupportedEncodingException;

/**
 * A login account (&lt;account&gt;): attributes username, password, address (e-mail), personal
 * (personal name), monitor-notify and simple-job-submit; type "readonly" limits the user. In a
 * message envelope the account also holds the Factory that processes the job.
 */
public class Account extends Element
{
	public Account(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Account() throws MdmlException
	{
		super("account");
	}

	public String getUserName()
	{
		return getAttribute("username");
	}

	public void setUserName(String userName)
	{
		setAttribute("username", userName);
	}

	public String getPassword()
	{
		return getAttribute("password");
	}

	public void setPassword(String password)
	{
		setAttribute("password", password);
	}

	public String getAddress()
	{
		return getAttribute("address");
	}

	public void setAddress(String address)
	{
		setAttribute("address", address);
	}

	public String getPersonal()
	{
		return getAttribute("personal");
	}

	public void setPersonal(String personal)
	{
		setAttribute("personal", personal);
	}

	/** The e-mail address with the personal name, or null when the account has no address. */
	public MailAddress getMailAddress()
	{
		String address = getAddress();
		// An empty address counts as none, so no MailAddress is built for it.
		if (address == null || address.length() == 0)
			return null;
		MailAddress mailAddress = new MailAddress();
		mailAddress.setAddress(address);
		String personal = getPersonal();
		// An empty personal name is left out rather than set.
		if (personal != null && personal.length() > 0)
		{
			try
			{
				mailAddress.setPersonal(personal);
			}
			catch (UnsupportedEncodingException e)
			{
				// the bare address is still usable
			}
		}
		return mailAddress;
	}

	/** Whether the user is e-mailed about the state of the account's monitors; off by default. */
	public boolean getMonitorNotify()
	{
		// Only the text true, case ignored, reads as on. A blank or missing attribute gives false,
		// and any other text such as yes gives false too.
		return getAttributeAsBoolean("monitor-notify", false);
	}

	public void setMonitorNotify(boolean notify)
	{
		setAttribute("monitor-notify", String.valueOf(notify));
	}

	/** Whether the user gets the simple job submission form; off by default. */
	public boolean getSimpleJobSubmit()
	{
		return getAttributeAsBoolean("simple-job-submit", false);
	}

	public void setSimpleJobSubmit(boolean simple)
	{
		setAttribute("simple-job-submit", String.valueOf(simple));
	}

	public Factory getFactory()
	{
		return (Factory) getFirstChild(Factory.class, "factory");
	}

	/**
	 * Replaces the account's factory with a copy of factory and returns the copy, which can be
	 * changed without touching factory. A null factory just removes the current one.
	 */
	public Factory setFactory(Factory factory)
	{
		// Removing first keeps at most one factory, so getFactory finds the new copy.
		removeChildren("factory");
		if (factory == null)
			return null;
		return (Factory) appendCopy(factory);
	}

	/** Replaces the account's factory with a new empty one. */
	public Factory newFactory()
	{
		removeChildren("factory");
		Factory factory = (Factory) createChild(Factory.class, "factory");
		// A new factory starts at the current Factory version.
		factory.setAttribute("version", Factory.VERSION);
		return factory;
	}

	/**
	 * Accounts are equal when they are the same node, or have the same user name (case ignored)
	 * and factories of the same name (or neither has a factory): a monitor plug-in keys the
	 * accounts it watches this way.
	 */
	public boolean equals(Object object)
	{
		if (!(object instanceof Account))
			return false;
		Account other = (Account) object;
		if (getElement().equals(other.getElement()))
			return true;
		String userName = getUserName();
		// A null user name is equal to nothing but the same node. Names compare
		// case-insensitively, so Admin and admin match.
		if (userName == null || !userName.equalsIgnoreCase(other.getUserName()))
			return false;
		String factoryName = factoryName(this);
		// Two accounts whose factories both lack a name, or that both lack a factory, compare
		// equal on this step.
		return factoryName == null ? factoryName(other) == null : factoryName.equals(factoryName(other));
	}

	private static String factoryName(Account account)
	{
		Factory factory = account.getFactory();
		return factory == null ? null : factory.getName();
	}

	public int hashCode()
	{
		String userName = getUserName();
		// This is lower-cased to agree with equalsIgnoreCase above. The factory is left out of the
		// hash, which keeps equal accounts on the same hash.
		return userName == null ? 0 : userName.toLowerCase().hashCode();
	}

	/** The user name, as shown in lists and titles. */
	public String toString()
	{
		String userName = getUserName();
		return userName == null ? "" : userName;
	}
}
