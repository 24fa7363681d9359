/*
 * Flattens a list of actions into table rows: one row for each named session of each action, or
 * one row for the action itself when it has no sessions. setActions counts the rows in a first
 * pass, fills the parallel arrays actionDetail and historyItems in a second pass, then fires row
 * events by comparing the new row count with the old one. getValueAt reads those arrays by row and
 * column constant, and returns blank text for unknown rows or columns.
 */
package net.sylerix.ui;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import net.sylerix.mdml.Action;
import net.sylerix.mdml.Document;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Session;

class HistoryTableModel extends AbstractTableModel
{
	/**
	 * Holds each row's action detail, at the same index as its item in historyItems.
	 */
	protected String[ ] actionDetail;
	/**
	 * Each entry is either a Session or, for an action without sessions, the Action itself.
	 */
	protected Document[ ] historyItems = null;
	
	/**
	 * Column indexes; COLUMNS is their count, used by getColumnCount.
	 */
	public static final int ACTION  = 0;
	public static final int SESSION = 1;
	public static final int STARTED = 2;
	public static final int STATUS  = 3;
	public static final int COLUMNS = 4;
	
	public HistoryTableModel(Element[ ] actions)
	{
		setActions(actions);
	}
	
	public void setActions(Element[ ] actions)
	{
		int add = 0;
		int oldLength = historyItems != null ? historyItems.length : 0;
		for (int i = 0; i < actions.length; i++)
		{
			// Every element must be an Action, or the cast throws ClassCastException.
			Action action = (Action) actions[i];
			Session[ ] sessions = action.getSessions();
			for (int j = 0; j < sessions.length; j++)
			{
				if (!isEmpty(sessions[j])) add++;
			}
			// An action whose sessions all have empty names adds no row, since only actions with
			// zero sessions are counted here.
			if (action.getSessions().length == 0) add++; // The action has no sessions, so add the action as a virtual session.
		}
		
		actionDetail = new String  [add];
		historyItems = new Document[add];
		int count = 0;
		
		for (int i = 0; i < actions.length; i++)
		{
			Action action = (Action) actions[i];
			Session[ ] sessions = action.getSessions();
			// Sorting reorders rows within one action only; the actions keep their given order.
			Arrays.sort(sessions, sessionComparator);
			
			// If nothing came out of this action then we add the action if it has no session elements.
			for (int j = 0; j < sessions.length; j++)
			{
				if (!isEmpty(sessions[j]))
				{
					actionDetail[count] = action.getDetail();
					historyItems[count++] = sessions[j];
				}
			}
			// This test mirrors the counting pass, so count ends equal to the array length.
			if (sessions.length == 0)
			{
				actionDetail[count] = action.getDetail();
				historyItems[count++] = action;
			}
		}

		// Rows past the shorter length are inserted or deleted, and the rows kept are updated.
		if (historyItems.length > oldLength)
		{
			// For example, going from 3 rows to 5 fires an insert of rows 3 to 4, then an update
			// of rows 0 to 2.
			fireTableRowsInserted(oldLength, historyItems.length - 1);
			if (oldLength > 0) fireTableRowsUpdated(0, oldLength - 1);
		}
		else
		if (historyItems.length < oldLength)
		{
			fireTableRowsDeleted(historyItems.length, oldLength - 1);
			if (historyItems.length > 0) fireTableRowsUpdated(0, historyItems.length - 1);
		}
		else
		{
			// With no rows before or after, an update of row 0 is still fired.
			fireTableRowsUpdated(0, historyItems.length > 0 ? historyItems.length - 1 : 0);
		}
	}
	
	
	// Ignore null and empty session names.
	private boolean isEmpty(Session session)
	{
		String name = session.getName();
		return name == null || name.length() == 0;
	}	
	
	public int getRowCount() { return historyItems.length; }
	public int getColumnCount() { return COLUMNS; }
	
	public String getColumnName(int key)
	{
		switch(key)
		{
			case ACTION:  return "Action";
			case SESSION: return "Session";
			case STARTED: return "Started";
			case STATUS:  return "Status";
		}
		return "";
	}
	
	public synchronized Object getValueAt(int row, int column)
	// Params:
	//   row     - index of the session.
	//   column  - the column key to be returned.
	{
		if (row >= historyItems.length) return "";
		try
		{
			if (historyItems[row] instanceof Session)
			{
				Session session = (Session) historyItems[row];
				switch (column)
				{
					case ACTION:  return convert(actionDetail[row]);
					case SESSION: return session.getName();
					case STARTED: return session.getStarted();
					// The Status column returns the Session object itself rather than text,
					// leaving its display to whatever renders that column.
					case STATUS:  return session;
				}
			}
			else
			if (historyItems[row] instanceof Action)
			{
				Action action = (Action) historyItems[row];
				switch (column)
				{
					case ACTION:  return convert(actionDetail[row]);
					case SESSION: return "";
					// Action rows have no session name, so the Started column shows the action's
					// occurrence date instead.
					case STARTED: return action.getOccured();
					case STATUS:  return action;
				}
			}
			else
			{
				return "";
			}
		}
		catch( Exception ex )
		{
			System.out.println("MessageProgressDialog.getValueAt(), possible malformed Session: " + ex.toString());
			ex.printStackTrace();
			// Any exception from a session or action accessor blanks just that cell.
			return "";
		}
		return "";
	}
	
	
	/**
	 * Convert English text from the MDML action into a better form for display.
	 */
	private String convert(String detail)
	{
		// A null detail stays null and unlisted text passes through unchanged; for example,
		// "Flipped" becomes "Flip".
		if (detail == null) return null;
		if (detail.equals("Localized")) return "Localize";
		if (detail.equals("Flipped"))   return "Flip";
		if (detail.equals("Delivered")) return "Deliver";
		if (detail.equals("Notified")) return "Notify";
		return detail;
	}

	
	protected static SessionComparator sessionComparator = new SessionComparator(); // Stateless
	protected static class SessionComparator implements Comparator
	{
		// Sessions without a start date sort last.
		public int compare(Object obj1, Object obj2)
		{
			Date s1start = ((Session) obj1).getStarted();
			Date s2start = ((Session) obj2).getStarted();
			// Orders by start date ascending with missing dates last, e.g. d1 earlier than d2 and
			// a null sort as d1, d2, null.
			if (s1start == null && s2start == null) return 0;
			if (s1start == null) return 1;
			if (s2start == null) return -1;
			return s1start.compareTo(s2start);
		}
	}
}
