/*
 * Draws a small arrow, 10 pixels wide and 5 high, pointing up or down, for sorted table headers.
 * Lines are drawn in the Metal look-and-feel control colour, or its shadow colour when the host
 * component is disabled.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Renders an up/down arrow icon for sorted table headers
 *
 */
class SortDirectionIcon implements Icon {

    public final static int UpArrow = 0;
    public final static int DownArrow = 1;
    /**
     * Any value other than DownArrow draws the up arrow.
     */
    int direction;

    public SortDirectionIcon(int direction) {
        this.direction = direction;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The host component must be a JComponent, or this cast throws.
        JComponent component = (JComponent) c;
        int w = getIconWidth();
        // Translating lets the lines use icon-local coordinates. The reverse translate at the end
        // leaves the caller's Graphics origin unchanged.
        g.translate(x, y);
        g.setColor(component.isEnabled() ? MetalLookAndFeel.getControlInfo()
                : MetalLookAndFeel.getControlShadow());
        if (direction == DownArrow) {
            // Each row is one pixel shorter at both ends. With w = 10 the rows span x 0–9, 1–8,
            // 2–7, 3–6 and 4–5 going down, forming a downward-pointing triangle.
            g.drawLine(0, 0, w - 1, 0);
            g.drawLine(1, 1, 1 + (w - 3), 1);
            g.drawLine(2, 2, 2 + (w - 5), 2);
            g.drawLine(3, 3, 3 + (w - 7), 3);
            g.drawLine(4, 4, 4 + (w - 9), 4);
        } else {
            // The same rows in reverse vertical order put the widest row at y = 4, so the arrow
            // points up.
            g.drawLine(0, 4, w - 1, 4);
            g.drawLine(1, 3, 1 + (w - 3), 3);
            g.drawLine(2, 2, 2 + (w - 5), 2);
            g.drawLine(3, 1, 3 + (w - 7), 1);
            g.drawLine(4, 0, 4 + (w - 9), 0);
        }
        g.translate(-x, -y);
    }

    public int getIconWidth() {
        return 10;
    }

    public int getIconHeight() {
        return 5;
    }

}
