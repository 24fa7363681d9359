/*
 * Context menu for a factory's product list with a New Product item and the shared paste action;
 * choosing New Product adds a product to the factory and tells the viewer its structure changed.
 */
package net.sylerix.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Product;

public class ProductsPopup extends JPopupMenu implements ActionListener{
//====================================================================
//  Variables
//====================================================================
  Viewer viewer;
  Factory factory;
//====================================================================
//  Methods
//====================================================================
  public ProductsPopup(Viewer viewer, Actions actions, Products subFolder) {
    this.viewer = viewer;
    this.factory = subFolder.factory;
    JMenuItem menuItem = new JMenuItem("New Product");
    menuItem.addActionListener(this);
    add(menuItem);
    add(actions.getPasteAction());
  }
  public void actionPerformed(ActionEvent ae) {
  	// A JMenuItem's action command defaults to its text, so this matches the New Product item; the
  	// viewer must be a UserViewer or the cast throws ClassCastException.
  	if (ae.getActionCommand().equalsIgnoreCase("New Product")) {
      Product newProduct = factory.addProduct();
      ((UserViewer)viewer).childStructureChanged(newProduct.toString(), false);
    }
  }
}
