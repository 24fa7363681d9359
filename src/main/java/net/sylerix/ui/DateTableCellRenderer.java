/*
 * Renders Date cells as Date.toString text, or blank for null. It offers the full text as a
 * tooltip only when the cell is narrower than that text needs.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * a simple table cell renderer to draw dates
 * tool tip shows the full text only if needed
 */
public class DateTableCellRenderer
    extends DefaultTableCellRenderer
{
    private int width = 0;

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column)
    {
        // A non-Date value in the column throws ClassCastException here.
        Date date = (Date) value;
        // Saved for getToolTipText. JTable prepares the renderer for the cell under the mouse
        // before asking for its tooltip, so this width matches that cell.
        width = (int) table.getCellRect(row, column, false).getWidth();

        return super.getTableCellRendererComponent(table,
                (date != null) ? date.toString() : "", isSelected, hasFocus,
                row, column);
    }

    public String getToolTipText(MouseEvent e)
    {
        // For example, a cell 80 pixels wide whose text needs 150 gets the text as its tooltip; a
        // wide enough cell gets an empty string.
        return (width < getPreferredSize().width) ? getText() : "";
    }
}
