package net.sylerix.ui.custom.ui;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.ui.custom.CustomForm;

import org.dom4j.Node;

/**
 * The component of a value, an element's text or an attribute's: it shows the node's value and
 * writes what is typed back into the node.
 */
public class NodeTextField extends JTextField implements NodeModel, DocumentListener {
    private Node node;

    public NodeTextField() {
        super(20);
    }

    public void init(Node node, CustomForm form) {
        this.node = node;
        // The text is set before the listener is added, so the initial fill is not written back to
        // the node.
        setText(node.getText());
        getDocument().addDocumentListener(this);
    }

    /**
     * A value has no place for the components of its children.
     */
    public void addChild(Component child, Node node) {
    }

    public void insertUpdate(DocumentEvent e) {
        // The whole text is written on every change. A replace arrives as a remove and then an
        // insert, so it writes twice.
        node.setText(getText());
    }

    public void removeUpdate(DocumentEvent e) {
        node.setText(getText());
    }

    /**
     * Only attribute changes come here, and they leave the text as it is.
     */
    public void changedUpdate(DocumentEvent e) {
    }
}
