/*
 * Table model for service transcode messages in six columns, reading each cell from a Message's
 * envelope, from the first account of its recipient and from that account's factory. Cells that
 * cannot be read are logged and shown as empty text instead of failing the table.
 */
package net.sylerix.ui;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Envelope;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Monitor;

/**
 * <code>ServiceMessageTableModel</code> is a bean for data represented in a
 * tabular format for service related transcodes.
 *
 */

public class ServiceMessageTableModel extends UserMessageTableModel {



    /**
     * The monitor column index.
     */
    public static final int MONITOR     = 0;

    /**
     * The username column index.
     */
    public static final int USERNAME    = 1;

    /**
     * The factory column index.
     */
    public static final int RESOURCE    = 2;

    /**
     * The subject column index.
     */
    public static final int SUBJECT     = 3;

    /**
     * The current status column index.
     */
    public static final int STATUS      = 4;


    /**
     * The priority column index.
     */
    public static final int PRIORITY    = 5;

    /**
     * The number of columns.
     */
    public static final int COLUMNS     = 6;


    public ServiceMessageTableModel( Element[] row ) {
        super( row, MONITOR, true );
    }


    public int getColumnCount(){
        return COLUMNS;
    }

    /**
     * Headers follow the column constants, so RESOURCE is shown as Factory.
     */
    public String getColumnName(int col) {

        String name = "";

        switch( col ){
            case MONITOR:
                name = "Source";
            break;
            case USERNAME:
                name = "User";
            break;
            case RESOURCE:
                name = "Factory";
            break;
            case SUBJECT:
                name = "Subject";
            break;
            case STATUS:
                name = "Status";
            break;
            case PRIORITY:
                name = "Priority";
            break;

        }
        // A column number outside the six constants gets an empty header.
        return name;
    }


    /**
     * Get the data value for this row.
     */
    public synchronized Object getValueAt(int row, int col) {

        // Rows past the end render as empty text; with three items, row 3 gives an empty string.
        if( row >= items.length )
            return "";

        Object obj = "";

        try{
            Message message = (Message)items[ row ];

            Envelope envelope = message.getEnvelope();
            // The account is read before the switch, so a message without a recipient account
            // fails every column, which the catch turns into empty cells.
            Account account = envelope.getTo().getFirstAccount();

            switch( col ){
                case MONITOR:
                {
                    Monitor monitor = envelope.getFrom().getMonitor();
                    // Messages with no monitor, or one whose uuid is empty, are labelled as manual
                    // submits.
                    if (monitor == null || monitor.getUuid().length() == 0){
                        obj = "Manual Submit";
                    }
                    else{
                        obj = monitor.toString();
                    }
                }
                break;
                case USERNAME:
                    obj = account.getUserName();
                break;
                case RESOURCE:
                {
                    Factory factory = account.getFactory();
                    // A null factory leaves the cell null rather than empty text.
                    obj = ( factory != null )? factory.getName() : null;
                }
                break;
                case SUBJECT:
                    obj = envelope.getSubject();
                break;
                case STATUS:
                    obj = message.getStatus();
                break;
                case PRIORITY:
                    // The priority is boxed to fit the Object return type.
                    obj = new Integer( message.getPriority() );
                break;
            }
        }
        catch( Exception e ){
            // Any exception, including a row that is not a Message, is logged with its stack trace
            // and the cell keeps its empty value.
            System.out.println( "ServiceMessageTableModel.getValueAt(), possible malformed message: "
                                + e.toString() );

            e.printStackTrace();
        }

        return obj;
    }
}
