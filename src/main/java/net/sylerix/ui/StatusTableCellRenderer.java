/*
 * Renders a Status value in a table cell as Swing components built fresh per call. The latest
 * failure takes priority, then the latest action, and if neither exists a refresh icon alone is
 * shown. Failures and completed actions become a row of icons plus a text label pinned to the
 * remaining cell width, with a wrapped tooltip when the text would be clipped. In-progress actions
 * show either a combined bar across several sessions or a single session as a name, count or bar.
 * Cell and table sizes are stored in fields at the start of each render call and read by the
 * helpers; createProgressBar is also used by SessionStatusTableCellRenderer.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.plaf.metal.MetalProgressBarUI;
import javax.swing.table.TableCellRenderer;

import net.sylerix.mdml.Action;
import net.sylerix.mdml.Failure;
import net.sylerix.mdml.Session;
import net.sylerix.mdml.Status;
import net.sylerix.mdml.Warning;

public class StatusTableCellRenderer implements TableCellRenderer {

    /**
     * When false, in-progress sessions are shown as name labels instead of bars, and the
     * multi-session combined bar is skipped.
     */
    private boolean showProgressBar = true;

    /**
     * Maps a type name, compared case-insensitively, to a loaded icon. A null type gets the
     * refresh icon, "forward" shares the notify icon, and any unrecognised type gets the info
     * icon.
     */
    private Icon getIcon(String type) {
        if (type == null) {
            return refreshIcon;
        }
        if (type.equalsIgnoreCase("monitor")) {
            return monitorIcon;
        }
        if (type.equalsIgnoreCase("localize")) {
            return localizeIcon;
        }
        if (type.equalsIgnoreCase("translate")) {
            return translateIcon;
        }
        if (type.equalsIgnoreCase("deliver")) {
            return deliveryIcon;
        }
        if (type.equalsIgnoreCase("notify")) {
            return notifyIcon;
        }
        if (type.equalsIgnoreCase("complete")) {
            return completeIcon;
        }
        if (type.equalsIgnoreCase("forward")) {
            return notifyIcon;
        }
        return infoIcon;
    }

    public StatusTableCellRenderer() {
        this(true);
    }

    /**
     * showProgressBar - show incomplete as progress bar or as a string
     */
    public StatusTableCellRenderer(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
        String imagePath = "toolbarButtonGraphics/";
        // Icons are loaded once per renderer here, so render calls only reuse them.
        infoIcon = Resource.loadIcon(imagePath + "general/TipOfTheDay16.gif");
        refreshIcon = Resource.loadIcon(imagePath + "general/Refresh.gif");
        failureIcon = Resource.loadIcon(imagePath + "general/Stop16.gif");
        monitorIcon = Resource.loadIcon(imagePath + "general/ComposeMail16.gif");
        localizeIcon = Resource.loadIcon(imagePath + "general/Import16.gif");
        translateIcon = Resource.loadIcon(imagePath + "media/Movie16.gif");
        deliveryIcon = Resource.loadIcon(imagePath + "general/Export16.gif");
        notifyIcon = Resource.loadIcon(imagePath + "general/SendMail16.gif");
        completeIcon = Resource.loadIcon(imagePath + "general/Open16.gif");
    }
    /**
     * infoIcon also marks a row as having warnings, and failureIcon is drawn inside every failure
     * text label.
     */
    private Icon infoIcon;
    private Icon refreshIcon;
    private Icon failureIcon;
    private Icon monitorIcon;
    private Icon localizeIcon;
    private Icon translateIcon;
    private Icon deliveryIcon;
    private Icon notifyIcon;
    private Icon completeIcon;
    /**
     * Cell width, cell height and whole table width, all refreshed at the start of each render
     * call.
     */
    private int width = 0;
    private int height = 0;
    private int tableWidth = 0;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int r, int c) {
        width = (int) table.getCellRect(r, c, false).getWidth();
        height = (int) table.getCellRect(r, c, false).getHeight();
        // The table's full width is used when splitting long tooltips into lines.
        tableWidth = table.getSize().width;
        // Values in this column must be Status objects; anything else makes this cast throw
        // ClassCastException.
        Status status = (Status) value;
        Color backColor = isSelected ? table.getSelectionBackground() : table.getBackground();
        Component comp = null;
        // Failures are checked first, so a failure hides any action on the same status.
        comp = getFailure(status, backColor);
        if (comp != null) {
            return comp;
        }
        comp = getAction(status, backColor);
        if (comp != null) {
            return comp;
        }
        JLabel label = new JLabel(refreshIcon, JLabel.LEFT);
        label.setOpaque(true);
        label.setBackground(backColor);
        label.setForeground(Color.black);
        return label;
    }

    /**
     * Returns null when there is no failure, which lets the caller fall through to the action
     * display.
     */
    private Component getFailure(Status status, Color backColor) {
        Failure failure = status.getLatestFailure();
        if (failure == null) {
            return null;
        }
        Warning[] warnings;
        String warningString = "";
        JPanel panel = new JPanel();
        panel.setBackground(backColor);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        int iconWidth;
        // rest is the width left for the text label after each icon's preferred width is
        // subtracted.
        int rest = width;
        warnings = status.getWarnings();
        if (warnings.length > 0) {
            for (int i = 0; i < warnings.length; i++) {
                // Each warning ends with "|" as a separator. It becomes ". " in the cell text and
                // is kept as "|" in the tooltip text.
                warningString += "Warning: " + warnings[i].getDetail() + "|";
            }
            // One info icon shows that warnings exist, however many there are.
            JLabel iconLabel = new JLabel(infoIcon, JLabel.LEFT);
            iconWidth = iconLabel.getPreferredSize().width;
            rest = width - iconWidth;
            iconLabel.setOpaque(true);
            iconLabel.setBackground(backColor);
            iconLabel.setForeground(Color.black);
            panel.add(iconLabel);
        }
        Icon icon = getIcon(failure.getType());
        JLabel iconLabel = new JLabel(icon, JLabel.LEFT);
        iconWidth = iconLabel.getPreferredSize().width;
        rest = rest - iconWidth;
        iconLabel.setOpaque(true);
        iconLabel.setBackground(backColor);
        iconLabel.setForeground(Color.black);
        panel.add(iconLabel);
        String detail = failure.getDetail();
        String displayString = detail;
        if (warnings.length > 0) {
            // For example, detail "Disk full" with one warning "Low space" displays as "Disk full.
            // Warning: Low space. ".
            displayString += ".  " + warningString.replace("|", ". ");
        }

        final int labelWidth = rest;
        final int labelHeight = height;
        // All three size methods return the remaining width and the cell height, so the BoxLayout
        // cannot stretch the label past the cell. Text longer than that is cut off by the label.
        JLabel textLabel = new JLabel(displayString, failureIcon, JLabel.LEFT) {

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(labelWidth, labelHeight);
            }

            @Override
            public Dimension getMinimumSize() {
                return new Dimension(labelWidth, labelHeight);
            }

            @Override
            public Dimension getMaximumSize() {
                return new Dimension(labelWidth, labelHeight);
            }
        };
        int textHeight = textLabel.getPreferredSize().height;
        textLabel.setPreferredSize(new Dimension(width, textHeight));
        textLabel.setMaximumSize(new Dimension(width, textHeight));
        textLabel.setOpaque(true);
        textLabel.setBackground(backColor);
        textLabel.setForeground(Color.black);
        textLabel.setFont(new Font(textLabel.getFont().getName(), Font.PLAIN, textLabel.getFont().getSize()));
        panel.add(textLabel);
        // This label is never added to the panel. It only measures the natural width of the same
        // text, icon and font.
        JLabel plainLabel = new JLabel(displayString, failureIcon, JLabel.LEFT);
        plainLabel.setFont(textLabel.getFont());
        // width - labelWidth equals the icon widths subtracted above. For example, with width 200
        // and two 16-pixel icons, labelWidth is 168; natural text of 300 gives fullWidth 332,
        // which exceeds 200, so a tooltip is set.
        int fullWidth = width - labelWidth + plainLabel.getPreferredSize().width;
        //Set a wrapped tool tip on the panel when the text doesn't fit the cell
        if (width < fullWidth) {
            if (warningString.length() > 0) {
                // With warnings, the tooltip lists them first and then the failure detail prefixed
                // with "Status: ".
                detail = warningString + "Status: " + detail;
            }
            StringBuffer sb = new StringBuffer(detail);
            int paneWidth = tableWidth;
            // When the content is wider than the whole table, '|' markers split the text into
            // ratio + 1 chunks. For example, fullWidth 900 and tableWidth 400 give ratio 2; a
            // 120-character detail gives newLength 40, with markers inserted at buffer positions
            // 40 and 80.
            if (fullWidth > paneWidth) {
                int ratio = fullWidth / paneWidth;
                int newLength = detail.length() / (ratio + 1);
                int index = newLength;
                while (index < detail.length()) {
                    sb.insert(index, '|');
                    index = index + newLength;
                }
            }
            panel.setToolTipText(sb.toString());
        }
        return panel;
    }

    /**
     * Returns null when there is no action. A complete action is laid out like a failure, and an
     * in-progress action shows session progress.
     */
    private Component getAction(Status status, Color backColor) {
        Action latest = status.getLatestAction();
        if (latest == null) {
            return null;
        }
        Icon icon = getIcon(latest.getType());
        String detail = latest.getDetail();
        String displayString = detail;
        // Unlike a failure, the type icon sits inside the text label here, and only a warning icon
        // may come before it.
        if (latest.isComplete()) {
            JPanel panel = new JPanel();
            panel.setBackground(backColor);
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            Warning[] warnings = status.getWarnings();
            String warningString = "";
            int rest = width;
            if (warnings.length > 0) {
                for (int i = 0; i < warnings.length; i++) {
                    warningString += "Warning: " + warnings[i].getDetail() + "|";
                }
                JLabel iconLabel = new JLabel(infoIcon, JLabel.LEFT);
                int iconWidth = iconLabel.getPreferredSize().width;
                rest = width - iconWidth;
                iconLabel.setOpaque(true);
                iconLabel.setBackground(backColor);
                iconLabel.setForeground(Color.black);
                panel.add(iconLabel);
                displayString += ".  " + warningString.replace("|", ". ");
            }

            final int labelWidth = rest;
            final int labelHeight = height;
            JLabel label = new JLabel(displayString, icon, JLabel.LEFT) {

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(labelWidth, labelHeight);
                }

                @Override
                public Dimension getMinimumSize() {
                    return new Dimension(labelWidth, labelHeight);
                }

                @Override
                public Dimension getMaximumSize() {
                    return new Dimension(labelWidth, labelHeight);
                }
            };
            label.setOpaque(true);
            label.setBackground(backColor);
            label.setForeground(Color.black);
            label.setFont(new Font(label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));
            panel.add(label);
            JLabel plainLabel = new JLabel(displayString, icon, JLabel.LEFT);
            plainLabel.setFont(label.getFont());
            // Here width - labelWidth is the warning icon's width, or 0 when there are no
            // warnings.
            int fullWidth = width - labelWidth + plainLabel.getPreferredSize().width;
            //Set a wrapped tool tip on the panel when the text doesn't fit the cell
            if (width < fullWidth) {
                if (warningString.length() > 0) {
                    detail = warningString + "Status: " + detail;
                }
                StringBuffer sb = new StringBuffer(detail);
                int paneWidth = tableWidth;
                if (fullWidth > paneWidth) {
                    int ratio = fullWidth / paneWidth;
                    int newLength = detail.length() / (ratio + 1);
                    int index = newLength;
                    while (index < detail.length()) {
                        sb.insert(index, '|');
                        index = index + newLength;
                    }
                }
                panel.setToolTipText(sb.toString());
            }
            return panel;
        }
        //In progress case
        JPanel panel = new JPanel();
        panel.setBackground(backColor);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        Session[] a = latest.getSessions();
        if (a.length > 0) {
            // Each session counts for 100 points. A complete session adds 100, an incomplete one
            // with a unit and a positive total adds its percentage, and any other session adds 0.
            // For example, one complete session, one at 50% and one without a unit give n = 150 of
            // 300, so p = 50 and the text reads "name, 50%".
            if (a.length > 1 && showProgressBar) {
                int n = 0;
                int size = a.length * 100;
                String progressBarName = null;
                for (int i = 0; i < a.length; i++) {
                    if (a[i].isComplete()) {
                        n += 100;
                    } else if (a[i].getUnit() != null && a[i].getTotal() > 0) {
                        if (progressBarName == null) {
                            // The bar is labelled with the name of the first measurable incomplete
                            // session.
                            progressBarName = a[i].getName();
                        }
                        n += a[i].percentage();
                    }
                }
                // The combined bar is only used when progress is strictly between none and all.
                // Otherwise the single most complete session is shown instead.
                if (n > 0 && n < size) {
                    JProgressBar progressBar = createProgressBar(backColor);
                    int p = n * 100 / size;
                    progressBar.setValue(p);
                    String s = "";
                    if (progressBarName != null) {
                        s += progressBarName + ", ";
                    }
                    progressBar.setString(s + Integer.toString(p) + "%");
                    panel.setToolTipText(detail);
                    panel.add(new JLabel(icon));
                    panel.add(progressBar);
                    return panel;
                }
            }
            Session mostComplete = getMostCompleteSession(a);
            addSession(panel, icon, latest, mostComplete, backColor);
        }
        // An action with no sessions, or whose chosen session is complete, yields a panel with
        // only its background.
        return panel;
    }

    /**
     * Needs a non-empty array. Returns the incomplete session with the highest percentage, and the
     * earlier one wins ties. Complete sessions score -1, so if every session is complete the first
     * one is returned.
     */
    private Session getMostCompleteSession(Session[] a) {
        Session mostComplete = a[0];
        int max = getProgress(mostComplete);
        for (int i = 1; i < a.length; i++) {
            Session next = a[i];
            int percent = getProgress(next);
            if (percent > max) {
                max = percent;
                mostComplete = next;
            }
        }
        return mostComplete;
    }

    private int getProgress(Session a) {
        if (a.isComplete()) {
            return -1;
        } else {
            return a.percentage();
        }
    }

    //Returns false for a complete session, true once a label or progress bar is added to the panel
    private boolean addSession(JPanel panel, Icon icon, Action parent, Session s, Color backColor) {
        if (s.isComplete()) {
            return false;
        }

        String name = s.getName();
        String unit = s.getUnit();
        long total = s.getTotal();
        long current = s.getCurrent();

        //Byte counts are shown in KB, time (100ns units) in seconds
        String displayString = "";
        // With bars turned off, even a session that has a unit is shown by name only.
        if (unit == null || !showProgressBar) {
            if (name != null) {
                displayString += name;
            }
            // The label shows the name, which may be null, while displayString falls back to ""
            // for the tooltip.
            JLabel label = new JLabel(name, icon, JLabel.LEFT);
            label.setOpaque(true);
            label.setBackground(backColor);
            label.setForeground(Color.black);
            label.setFont(new Font(label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));
            panel.add(label);
            if (width < panel.getPreferredSize().width) {
                panel.setToolTipText(displayString);
            }
            return true;
        } else if (total == 0) {
            if (name != null) {
                displayString += name;
            }
            if (unit.equalsIgnoreCase("byte")) {
                // For example, name "Upload" with a byte unit and 2048 current gives "Upload,
                // 2KB"; with a null name the text starts with ", ".
                displayString += ", " + Long.toString(current / 1024) + "KB";
            }
            if (unit.equalsIgnoreCase("time")) {
                displayString += ", " + Long.toString(current / 10000000) + " seconds";
            }
            JLabel label = new JLabel(displayString, icon, JLabel.LEFT);
            label.setOpaque(true);
            label.setBackground(backColor);
            label.setForeground(Color.black);
            label.setFont(new Font(label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));
            panel.add(label);
            if (width < panel.getPreferredSize().width) {
                panel.setToolTipText(displayString);
            }
            return true;
        }

        JProgressBar progressBar;
        progressBar = createProgressBar(backColor);

        int p = s.percentage();
        progressBar.setValue(p);
        if (name != null) {
            displayString += name;
        }
        // For example, "Upload, 42%". With a null name the text is ", 42%".
        progressBar.setString(displayString + ", " + Integer.toString(p) + "%");

        panel.add(new JLabel(icon));
        panel.add(progressBar);
        return true;
    }

    /**
     * Creates a progress bar whose Metal UI draws the percentage string centred horizontally, with
     * its baseline one pixel above the font ascent from the top of the bar area. The font is one
     * point smaller than the default, and string painting is turned on so setString text is
     * visible.
     */
    static JProgressBar createProgressBar(Color backColor) {
        JProgressBar progressBar;
        progressBar = new JProgressBar();
        progressBar.setUI(new MetalProgressBarUI() {
            @Override
            protected Point getStringPlacement(Graphics g, String progressString, int x, int y, int width, int height) {
                FontMetrics fontSizer = progressBar.getFontMetrics(progressBar.getFont());
                int stringWidth = fontSizer.stringWidth(progressString);
                // For example, a 100-pixel-wide area and a 40-pixel string place the text at x +
                // 30.
                return new Point(
                x + Math.round(width / 2 - stringWidth / 2),
                y + fontSizer.getAscent() - 1);
            }
        });
        Font f = progressBar.getFont();
        progressBar.setFont(new Font(f.getName(), f.getStyle(), f.getSize() - 1));
        progressBar.setBackground(backColor);
        progressBar.setStringPainted(true);
        return progressBar;
    }
}
