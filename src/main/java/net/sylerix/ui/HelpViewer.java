/*
 * Manages a single non-modal help dialog. The dialog is built on first display, and it is hidden
 * or re-shown as the help path becomes null or non-null. Its window position is restored when it
 * is built and saved when it is closed.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class HelpViewer 
{
	// Clients
	Component parentComponent;
	String title;
	String path;
	String username;
	String windowTag;

	// Viewer
	JDialog dialog = null;
	/**
	 * Set when a null path hid the dialog, so a later path can show it again.
	 */
	boolean hide = false;
	HelpViewerPane helpViewerPane;

	public HelpViewer (Component parent, String title, String homePath, String username, String windowTag)
	{
		this.parentComponent = parent; 
		this.title = title;
		this.path = homePath;
		this.username = username;
		this.windowTag = windowTag;
	}

	public void displayViewer ()
	{
		// Built once and reused until close sets dialog back to null.
		if (dialog==null)
		{
			//
			// Create help viewer pane
			//
			helpViewerPane = new HelpViewerPane (null, "");					
			JScrollPane scroll = new JScrollPane (helpViewerPane);
			scroll.setPreferredSize (new Dimension(500, 500));
			JOptionPane pane = new JOptionPane (new Object[] {"", scroll}, 
												JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[] {"Done"});
			//
			// Create dialog
			//
			dialog = pane.createDialog (parentComponent, title);
			dialog.setResizable (true);
			dialog.setModal (false);
				
			Utils.restoreWindowPos(username, windowTag, dialog);
		}

		updateHelpPath();
		dialog.setVisible(true);
	}

	public void setPath (String path)
	{
		this.path = path;
		// Refreshes only when the dialog is visible or was hidden by a null path; otherwise the
		// new path is shown on the next displayViewer.
		if (dialog!=null && (dialog.isVisible () || hide))
			updateHelpPath();		
	}

	public void updateHelpPath () 
	{
		if (dialog==null) return;

		if (path==null)
		{
			helpViewerPane.setHome (null);
			helpViewerPane.setDefaultText ("");
			helpViewerPane.displayHome ();

			hide = true;
			dialog.setVisible (false);
		}
		else
		{
			helpViewerPane.setHome (path);
			helpViewerPane.displayHome ();

			if (hide)
			{
				dialog.setVisible (true);
				hide = false;
			}
		}
	}

	/**
	 * Saves the window position, then disposes the dialog and clears it so the next display
	 * rebuilds it.
	 */
	public void close ()
	{
		if (dialog!=null)
		{
			Utils.saveWindowPos(username, windowTag, dialog);
			dialog.dispose();
			dialog = null;
		}
	}
}
