/*
 * Declares the action getters a viewer supplies; AccountViewer returns null for actions it lacks.
 */
package net.sylerix.ui;

import javax.swing.Action;

public interface Actions {

// These items return AbstractAction instances

public Action getCutAction();
public Action getCopyAction();
public Action getPasteAction();
public Action getDeleteAction();
public Action getPreviewAction();


}
