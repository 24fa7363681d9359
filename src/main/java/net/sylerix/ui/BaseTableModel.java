package net.sylerix.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import net.sylerix.mdml.Action;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Failure;
import net.sylerix.mdml.Status;

/**
 * Table model over an Element array that sorts rows locally by one column at a time. Rows are
 * reordered in items itself, so row indices always refer to the current sorted order.
 */
public abstract class BaseTableModel extends AbstractTableModel
{
    // the raw data
    protected Element[] items;
    
    // what are we attached to?
    protected JTable table = null;
    
    // the current sort mode
    protected int sortColumn = -1;
    /**
     * One direction flag per model column, sized from getColumnCount() in init; a column keeps its
     * direction when another column is selected.
     */
    protected boolean[] sortAscending;
    
    protected boolean sortingEnabled = true;
    
    // flag telling if we are to be sorted locally or remotely
    protected boolean serverSorting = false;
    
    // methods to get and set data
    public Element[] getItems()
    {
        return items;
    }
    
    // the number of rows over which we put up a progress
    // dialog ... at present, this is a fixed constant,
    // but we provide the method below to make this available
    // for redefinition by derived classes.
    protected int getBusyMsgThreshhold()
    {
        return 100;
    }
    
    // constructor
    public BaseTableModel(Element[] items, boolean sortingEnabled)
    {
        this.items = items;
        this.sortingEnabled = sortingEnabled;
        // init runs from the constructor, so getColumnCount() and getValueAt() in a subclass are
        // called before that subclass's own fields are assigned.
        init(true);
    }
    
    // constructor
    public BaseTableModel(Element[] items, int sortColumn, boolean ascending)
    {
        this.items = items;
        this.sortColumn = sortColumn;
        init(ascending);
    }

    // constructor
    public BaseTableModel(Element[] items, int sortColumn, boolean ascending, boolean serverSorting)
    {
        this.items = items;
        this.sortColumn = sortColumn;
        this.serverSorting = serverSorting;
        init(ascending);
    }

    // common initialization code
    protected void init(boolean ascending)
    {
        // sortColumn must be below getColumnCount() here, or the next lines throw
        // ArrayIndexOutOfBoundsException.
        sortAscending = new boolean[getColumnCount()];
        
        for (int i = 0; i < sortAscending.length; i++)
        {
            sortAscending[i] = true;
        }
        
        if (sortColumn >= 0)
        {
            sortAscending[sortColumn] = ascending;
            // An empty or single-item array returns early inside sort, but a null items array
            // throws here.
            sort();
        }
    }
    
    // is sorting enabled?
    public boolean sortingEnabled()
    {
        return sortingEnabled;
    }
    
    // attach a table view to the model
    public void setTable(JTable table)
    {
        this.table = table;
        if (sortingEnabled) addMouseListenerToTableHeader(table);
    }
    
    // accessors
    public int getSortColumn()
    {
        return sortColumn;
    }
    
    public boolean getSortAscending()
    {
        // locally sorted mode with no sort columns
        // yield an ascending sort by default.
        if (sortColumn == -1) return true;
        // Returns the direction stored for the current column; a column that was never clicked
        // reads true.
        return sortAscending[sortColumn];
    }
    
    // convert a status to a "display" string
    protected String getStatusString(Status status)
    {
        // no status means empty string
        if (status == null) return "";
        
        // get the failures
        Failure[] failures = status.getFailures();
        
        // if there are failures, return the first types
        if (failures.length > 0)
        {
            // mark it specially so that we can carefully
            // sort the states such that failures come after
            // all waiting and successes
            return "zz" + failures[0].getType();
        }
        
        // get the lastest action
        Action latest = status.getLatestAction();
        
        // return the type or empty string if missing
        return latest == null ? "" : latest.getType();
    }
    
    // compare THIS row to ANOTHER
    // if this row is smaller, return -1
    // if equally, return 0
    // of this row is greater, return 1
    protected int compare(int row1, int row2)
    {
        // get the column Class
        Class type = getColumnClass(sortColumn);
        
        // for dates
        int rval = 0;

        // The column class comes from row 0, so every row of a column must hold the same type or
        // the casts below throw ClassCastException.
        if (type == java.util.Date.class)
        {
            // get the values of interest
            Date value1 = (Date) getValueAt(row1, sortColumn);
            Date value2 = (Date) getValueAt(row2, sortColumn);
            
            // handle nulls
            if (value1 == null) value1 = new Date(0);
            // A null date is treated as the epoch, so it sorts before every later date.
            if (value2 == null) value2 = new Date(0);
            
            // get an integer from the compare method
            rval = value1.compareTo(value2);
        }
        
        // strings
        else if (type == String.class)
        {
            // get the values of interest
            String value1 = (String) getValueAt(row1, sortColumn);
            String value2 = (String) getValueAt(row2, sortColumn);
            
            // handle nulls
            if (value1 == null) value1 = "";
            // A null string is treated as empty, so it sorts first in ascending order.
            if (value2 == null) value2 = "";
            
            // get an integer from the compare method (ignore case for strings)
            rval = value1.compareToIgnoreCase(value2);
        }
        
        // objects derived from Number
        else if (type.getSuperclass() == java.lang.Number.class)
        {            
            // get the values of interest
            Number number1 = (Number) getValueAt(row1, sortColumn);
            Number number2 = (Number) getValueAt(row2, sortColumn);
            double value1 = number1 == null ? 0 : number1.doubleValue();
            // Only types whose direct superclass is Number reach here; a null value is treated as
            // zero.
            double value2 = number2 == null ? 0 : number2.doubleValue();
            
            if (value1 < value2)
            {
                rval = -1;
            }
            else if (value1 > value2)
            {
                rval = 1;
            }
            else
            {
                rval = 0;
            }
        }
        
        // status elements
        else if (type == Status.class)
        {            
            // slice and dice
            String value1 = getStatusString((Status) getValueAt(row1, sortColumn));
            String value2 = getStatusString((Status) getValueAt(row2, sortColumn));
            
            // get an integer from the compare method (ignore case for strings)
            rval = value1.compareToIgnoreCase(value2);
        }
        
        // unknown
        else
        {
            // report an error
            System.out.println("BaseTableModel.compare: unknown type: " + type);
            
            // get an integer from the compare method (ignore case for strings)
            Object object1 = getValueAt(row1, sortColumn);
            Object object2 = getValueAt(row2, sortColumn);
            String text1 = object1 == null ? "" : object1.toString();
            String text2 = object2 == null ? "" : object2.toString();
            rval = text1.compareToIgnoreCase(text2);
        }
        
        // if we are sorting ascending, allow through
        // but if we are sorting descending, invert sense.
        if (!sortAscending[sortColumn]) rval = -rval;
        
        // return the result
        return rval;
    }
    
    // flip the elements
    public synchronized void invert()
    {
        // Reversing the already sorted array is used in place of a re-sort when only the direction
        // of the current column changes.
        if (!sortingEnabled) return;
        if (items.length <= 1) return;
        
        Element[] inverted = new Element[items.length];
        
        for (int i = 0, j = items.length-1; i < inverted.length; i++, j--)
        {
            inverted[i] = items[j];
        }
        
        items = inverted;
    }
    
    protected void reload()
    {
    }
    
    // sort the elements
    public synchronized void sort()
    {
        if (!sortingEnabled) return;
        if (items.length <= 1) return;
        if (serverSorting)
        {
            // TO DO: doh!
            // need some way to get the database to sort
            return;
        }
        
        int[] order = new int[items.length];
        
        for (int i = 0; i < items.length; i++)
        {
            order[i] = i;
        }
        
        // sort it
        quickSort(order, 0, order.length - 1);
        // quickSort leaves runs of up to five unordered elements, and this pass orders them; it is
        // fast because no element is far from its final place.
        insertionSort(order, 0, order.length - 1);
        
        // build up a new array
        Element[] sorted = new Element[order.length];
        
        // Rows are sorted through an index array and copied once, so compare() always reads the
        // pre-sort items.
        for (int i = 0; i < sorted.length; i++)
        {
            sorted[i] = items[order[i]];
        }
        
        // use it
        items = sorted;
    }
    
    private void quickSort(int[] o, int lower, int upper)
    {
        // only partition ranges of more than a handful of elements;
        // the insertion sort finishes off the small ones
        if (upper - lower > 4)
        {
            // compute mid sample and put smallest of first
            // middle and last at the beginning
            
            int mid = (upper + lower) / 2;
            
            // Median of three: after these swaps lower <= mid <= upper, so lower and upper act as
            // sentinels that stop the inner scans.
            if (compare(o[lower], o[mid]) > 0) swap(o, lower, mid);
            if (compare(o[lower], o[upper]) > 0) swap(o, lower, upper);
            if (compare(o[mid], o[upper]) > 0) swap(o, mid, upper);
            
            // put median value just before last value
            // to use as a partition
            
            swap(o, mid, upper - 1);
            
            // look for place to insert
            
            int p = lower;
            int q = upper - 1;
            int sample = o[q];
            while (true)
            {
                // search forward (upward) from low end for element >= sample
                while (compare(o[++p], sample) < 0);
                
                // search backward from upper end for element < sample
                while (compare(o[--q], sample) > 0);
                
                // if pointers have crossed, break out of partition loop
                if (q < p) break;
                
                // swap the elements at these locations
                // this moves the little guy before the
                // partition value and the big guy after it.
                swap(o, p, q);
            }
            
            // now, swap the mid sample value with the
            // upper value and quicksort the two resulting
            // partitions.
            swap(o, p, upper - 1);
            // The pivot now sits at p; q < p, so the two ranges exclude it.
            quickSort(o, lower, q);
            quickSort(o, p + 1, upper);
        }
    }
    
    private void swap(int[] o, int a, int b)
    {
        int temp = o[a];
        o[a] = o[b];
        o[b] = temp;
    }
    
    private void insertionSort(int[] o, int lower, int upper)
    {
        for (int i = lower + 1; i <= upper; i++)
        {
            int sample = o[i];
            int j = i;
            // Strict greater-than keeps equal rows in their current order within this pass.
            while (j > lower && compare(o[j - 1], sample) > 0)
            {
                o[j] = o[j - 1];
                --j;
            }
            o[j] = sample;
        }
    }
    
    /**
     * Replaces the whole array and re-sorts it. The event type depends only on whether the row
     * count shrank, grew or stayed the same; rows kept are reported as updated.
     */
    public synchronized void setItems(Element[] items)
    {
        int oldLength = this.items.length;
        
        // not a surgical change, just updating it all
        if (this.items.length > items.length)
        {
            // what's changed?
            this.items = items;
            
            // sort it all up
            sort();
            
            // fire a table deleted event
            fireTableRowsDeleted(items.length, oldLength - 1);
            if (items.length > 0) fireTableRowsUpdated(0, items.length - 1);
        }
        
        // not a surgical change, just updating it all
        else if (this.items.length < items.length)
        {
            // what's changed?
            this.items = items;
            
            // sort it all up
            sort();
            
            // fire a table inserted event
            fireTableRowsInserted(oldLength, items.length - 1);
            if (oldLength > 0) fireTableRowsUpdated(0, oldLength - 1);
        }
        
        // no major changes, simply update it all
        else
        {
            // what's changed?
            this.items = items;
            
            // sort it all up
            sort();
            
            // fire a table updated event
            fireTableRowsUpdated(0, items.length > 0 ? items.length -1 : 0);
        }
    }
    
    // we override these methods:
    public int getRowCount()
    {
        return items.length;
    }
    
    // get the class of contents for the supplied column
    public Class getColumnClass(int column)
    {
        // if we have a value in the first row of this column, use it.
        if (getValueAt(0, column) != null)
        {
            // Reading row 0 throws on an empty items array unless the subclass getValueAt guards
            // against it.
            return getValueAt(0, column).getClass();
        }
        
        // otherwise, call up to the default
        return super.getColumnClass(column);
    }
    
    // attach a mouse listener for sorting
    protected void addMouseListenerToTableHeader(final JTable tableView)
    {
        // configuration
        tableView.setColumnSelectionAllowed(false);
        MouseAdapter listMouseListener = new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // just because we're damn cute, set the busy cursor over
                // the whole app while we work on it
                tableView.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
                // find the information we want
                TableColumnModel columnModel = tableView.getColumnModel();
                int col = columnModel.getColumnIndexAtX(e.getX());
                // A click outside any column gives -1, which the check below ignores.
                int modelIndex = tableView.convertColumnIndexToModel(col);
                
                // apply it
                if ((e.getClickCount() == 1) && (modelIndex != -1))
                {
                    // if there's a column selection active...deactivate it.
                    tableView.clearSelection();
                    
                    // Clicking a new column sorts by its stored direction; clicking the current
                    // column only flips the direction.
                    if (modelIndex != sortColumn)
                    {
                        sortColumn = modelIndex;
                        if (serverSorting)
                        {
                            // let the server side re-sort by reloading
                            reload();
                        }
                        else
                        {
                            // Below getBusyMsgThreshhold() rows (100 by default) the sort runs on
                            // the event thread; above it, a modal dialog runs it on a worker
                            // thread.
                            if (items.length < getBusyMsgThreshhold())
                            {
                                // this version does a local sort (dog slow with many elements)
                                sort();
                            }
                            else
                            {
                                // when we have a LOT of data,
                                // throw up a dialog
                                class busyDialog extends BusyDialog
                                {
                                    busyDialog()
                                    {
                                        super(tableView.getTopLevelAncestor(), "Sorting", "Please Wait...");
                                    }
                                    
                                    void DoWorkThenGoAway()
                                    {
                                        sort();
                                    }
                                };

                                BusyDialog dialog = new busyDialog();
                                dialog.setVisible(true);
                            }
                        }
                    }
                    else
                    {
                        // either invert it (or...)
                        sortAscending[sortColumn] = !sortAscending[sortColumn];
                        // Reversal matches the flipped flag only because items is already sorted
                        // by this column.
                        invert();
                    }
                    
                    // something has changed...retell life the universe and
                    // everything ....
                    fireTableRowsUpdated(0, items.length > 0 ? items.length -1 : 0);
                }
                
                // now restore the cursor.
                tableView.getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
            }
        };
        
        // install into table header
        tableView.getTableHeader().addMouseListener(listMouseListener);
    }    
}
