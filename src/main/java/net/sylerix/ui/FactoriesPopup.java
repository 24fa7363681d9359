package net.sylerix.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.sylerix.mdml.Factory;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.User;

/**
 * Context menu for the factories node: add a new factory or paste.
 */
public class FactoriesPopup extends JPopupMenu implements ActionListener{
//====================================================================
//  Variables
//====================================================================
  Viewer viewer;
  User user;
//====================================================================
//  Methods
//====================================================================
  public FactoriesPopup(Viewer viewer, Actions actions, Factories subFolder) {
    this.viewer = viewer;
    this.user = subFolder.user;
    JMenuItem menuItem = new JMenuItem("New Factory");
    menuItem.addActionListener(this);
    add(menuItem);
    add(actions.getPasteAction());
  }
  public void actionPerformed(ActionEvent ae) {
  	// No action command is set, so the command is the item's label; renaming the item breaks this
  	// test.
  	if (ae.getActionCommand().equalsIgnoreCase("New Factory")) {
      // The new factory gets the first free name "New Factory", "New Factory 2", ..., because a
      // save with two factories of the same name is refused.
      String name = "New Factory";
      for (int n = 2; user.getFactory(name) != null; n++) {
        name = "New Factory " + n;
      }
      try {
        Factory newFactory = new Factory();
        newFactory.setName(name);
        user.addFactory(newFactory);
      }
      catch (MdmlException e) {
        // On failure nothing is added, and the tree is not refreshed.
        System.out.println("FactoriesPopup: " + e.toString());
        return;
      }
      // Assumes the viewer is a UserViewer; the new factory is selected and its name field
      // focused for renaming.
      ((UserViewer)viewer).childStructureChanged(name, true);
    }
  }
}
