/*
 * Context menu for a container that offers only the preview action from the shared Actions, and
 * keeps the viewer and container it was given.
 */
package net.sylerix.ui;

import javax.swing.JPopupMenu;

import net.sylerix.mdml.Container;

public class ContainerPopup
  extends JPopupMenu
{
  Viewer viewer;
  Container container;

  public ContainerPopup(Viewer viewer, Actions actions, Container container)
  {
    this.viewer = viewer;
    this.container = container;
    add(actions.getPreviewAction());
  }
}
