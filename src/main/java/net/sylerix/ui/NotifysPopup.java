package net.sylerix.ui;

import javax.swing.JPopupMenu;

/**
 * right click context menu associated with the notifications node
 */
public class NotifysPopup extends JPopupMenu {
	public NotifysPopup(Viewer viewer, Actions actions) {
		// Pasting here adds a notify to the notifications node.
		add(actions.getPasteAction());
	}
}
