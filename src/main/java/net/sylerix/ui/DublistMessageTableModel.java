/*
 * Table model for dub list messages: each row is a Message, and each of the seven columns is read
 * from it on demand. The columns cover the ISCI and house ID labels on the first content, the dub
 * file name from the net.sylerix private block, the destination factory, host, received date and
 * status. setMessages replaces the rows, marks every message whose ISCI matches another row's, and
 * keeps the user's selection across the reload. The renderer reads isDuplicate per row to
 * highlight those messages.
 */
package net.sylerix.ui;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

import net.sylerix.mdml.Content;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Uuid;

class DublistMessageTableModel extends BaseTableModel
{
    /**
     * Column indexes used by getColumnNameS and getValueAt; COLUMNS must stay one past the last
     * index.
     */
    public static final int ISCI = 0;
    public static final int HOUSE = 1;
    public static final int DUBLIST = 2;
    public static final int FACTORY = 3;
    public static final int SERVER = 4;
    public static final int DATE = 5;
    public static final int STATUS = 6;

    public static final int COLUMNS = 7;

    DublistViewer.Context context;

    /**
     * Lookup cache and its insertion order, both emptied whenever setMessages loads a new list.
     */
    final int cacheSize = 100;
    Hashtable cache = new Hashtable(cacheSize);
    Vector cacheFifo = new Vector(cacheSize);

    /**
     * UUIDs of messages whose ISCI equals another row's, ignoring case; rebuilt from scratch on
     * each setMessages.
     */
    private Vector duplicates = new Vector();

    public DublistMessageTableModel(Element[] messages, DublistViewer.Context context)
    {
        super(messages,0,true,false);
        this.context = context;
    }
    
    public void setMessages(Element[] messages)
    {
        emptyCache();
        duplicates.clear();
        int[] selectedRows = null;
        String[] selectedUUIDs = null;
        String[] selectedISCIs = null;
        // Selection is captured before the reload by UUID, and by ISCI only for rows with no UUID,
        // because row indexes change when the items are replaced.
        if (table.getSelectedRowCount() > 0)
        {
            selectedRows = table.getSelectedRows();
            selectedUUIDs = new String[selectedRows.length];
            selectedISCIs = new String[selectedRows.length];
            for (int ii=0;ii < selectedRows.length;ii++)
            {
                selectedUUIDs[ii] = ((Message) items[selectedRows[ii]]).getUuid();
                if (selectedUUIDs[ii] == null) selectedISCIs[ii] = getIsci( (Message) items[selectedRows[ii]] );
            }
        }
        // Clearing first keeps stale row indexes from pointing at the new messages.
        table.clearSelection();
        super.setItems(messages);
        // update the duplicate list
        for (int ii=0;ii<items.length;ii++)
        {
            // Every pair of rows is compared once, so the check grows with the square of the row
            // count; rows "AB12" and "ab12" both go into duplicates, and so do two rows with no
            // ISCI, since both read as "".
            String isci1 = (String) getValueAt(ii, ISCI);
            for (int jj=ii+1;jj<items.length;jj++)
            {
                String isci2 = (String) getValueAt(jj, ISCI);
                if (isci1.equalsIgnoreCase(isci2))
                {
                    String uuid1 = getMessage(ii).getUuid();
                    // The contains check keeps each UUID once when a message matches several
                    // others.
                    if (!duplicates.contains(uuid1)) duplicates.add(uuid1);
                    String uuid2 = getMessage(jj).getUuid();
                    if (!duplicates.contains(uuid2)) duplicates.add(uuid2);
                }
            }
        }
        if (selectedRows != null)
        {
            // if UUID <> null compare using UUID's else use ISCI
            for (int ii=0;ii<items.length;ii++)
            {
                // A row with a UUID is reselected only by a UUID match; a row without one is
                // matched by ISCI, and only against the slots recorded for selected rows that had
                // no UUID either.
                String ituuid = ((Message) items[ii]).getUuid();
                boolean foundEquiv = false;
                for (int jj=0;jj<selectedUUIDs.length;jj++)
                {
                    if (ituuid != null)
                    {
                        if (ituuid.equalsIgnoreCase(selectedUUIDs[jj]))
                        {
                            foundEquiv = true;
                            break;
                        }
                    }
                    else if (selectedISCIs != null && selectedISCIs[jj] != null)
                    {
                        if (getIsci((Message) items[ii]).equalsIgnoreCase(selectedISCIs[jj]))
                        {
                            foundEquiv = true;
                            break;
                        }
                    }
                }
                if (foundEquiv)
                {
                    try
                    { 
                        // The exception is ignored when the row lies outside the table's current
                        // range, so the remaining rows still get reselected.
                        table.addRowSelectionInterval(ii,ii);
                    }
                    catch (IllegalArgumentException iae)
                    {                    
                    }
                }
            }
        }
    }

    /**
     * Same lookup as the ISCI column of getValueAt: the isci parameter of the first content's
     * label with the fixed GUID, or "" when any step finds nothing.
     */
    protected String getIsci(Message message)
    {
        Content[] contents = message.getParcel().getContents();
        String result = "";

        if (contents.length > 0)
        {
            Label label = getLabel(contents[0],"{09657B42-86F4-40af-A608-239B218651EB}");
            if (label != null)
            {
                net.sylerix.mdml.Parameter parameter = label.getParameter("isci");
                if (parameter != null)
                {
                    result = parameter.getValue();
                }
            }
        }
        return result;
    }
    
    protected Message getMessage(int messageNumber)
    {
        Message msg = null;
        try
        {
            // An out-of-range row is logged and yields null rather than an exception.
            msg = (Message) items[messageNumber];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // invalid table row request
            System.out.println("DublistMessageTableModel.getMessage: " + e.toString());
        }
        return msg;
    }

    public void emptyCache()
    {
        cache.clear();
        cacheFifo.clear();
    }

    public int getColumnCount()
    {
        return COLUMNS;
    }

    public String getColumnName(int column)
    {
        return getColumnNameS(column);
    }

    public static String getColumnNameS(int column)
    {
        switch (column)
        {
            case ISCI: return ("ISCI");
            case HOUSE: return ("House ID");
            case DUBLIST: return ("Dub List");
            case FACTORY: return ("Factory");
            case SERVER: return ("Server");
            case DATE: return ("Date/Time");
            case STATUS: return ("Status");
            default: return (""); 
        }
    }

    public Object getValueAt(int row, int column)
    {
        // Only rows beyond items.length are caught here; a row equal to it gets null from
        // getMessage, and the exception that follows is caught below, giving "" too.
        if ( row > items.length ) return ("");
        try
        {
            Message msg = getMessage(row);
            net.sylerix.mdml.Content[] contents = msg.getParcel().getContents();
            switch (column)
            {
                case ISCI:
                {
                    if (contents.length > 0)
                    {
                        Label label = getLabel(contents[0],"{09657B42-86F4-40af-A608-239B218651EB}");
                        if (label != null)
                        {
                            net.sylerix.mdml.Parameter parameter = label.getParameter("isci");
                            if (parameter != null)
                            {
                                return parameter.getValue();
                            }
                        }
                    }
                    return("");
                }
                case HOUSE:
                {
                    if (contents.length > 0)
                    {
                        Label label = getLabel(contents[0],"{6ED441E8-F73B-428b-B30A-C718666EC199}");
                        if (label != null)
                        {
                            net.sylerix.mdml.Parameter parameter = label.getParameter("house");
                            if (parameter != null)
                            {
                                return parameter.getValue();
                            }
                        }
                    }
                    return("");
                }
                case DUBLIST:
                {               
                    Private aPrivate = null;
                    aPrivate = msg.getPrivate("net.sylerix");
                    if (aPrivate != null)
                    {
                        net.sylerix.mdml.Parameter parameter = aPrivate.getParameter("dubFilename");
                        if (parameter != null)
                        {
                            return parameter.getValue();
                        }
                    }
                    return "";
                }
                case FACTORY:
                {
                    net.sylerix.mdml.Envelope envelope = msg.getEnvelope();                
                    net.sylerix.mdml.Account fac = envelope.getTo().getFirstAccount();
                    // The factory is that of the first account in the envelope's To field; a
                    // missing account or factory gives an empty cell.
                    if (fac == null) return("");
                    net.sylerix.mdml.Factory factory = fac.getFactory();
                    if (factory == null) return("");
                    return(factory.getName());
                }
                case SERVER:
                	// A message with no host is shown as localhost.
                	Host host = msg.getHost();
					return (host != null) ? host.getName() : "localhost";
                // The received date is returned as is, not formatted; the renderer blanks a Date
                // whose time is 0.
                case DATE: return(msg.getEnvelope().getReceivedDate());
                case STATUS: return(msg.getStatus());
                default: return (""); 
            }
        }
        catch (Exception e)
        {
            // this shouldn't happen
            System.out.println("DublistMessageTableModel.getValueAt(), possible malformed Message: " + e.toString());
            // Any exception while reading a message, such as a missing envelope or parcel, is
            // logged and shown as an empty cell.
            return "";
        }
    }
    
    private Label getLabel(Content content, String guid)
    {
        Label label = null;
        Label[] labels = content.getLabels();

        for (int ii = 0; ii < labels.length; ii++)
        {
            try
            {
                // Each label's UUID is parsed and compared to the GUID string; a label whose UUID
                // does not parse is skipped, and the first match wins.
                Uuid thisguid = new Uuid(labels[ii].getUuid());
                if (thisguid.equals(guid))
                {
                    return (labels[ii]);
                }
            }
            catch (ParseException pe) {}
        }
        // Reached only when no label matched, so label is still null.
        return (label);
    }

    public int duplicateCount() { return duplicates.size(); }
    /**
     * Duplicate status goes by UUID, so it follows the message rather than its row position.
     */
    public boolean isDuplicate(int row) { return (duplicates.contains((getMessage(row)).getUuid())); }

}
