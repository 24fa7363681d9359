/*
 * Context menu for the destinations node that offers only the paste action.
 */
package net.sylerix.ui;

import javax.swing.JPopupMenu;

public class DestinationsPopup
  extends JPopupMenu
{
  public DestinationsPopup(Viewer viewer, Actions actions)
  {
    add(actions.getPasteAction());
  }
}
