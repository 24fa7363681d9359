package net.sylerix.ui;

import net.sylerix.mdml.Factory;

/**
 * Table model showing one factory per row with two columns: name and description. Rows start
 * sorted by name, and getFactory follows the current sorted order.
 */
public class FactoryTableModel extends BaseTableModel
{
    /**
     * Column indexes; getColumnName and getValueAt switch on these.
     */
    public final static int NAME = 0;
    public final static int DESCRIPTION = 1;

    public final static int COLUMNS = 2;

    public FactoryTableModel(Factory[] factories)
    {
	// Starts sorted on the name column.
	super(factories, NAME, true);
    }

    public Factory getFactory(int row)
    {
	// Reads the sorted array, so the row is the shown row; a row past the end throws.
	return (Factory) items[row];
    }

    public int getColumnCount()
    {
	return COLUMNS;
    }

    public String getColumnName(int col)
    {
        switch (col) {
        case NAME:
            return "Name";
        case DESCRIPTION:
            return "Description";
        default:
            // Unknown columns get an empty header.
            return "";
        }
    }

    public Object getValueAt(int row, int col)
    {
        // Rows past the end give an empty cell, so the column class of an empty table can be asked.
        if (row >= items.length)
            return "";
        Factory factory = (Factory) items[row];
        String value = null;
        switch (col) {
        case NAME:
            value = factory.getName();
            break;
        case DESCRIPTION:
            value = factory.getDescription();
            break;
        }
        // A missing attribute shows as empty text, so every cell of a column is a String and sorts
        // as one.
        return value == null ? "" : value;
    }
}
