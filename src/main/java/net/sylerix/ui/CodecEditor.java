package net.sylerix.ui;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import net.sylerix.mdml.Codec;

/**
 * Panel holding a scrollable parameter editor for a codec, with an optional titled border.
 */
public class CodecEditor
    extends JPanel
{

    /*
     * constructor
     */
    public CodecEditor(ParameterEditor.Context context, Codec codec, Codec parent, boolean isBorder)
    {
        // show the border?
        if (isBorder)
        {
            // create a panel for the codec
            setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(codec.getName()),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        }

        // do the layout
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // create the root element as a panel
        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));

        // make a new node 
        ParameterEditor.newEditor(root, context, codec, parent);

        // add the root to the content pane
        add(new TScrollPane(root));
    }
}
