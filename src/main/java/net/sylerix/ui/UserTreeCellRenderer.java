package net.sylerix.ui;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import net.sylerix.mdml.Container;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Notify;
import net.sylerix.mdml.Product;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.User;

/**
 * Tree cell renderer for the factories tree: the root shows the account's login name, and the
 * workflow nodes get the same icons as the job stages in the status column (monitor, transcode,
 * delivery, notify). Group nodes keep the folder icons.
 */
public class UserTreeCellRenderer extends DefaultTreeCellRenderer
{
    /**
     * Each icon is loaded once per renderer, not once per cell.
     */
    private ImageIcon factoryIcon = Resource.loadIcon("toolbarButtonGraphics/general/Properties16.gif");
    private ImageIcon monitorIcon = Resource.loadIcon("toolbarButtonGraphics/general/ComposeMail16.gif");
    private ImageIcon processIcon = Resource.loadIcon("toolbarButtonGraphics/general/Zoom16.gif");
    private ImageIcon productIcon = Resource.loadIcon("toolbarButtonGraphics/media/Movie16.gif");
    private ImageIcon destinationIcon = Resource.loadIcon("toolbarButtonGraphics/general/Export16.gif");
    private ImageIcon notifyIcon = Resource.loadIcon("toolbarButtonGraphics/general/SendMail16.gif");

    public UserTreeCellRenderer()
    {
        super();
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // Called first so the default text, colours and folder or leaf icon are set. The branches
        // below only override them.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        ImageIcon icon = null;
        if (value instanceof User)
        {
            // The root keeps the default icon; only its text changes.
            setText(((User)value).getUserName());
        }
        else if (value instanceof Factory)
        {
            icon = factoryIcon;
        }
        else if (value instanceof Monitor)
        {
            icon = monitorIcon;
        }
        else if (value instanceof net.sylerix.mdml.Process)
        {
            icon = processIcon;
        }
        else if (value instanceof Product || value instanceof Container)
        {
            icon = productIcon;
        }
        else if (value instanceof Protocol)
        {
            icon = destinationIcon;
        }
        else if (value instanceof Notify)
        {
            icon = notifyIcon;
        }
        // An icon missing from the class path leaves the default one.
        if (icon != null)
            setIcon(icon);

        // The same label is returned for every cell, so each call must set every property the cell
        // needs.
        return this;
    }
}
