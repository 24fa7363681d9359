package net.sylerix.ui;

import javax.swing.table.AbstractTableModel;

import net.sylerix.mdml.Element;
import net.sylerix.mdml.Marker;

/**
 * This is the TableModel used when editing caption files.
 */
public class CaptionTableModel extends AbstractTableModel
{
    // the raw data
    protected Element[] items;
    
    // constructor
    public CaptionTableModel(Element[] items)
    {
        // Every element must be a Marker, because getValueAt casts without checking.
        this.items = items;
    }
    
    // we override these methods:
    public int getRowCount()
    {
        return items.length;
    }
    
    // number of caption columns (just time and text)
    public static final int TIMECODE = 0;
    public static final int CAPTION = 1;
    public static final int COLUMNS = 2;
    
    // the number of columns
    public int getColumnCount()
    {
        return COLUMNS;
    }
    
    // get a column name
    public String getColumnName(int col)
    {
        // simple switch
        switch (col)
        {
            // marker columns
            case TIMECODE:
            {
                return new String("Timecode");
            }
            case CAPTION:
            {
                return new String("Caption");
            }
        }
        
        // otherwise, no column name.
        return "";
    }
    
    // get the value for the column and row specified
    public Object getValueAt(int row, int col)
    {
        // just to clarify
        if (row >= items.length) return "";
        
        // should be a sufficiently close cast
        Marker item = (Marker) items[row];
        
        // depends on the column
        switch (col)
        {
            // marker columns
            case TIMECODE:
            {
                return TimeUtils.getTimeString(item.getTime());
            }
            case CAPTION:
            {
                return item.getValue();
            }
        }
        
        // no content
        return "";
    }
}
