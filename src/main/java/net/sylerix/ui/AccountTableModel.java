/*
 * Presents an array of Account elements as a three-column table of login name, personal name and
 * email address. Both column headings and cell values are chosen by switching on the column index,
 * and unknown columns yield an empty string. The rows live in the inherited items array, which
 * setAccounts replaces through the base class.
 */
package net.sylerix.ui;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Element;

public class AccountTableModel extends BaseTableModel
{
    public final static int USERNAME = 0;
    public final static int PERSONALNAME = 1;
    public final static int EMAIL = 2;

    public final static int COLUMNS = 3;

    public AccountTableModel(Element[] accounts)
    {
	super(accounts, 0, true);
    }

    public void setAccounts(Element[] accounts)
    {
	super.setItems(accounts);
    }

    public int getColumnCount()
    {
	return COLUMNS;
    }

    public String getColumnName(int col)
    {
        switch (col) {
        case USERNAME:
            return "Login Name";
        case PERSONALNAME:
            return "Personal Name";
        case EMAIL:
            return "Email Address";
        default:
            return "";
        }
    }

    public Object getValueAt(int row, int col)
    {
        // Every element must be an Account, or this cast fails.
        Account account = (Account) items[row];
        switch (col) {
        case USERNAME:
            return account.getUserName();
        case PERSONALNAME:
            return account.getPersonal();
        case EMAIL:
            return account.getAddress();
        default:
            return "";
        }
    }
}
