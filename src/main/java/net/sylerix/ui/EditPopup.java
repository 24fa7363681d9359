/*
 * Context menu offering the cut, copy and delete actions supplied by the given Actions; the menu
 * items run those actions, and the viewer is only stored.
 */
package net.sylerix.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

public class EditPopup extends JPopupMenu implements ActionListener
{
    Viewer viewer;

    public EditPopup(Viewer viewer, Actions actions)
    {
        super();

        this.viewer = viewer;

        add(actions.getCutAction());
        add(actions.getCopyAction());
        add(actions.getDeleteAction());
    }

    public void actionPerformed(ActionEvent event)
    {
    }
}
