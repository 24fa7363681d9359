package net.sylerix.ui.custom.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.sylerix.ui.custom.CustomForm;

import org.dom4j.Node;

/**
 * The component of an element: each child component is laid out under the child's display name,
 * one below the other.
 */
public class NodePanel extends JPanel implements NodeModel {
    private CustomForm form;
    private GridBagConstraints constraints = new GridBagConstraints();

    public NodePanel() {
        super(new GridBagLayout());
        // With gridx 0 and the default gridy, each added component goes on a new row, so every
        // label sits directly above its child.
        constraints.gridx = 0;
        // The full weight plus horizontal fill stretch every row to the panel's width.
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 4, 2, 4);
    }

    public void init(Node node, CustomForm form) {
        // init must run before addChild, which needs the form for the labels.
        this.form = form;
    }

    public void addChild(Component child, Node node) {
        add(new JLabel(form.getDisplayName(node)), constraints);
        add(child, constraints);
    }
}
