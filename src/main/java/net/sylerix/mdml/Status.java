package net.sylerix.mdml;

import java.util.Date;

/**
 * The &lt;status&gt; of a message or monitor: its history of actions (monitor, localize, translate,
 * notify, complete, forward...), failures and warnings, latest last.
 */
public class Status extends Element
{
	public Status(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	/** Adds an action of the type that occurred at the date. */
	public Action addAction(String type, Date occured)
	{
		// createChild appends, so the newest entry is always last; getAction and the latest
		// getters rely on that.
		Action action = (Action) createChild(Action.class, "action");
		action.setType(type);
		// Stored under the attribute occured, spelled as here; addFailure uses the same name.
		action.setAttribute("occured", Message.formatDate(occured));
		return action;
	}

	/** Adds a copy of the action and returns the copy. */
	public Action addAction(Action action)
	{
		return (Action) Message.appendCopy(this, action);
	}

	public Action[] getActions()
	{
		return (Action[]) getChildElements(Action.class, "action");
	}

	/** The latest action of the type, or null. */
	public Action getAction(String type)
	{
		Action[] actions = getActions();
		// Searching backwards returns the latest match first.
		for (int i = actions.length - 1; i >= 0; i--)
		{
			if (actions[i].isType(type))
				return actions[i];
		}
		return null;
	}

	/** The latest action, or null. */
	public Action getLatestAction()
	{
		Action[] actions = getActions();
		// An empty history gives null rather than an exception; getLatestFailure does the same.
		return actions.length == 0 ? null : actions[actions.length - 1];
	}

	/** Adds a failure of the type that occurred at the date. */
	public Failure addFailure(String type, Date occured)
	{
		Failure failure = (Failure) createChild(Failure.class, "failure");
		failure.setType(type);
		failure.setAttribute("occured", Message.formatDate(occured));
		return failure;
	}

	public Failure[] getFailures()
	{
		return (Failure[]) getChildElements(Failure.class, "failure");
	}

	/** The latest failure, or null. */
	public Failure getLatestFailure()
	{
		Failure[] failures = getFailures();
		return failures.length == 0 ? null : failures[failures.length - 1];
	}

	public Warning[] getWarnings()
	{
		return (Warning[]) getChildElements(Warning.class, "warning");
	}

	/** Clears the history: actions, failures and warnings. */
	public void removeAll()
	{
		// Only these three kinds of children are removed; other children of the status stay.
		removeChildren("action");
		removeChildren("failure");
		removeChildren("warning");
	}
}
