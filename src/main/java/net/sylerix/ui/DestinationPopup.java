/*
 * Context menu for a destination offering the cut, copy and delete actions from the shared
 * Actions, in that order.
 */
package net.sylerix.ui;

import javax.swing.JPopupMenu;

public class DestinationPopup
  extends JPopupMenu
{
  public DestinationPopup(Viewer viewer, Actions actions)
  {
    add(actions.getCutAction());
    add(actions.getCopyAction());
    add(actions.getDeleteAction());
  }
}
