package net.sylerix.ui;

import javax.swing.table.AbstractTableModel;

import net.sylerix.mdml.Container;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.File;

/**
 * This is the TableModel listing the files of a content. Rows keep the order of the array, so row r
 * is always files[r].
 */
public class FileTableModel extends AbstractTableModel
{
    // the raw data
    protected Element[] items;
    
    // constructor
    public FileTableModel(Element[] items)
    {
        // Every element must be a File, because getValueAt casts without checking.
        this.items = items;
    }
    
    // we override these methods:
    public int getRowCount()
    {
        // One row per element; items must not be null.
        return items.length;
    }
    
    // file columns
    public static final int NAME = 0;
    public static final int PATH = 1;
    public static final int SIZE = 2;
    public static final int FORMAT = 3;
    public static final int PRODUCT = 4;
    /**
     * One past the last column index. A new column needs its constant, a header and a value case.
     */
    public static final int COLUMNS = 5;
    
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
            // Header names follow the column constants.
            case NAME:
            {
                return "Name";
            }
            case PATH:
            {
                return "Path";
            }
            case SIZE:
            {
                return "Size";
            }
            case FORMAT:
            {
                return "Format";
            }
            case PRODUCT:
            {
                return "Product";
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
        File item = (File) items[row];
        
        // depends on the column
        switch (col)
        {
            case NAME:
            {
                // Each case returns what the File gives, with no formatting.
                return item.getName();
            }
            case PATH:
            {
                return item.getPath();
            }
            case SIZE:
            {
                // The size is in bytes; a file whose size is not known yet shows an empty cell.
                long size = item.getSize();
                // Plain byte count, no unit: 1048576 shows as "1048576".
                return size >= 0 ? Long.toString(size) : "";
            }
            case FORMAT:
            {
                // Originals carry no container; transcoded files name the product's format.
                Container container = item.getContainer();
                return container != null ? container.getName() : "";
            }
            case PRODUCT:
            {
                // Transcoded files carry the description (the name) of the product that made them.
                return item.getDescription();
            }
        }
        
        // no content
        return "";
    }
}
