package net.sylerix.mdml;

import java.util.Date;

/**
 * An &lt;action&gt; of a status history: its type, the date it occurred (attribute occured), a
 * detail text, and the sessions that track its progress. It is complete when all its sessions
 * are.
 */
public class Action extends Element
{
	public Action(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public String getDetail()
	{
		return getAttribute("detail");
	}

	public void setDetail(String detail)
	{
		setAttribute("detail", detail);
	}

	public Date getOccured()
	{
		// The attribute name is spelled occured in the documents, so it must stay so here.
		return Message.parseDate(getAttribute("occured"));
	}

	public Session[] getSessions()
	{
		return (Session[]) getChildElements(Session.class, "session");
	}

	/** Adds an empty session. */
	public Session addSession()
	{
		return (Session) createChild(Session.class, "session");
	}

	/** Adds a session with the name, started at the date. */
	public Session addSession(String name, Date started)
	{
		Session session = addSession();
		// Name and start are set on the new child, so the returned session is already part of the
		// action.
		session.setName(name);
		session.setStarted(started);
		return session;
	}

	public void removeSession(Session session)
	{
		removeChild(session);
	}

	/** True when every session is complete. */
	public boolean isComplete()
	{
		Session[] sessions = getSessions();
		// An action with no sessions counts as complete.
		for (int i = 0; i < sessions.length; i++)
		{
			if (!sessions[i].isComplete())
				return false;
		}
		return true;
	}
}
