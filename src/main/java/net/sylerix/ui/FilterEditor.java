package net.sylerix.ui;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import net.sylerix.mdml.Filter;

/**
 * Panel holding a scrollable parameter editor for a filter, with an optional titled border.
 */
public class FilterEditor
    extends JPanel
{

    /*
     * constructor
     */
    public FilterEditor(ParameterEditor.Context context, Filter filter, Filter parent, boolean isBorder)
    {
        // show the border?
        if (isBorder)
        {
            // create a panel for the filter
            setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(filter.getName()),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        }

        // do the layout
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // create the root element as a panel
        JPanel root = new JPanel();
        // The parameter editors go into a scroll pane, so a long parameter list scrolls instead of
        // growing the panel. The title border is drawn only when isBorder is true.
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));

        // make a new node 
        ParameterEditor.newEditor(root, context, filter, parent);

        // add the root to the content pane
        add(new TScrollPane(root));
    }
}
