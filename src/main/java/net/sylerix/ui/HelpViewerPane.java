/*
 * Shows read-only help pages loaded from classpath resources, falling back to plain text when no
 * home page is set or the home page fails to load. An activated link either returns home, jumps to
 * an anchor in the current page, or loads another resource. Backspace also returns home. The home
 * and defaultText fields are read on each displayHome call, so the setters take effect at the next
 * return home.
 */
package net.sylerix.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Handles URL links and keyboard events for the help display.
 */
class HelpViewerPane extends JEditorPane implements HyperlinkListener, KeyListener
{
	private String home = null;
	private String defaultText;
	
	
	public HelpViewerPane(String home, String defaultText)
	{
		this.home = home;
		this.defaultText = defaultText;
		
		setEditable(false);
		
		// Ignore charset directives in the loaded pages.
		getDocument().putProperty("IgnoreCharsetDirective",
								Boolean.TRUE);
		
		addHyperlinkListener(this);
		addKeyListener(this);
		displayHome();
	}
	
	public void setHome(String home)
	{
		this.home = home;
	}
	
	public void setDefaultText(String defaultText)
	{
		this.defaultText = defaultText;
	}
	
	public void displayHome()
	{		
		if (home != null)
		{
			try
			{
				// getURL resolves home against the classpath, e.g. "help/index.html" becomes
				// "/help/index.html".
				setPage(getURL(home));
			}
			catch (IOException ex)
			{
				setContentType("text/plain");
				setText("Home page not available: " + ex.toString());
			}
		}
		else
		{
			setContentType("text/plain");
			setText(defaultText);
		}
		// Moves the caret to the start so the view opens at the top of whichever content was just
		// set.
		setCaretPosition(0);
	}
	
	
	/**
	 * @param link	Resource path (a leading slash is added if missing).
	 */
	private URL getURL(String link)
	{
		if (link.charAt(0) != '/')
		{
			link = '/' + link;
		}
		// The leading slash makes Class.getResource treat the path as absolute from the classpath
		// root rather than relative to this class's package.
		return getClass().getResource(link);
	}
	
	
	/**
	 * Handle links that are followed.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			try
			{
				// getDescription gives the raw href text, which is why "HOME" and "#name" can be
				// matched literally.
				String link = e.getDescription();
				if (link.length() <= 0) return;
				if (link.equals("HOME"))
				{
					displayHome();
				}
				else
				if (!link.startsWith("#"))
				{
					setPage(getURL(link));
					setCaretPosition(0);
				}
				else
				{
					// Drops the "#", so "#setup" scrolls to the anchor named "setup" in the
					// current page.
					scrollToReference(link.substring(1));
				}
			}
			catch (IOException ex)
			{
				// A page that fails to load is only reported on standard output.
				System.out.println("page not available: " + ex.toString());
			}
		}
	}
	
	
	// Backspace returns to the home page.
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
		{			
			// Consuming the event stops the pane's own key handling from also acting on Backspace.
			e.consume();
			displayHome();
		}
	}
	public void keyReleased(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
		{
			e.consume();
		}
	}
	public void keyTyped(KeyEvent e)
	{
	}
}
