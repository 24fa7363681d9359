package net.sylerix.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Envelope;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Monitor;

/**
 * Table model of a user's jobs, one Message per row: source, factory, server, date, subject,
 * status and priority. Cell values are read through getMessage, so a subclass can fetch each row's
 * message on demand.
 */
public class UserMessageTableModel extends BaseTableModel
{
    /**
     * These indexes are shared by getColumnNameS, getValueAt and users of the model; COLUMNS must
     * stay one past the last.
     */
    public static final int SOURCE = 0;
    public static final int FACTORY = 1;
    public static final int SERVER = 2;
    public static final int DATE = 3;
    public static final int SUBJECT = 4;
    public static final int STATUS = 5;
    public static final int PRIORITY = 6;

    public static final int COLUMNS = 7;

    /**
     * Rows start sorted by date, oldest first, so the jobs read in the order they were received.
     * Local sorting needs a sort column: with none, sorting new rows would fail.
     */
    public UserMessageTableModel(Element[] messages)
    {
        super(messages, DATE, true);
    }

    public UserMessageTableModel(Element[] messages, boolean sortingEnabled)
    {
        super(messages, sortingEnabled);
    }

    public UserMessageTableModel(Element[] messages, int sortColumn, boolean ascending)
    {
        super(messages, sortColumn, ascending);
    }

    /**
     * Replaces the rows. The selected rows are remembered by uuid and selected again in the new
     * list, so a refresh does not move the selection to other jobs.
     */
    public void setMessages(Element[] messages)
    {
        String[] selectedUUIDs = null;
        // Selection is only carried over when a table is attached and has rows selected.
        if (table != null && table.getSelectedRowCount() > 0)
        {
            int[] selectedRows = table.getSelectedRows();
            selectedUUIDs = new String[selectedRows.length];
            for (int ii = 0; ii < selectedRows.length; ii++)
            {
                // The uuid is read from the row item itself, which every listed message carries.
                if (selectedRows[ii] < items.length)
                    selectedUUIDs[ii] = ((Message) items[selectedRows[ii]]).getUuid();
            }
            // Cleared before the items change, so the old row numbers are never applied to the new
            // list.
            table.clearSelection();
        }
        super.setItems(messages);
        if (selectedUUIDs != null)
        {
            for (int ii = 0; ii < items.length; ii++)
            {
                String uuid = ((Message) items[ii]).getUuid();
                for (int jj = 0; jj < selectedUUIDs.length; jj++)
                {
                    // uuids match ignoring case, and a row without a uuid is never selected again.
                    // The break stops at the first match for this row; every new row whose uuid
                    // was kept is selected.
                    if (uuid != null && uuid.equalsIgnoreCase(selectedUUIDs[jj]))
                    {
                        table.addRowSelectionInterval(ii, ii);
                        break;
                    }
                }
            }
        }
    }

    /**
     * An out-of-range row gives null rather than an exception.
     */
    protected Message getMessage(int row)
    {
        Message msg = null;
        try
        {
            // Negative rows are caught here too.
            msg = (Message) items[row];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // invalid table row request
        }
        return msg;
    }

    public int getColumnCount()
    {
        return COLUMNS;
    }

    public String getColumnName(int column)
    {
        return getColumnNameS(column);
    }

    /**
     * The names are also the sort keys sent to the server: "Subject" and "Server" sort by subject
     * and host, any other name by creation date.
     */
    public static String getColumnNameS(int column)
    {
        // Renaming a column changes the sort key sent for it.
        switch (column)
        {
            case SOURCE: return ("Source");
            case FACTORY: return ("Factory");
            case SERVER: return ("Server");
            case DATE: return ("Date/Time");
            case SUBJECT: return ("Subject");
            case STATUS: return ("Status");
            case PRIORITY: return ("Priority");
            default: return ("");
        }
    }

    /**
     * A row whose message is missing or malformed gives null cells, which the date renderer shows
     * as empty.
     */
    public Object getValueAt(int row, int column)
    {
        Message message = getMessage(row);
        if (message == null) return null;
        try
        {
            Envelope envelope = message.getEnvelope();
            switch (column)
            {
                case SOURCE:
                {
                    Monitor monitor = envelope.getFrom().getMonitor();
                    // A message with no monitor, or one with an empty UUID, is shown as a manual
                    // submit.
                    if (monitor == null || monitor.getUuid() == null || monitor.getUuid().length() == 0)
                        return "Manual Submit";
                    return monitor.toString();
                }
                case FACTORY:
                {
                    Account account = envelope.getTo().getFirstAccount();
                    if (account == null) return "";
                    Factory factory = account.getFactory();
                    return (factory != null) ? factory.getName() : "";
                }
                case SERVER:
                {
                    Host host = message.getHost();
                    // A message without a host shows as "localhost".
                    return (host != null) ? host.getName() : "localhost";
                }
                case DATE: return envelope.getReceivedDate();
                case SUBJECT: return envelope.getSubject();
                case STATUS: return message.getStatus();
                // Boxed as an Integer, which is what PriorityTableCellRenderer looks for.
                case PRIORITY: return new Integer(message.getPriority());
                default: return "";
            }
        }
        catch (Exception e)
        {
            // this shouldn't happen
            System.out.println("UserMessageTableModel.getValueAt(), possible malformed Message: " + e.toString());
            return null;
        }
    }

    /**
     * Renders a priority as its number, centred, with the priority's name as the tool tip.
     */
    public static class PriorityTableCellRenderer extends DefaultTableCellRenderer
    {
        public PriorityTableCellRenderer()
        {
            setHorizontalAlignment(CENTER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            String tip = null;
            if (value instanceof Integer)
            {
                // Priorities start at 1, the names at index 0.
                int priority = ((Integer) value).intValue();
                // E.g. priority 3 is named by PriorityNames[2]; any other value or type gets no
                // tip.
                if (priority >= 1 && priority <= Message.PriorityNames.length)
                    tip = String.valueOf(Message.PriorityNames[priority - 1]);
            }
            // The renderer is reused for every cell, so a null tip must be set to clear the
            // previous cell's.
            setToolTipText(tip);
            return this;
        }
    }
}
