package net.sylerix.ui;

import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Frame;
import java.net.URL;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Base of the console's windows. The windows were applets once; this frame keeps the applet calls
 * they still make (document base, context, status line), answered from the console's server.
 * The window is not shown here: the caller sets it visible once it is built.
 */
public class FFWindow extends JFrame
{
	/**
	 * Same logger name as the console, so one logging setting covers every window.
	 */
	private static Logger UI = Logger.getLogger("net.sylerix.ui");

	/**
	 * Handed to the servlet client, which null-checks it before each status message; a window has
	 * no browser status line, so it stays null.
	 */
	protected AppletContext context = null;

	public FFWindow(String title, int width, int height)
	{
		super(title);
		// The subclasses save their position and clear their console slot in dispose, so closing
		// must dispose.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// A saved position, restored by the subclass after this, overrides the default size.
		setSize(width, height);
		setLocationByPlatform(true);
	}

	/**
	 * The server the window talks to.
	 */
	public URL getDocumentBase()
	{
		// Null until the console has taken a usable server.
		return FlipFactoryMain.getDocumentBase();
	}

	public void showStatus(String status)
	{
		// Status goes to the log at FINE, which the default INFO level does not print.
		UI.fine(getTitle() + ": " + status);
	}

	/**
	 * The frame holding the component, or the shared owner frame when it is in none.
	 */
	public static Frame getFrameForComponent(Component component)
	{
		return JOptionPane.getFrameForComponent(component);
	}
}
