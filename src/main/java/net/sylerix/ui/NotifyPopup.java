package net.sylerix.ui;

import javax.swing.JPopupMenu;

/**
 * right click context menu associated with a notify node
 */
public class NotifyPopup extends JPopupMenu {
	/**
	 * Cut, copy and delete act on the selected notify node.
	 */
	public NotifyPopup(Viewer viewer, Actions actions) {
		add(actions.getCutAction());
		add(actions.getCopyAction());
		add(actions.getDeleteAction());
	}
}
