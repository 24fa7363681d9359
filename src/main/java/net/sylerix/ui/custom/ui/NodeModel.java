package net.sylerix.ui.custom.ui;

import java.awt.Component;

import net.sylerix.ui.custom.CustomForm;

import org.dom4j.Node;

/**
 * A component of a custom form that stands for one node of the edited XML document. The map
 * document names the implementing classes; CustomForm creates one per element or attribute,
 * calls init with its node, then hands it the components of the node's attributes and child
 * elements.
 */
public interface NodeModel {
    /**
     * Binds the component to its node, an element or an attribute.
     */
    public void init(Node node, CustomForm form);

    /**
     * Adds the component built for a child node (attribute or element) of this one.
     */
    public void addChild(Component child, Node node);
}
