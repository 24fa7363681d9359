/*
 * Renders table header cells with the column title centred, followed by a sort arrow. On each call
 * it copies the header's colours and font, then asks a BaseTableModel for the sort column and
 * direction. The sorted column gets an up or down SortDirectionIcon, and every other column gets
 * no icon. The renderer returns itself, so one instance is reconfigured for every header cell it
 * paints.
 */
package net.sylerix.ui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class SortedTableHeaderRenderer extends DefaultTableCellRenderer {

    protected Icon ascendingIcon, descendingIcon;

    public SortedTableHeaderRenderer() {
        setHorizontalAlignment(CENTER);
        // LEADING places the text before the icon, so the arrow appears after the title, 8 pixels
        // away.
        setHorizontalTextPosition(LEADING);
        setIconTextGap(8);

        String imagePath = "toolbarButtonGraphics/";
        ascendingIcon = new SortDirectionIcon(SortDirectionIcon.UpArrow);
        descendingIcon = new SortDirectionIcon(SortDirectionIcon.DownArrow);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        if (table != null) {
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                // Copying the header's own colours and font makes these cells match the rest of
                // the header.
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            }
        }
        if (table.getModel() instanceof BaseTableModel) {
            BaseTableModel model = (BaseTableModel) table.getModel();
            // The sort column is compared in model indices because the view column index changes
            // when the user drags columns into a new order.
            if (model.getSortColumn() == table.convertColumnIndexToModel(col)) {
                setIcon(model.getSortAscending() ? ascendingIcon : descendingIcon);
            } else {
                // The icon must be cleared because the same instance paints every header cell.
                // Otherwise the arrow from the sorted column would carry over to the next cell
                // painted.
                setIcon(null);
            }
        }
        setText((value == null) ? "" : value.toString());
        // The border comes from the UI defaults so these cells look like the look-and-feel's
        // standard header cells.
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return this;
    }

}
