package net.sylerix.mdml;

/**
 * A user file (&lt;user&gt;): the login Account, the user's Factories, the Decode holding the
 * user's own input Streams, the Destination holding the user's own source Protocols, and the
 * version of the engine that last wrote it (attribute version).
 */
public class User extends Element
{
	public User(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public User() throws MdmlException
	{
		super("user");
	}

	public User(String xml) throws MdmlException
	{
		super("user", xml);
	}

	public User(java.io.File file) throws MdmlException
	{
		super("user", file);
	}

	public Account getAccount()
	{
		return (Account) getFirstChild(Account.class, "account");
	}

	/** Replaces the account with a copy of account. */
	public void setAccount(Account account)
	{
		// Removing first keeps at most one account; a null account leaves the user with none.
		removeChildren("account");
		if (account != null)
			appendChild(account.cloneElement());
	}

	/** The e-mail address of the account, or null without an account. */
	public String getAddress()
	{
		Account account = getAccount();
		// getPersonal and getUserName below follow the same rule: they return null when there is
		// no account.
		return account == null ? null : account.getAddress();
	}

	public String getPersonal()
	{
		Account account = getAccount();
		return account == null ? null : account.getPersonal();
	}

	public String getUserName()
	{
		Account account = getAccount();
		return account == null ? null : account.getUserName();
	}

	public String getVersion()
	{
		return getAttribute("version");
	}

	public void setVersion(String version)
	{
		setAttribute("version", version);
	}

	/** True when every factory of the user has the current layout (see Factory.isCurrentVersion). */
	public boolean isCurrentVersion()
	{
		// A user without factories counts as current.
		Factory[] factories = getFactories();
		for (int i = 0; i < factories.length; i++)
		{
			if (!factories[i].isCurrentVersion())
				return false;
		}
		return true;
	}

	/** The user's own input streams; created when the user has none. */
	public Decode getDecode()
	{
		// Never null. Reading adds an empty decode to the document when one is missing;
		// getDestination does the same.
		return (Decode) getOrCreateChild(Decode.class, "decode");
	}

	/** The user's own source protocols; created when the user has none. */
	public Destination getDestination()
	{
		return (Destination) getOrCreateChild(Destination.class, "destination");
	}

	public Factory[] getFactories()
	{
		return (Factory[]) getChildElements(Factory.class, "factory");
	}

	/** The factory named name, or null. */
	public Factory getFactory(String name)
	{
		Factory[] factories = getFactories();
		for (int i = 0; i < factories.length; i++)
		{
			// A null name matches nothing. With duplicate names, the first factory wins.
			if (name != null && name.equals(factories[i].getName()))
				return factories[i];
		}
		return null;
	}

	/** Appends a copy of factory, so the same factory can be added more than once. */
	public void addFactory(Factory factory)
	{
		// The clone is the root of a new document; appendChild copies it into this document.
		appendChild(factory.cloneElement());
	}

	public void removeFactory(Factory factory)
	{
		// Only a factory below this user is removed, so pass an element obtained from this user.
		removeChild(factory);
	}
}
