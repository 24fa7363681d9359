/*
 * Renders a table cell for either a Session or an Action, building new Swing components on every
 * call. An Action shows its detail text. A complete Session shows its completion value. An
 * incomplete Session shows its name alone when it has no unit, a running count in KB or seconds
 * when its total is zero, and otherwise a progress bar from
 * StatusTableCellRenderer.createProgressBar. Each render call first records the cell width in a
 * field, and the helper reads that width to decide whether text needs a tooltip.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.sylerix.mdml.Action;
import net.sylerix.mdml.Session;

class SessionStatusTableCellRenderer implements TableCellRenderer {

    /**
     * Width in pixels of the cell being rendered. It is overwritten at the start of each
     * getTableCellRendererComponent call and read by getSessionStatus, so it only holds the right
     * value during that call.
     */
    private int width = 0;

    public SessionStatusTableCellRenderer() {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int r, int c) {
        // Passing false excludes intercell spacing, so the tooltip checks compare against the
        // usable cell area.
        width = (int) table.getCellRect(r, c, false).getWidth();
        if (value instanceof Session) {
            Session s = (Session) value;
            Color backColor = isSelected ? table.getSelectionBackground() : table.getBackground();
            Component comp = null;
            comp = getSessionStatus(table, s, backColor);
            if (comp != null)
                return comp;
        }
        // An Action is drawn as a plain, non-bold label with the table's background, or the
        // selection colour when the row is selected.
        if (value instanceof Action) {
            Action a = (Action) value;
            String detail = a.getDetail();
            JLabel label = new JLabel(detail);
            label.setOpaque(true);
            label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            label.setForeground(Color.black);
            label.setFont(new Font(label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));
            // The full detail is offered as a tooltip only when the label's natural width exceeds
            // the cell, that is, when the text would be clipped.
            if (width < label.getPreferredSize().width) {
                label.setToolTipText(detail);
            }
            return label;
        }
        // Any other value, including null (instanceof is false for null), falls through to this
        // placeholder.
        return new JLabel("???");
    }

    /**
     * Chooses the presentation in a fixed order: complete, then no unit, then zero total, then
     * progress bar. The first matching case returns.
     */
    private Component getSessionStatus(JTable table, Session s, Color backColor) {
        String name = "";
        if (s.isComplete()) {
            // A complete session is shown by the string form of getCompleted() and never gets a
            // progress bar.
            String completed = s.getCompleted().toString();
            JLabel label = new JLabel(completed);
            label.setOpaque(true);
            label.setBackground(backColor);
            label.setForeground(Color.black);
            label.setFont(new Font(label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));
            if (width < label.getPreferredSize().width) {
                label.setToolTipText(completed);
            }
            return label;
        }
        JPanel panel = new JPanel();
        panel.setBackground(backColor);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        String sessionName = s.getName();
        String unit = s.getUnit();
        long total = s.getTotal();
        long current = s.getCurrent();

        //Byte counts are shown in KB, time (100ns units) in seconds
        if (unit == null) {
            //name only
            JLabel label = new JLabel(sessionName);
            label.setOpaque(true);
            label.setBackground(backColor);
            label.setForeground(Color.black);
            label.setFont(new Font(label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));
            panel.add(label);
            // The tooltip is tested against the panel's preferred width, which here is the width
            // of its single label.
            if (width < panel.getPreferredSize().width) {
                panel.setToolTipText(sessionName);
            }
            return panel;
        } else if (total == 0) {
            // Unit names compare case-insensitively. For a byte unit a current count of 5120 gives
            // "5KB". For a time unit 25000000 gives "2 seconds". Any other unit leaves the label
            // text empty.
            if (unit.equalsIgnoreCase("byte")) {
                name = Long.toString(current / 1024) + "KB";
            }
            if (unit.equalsIgnoreCase("time")) {
                name = Long.toString(current / 10000000) + " seconds";
            }
            JLabel label = new JLabel(name);
            label.setOpaque(true);
            label.setBackground(backColor);
            label.setForeground(Color.black);
            label.setFont(new Font(label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));
            panel.add(label);
            if (width < panel.getPreferredSize().width) {
                panel.setToolTipText(name);
            }
            return panel;
        }

        // A unit with a non-zero total gives a bar driven by percentage(), for example 42 becomes
        // the text "42%".
        JProgressBar progressBar = StatusTableCellRenderer.createProgressBar(backColor);
        int p = s.percentage();
        progressBar.setValue(p);
        progressBar.setString("" + p + "%");
        panel.add(progressBar);
        return panel;

    }

}
