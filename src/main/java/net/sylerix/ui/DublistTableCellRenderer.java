/*
 * Renders dub list cells in bold blue when the row's message is a duplicate and in black
 * otherwise, and shows dates whose time is 0 as blank.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class DublistTableCellRenderer extends DefaultTableCellRenderer
{
	public DublistTableCellRenderer() { super(); }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // hide the Jan 1, 1970 (date = 0) for unset dates
        if (value instanceof java.util.Date)
        {
            if (((java.util.Date) value).getTime() == 0) value = "";
        }
        // The table's model must be a DublistMessageTableModel, or this cast fails.
        boolean duplicate = ((DublistMessageTableModel) (table.getModel())).isDuplicate(row);
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,hasFocus, row, column);
        if (duplicate)
        {
            Font font = label.getFont();
            label.setFont(new Font(font.getName(),java.awt.Font.BOLD ,font.getSize()));
        }
        // The foreground is set on every call because the renderer reuses one label; the bold font
        // needs no reset, since the superclass sets the table's font each time.
        label.setForeground(duplicate ? Color.BLUE : Color.BLACK);
        return label;
	}
}
