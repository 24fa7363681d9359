/*
 * Shows a manual in a read-only editor pane. The manual's own text is used when its path is empty;
 * otherwise the page is fetched from the server by that path. The default text is shown when no
 * manual is set. Activated links return home, load another server page, or scroll to an anchor.
 * Backspace also returns home.
 */
package net.sylerix.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.sylerix.mdml.Manual;

	public class ManViewerPane extends JEditorPane implements HyperlinkListener, KeyListener
	{
		private Manual		manual		= null;
		private String		defaultText;
		
		public ManViewerPane(Manual manual, String defaultText)
		{
			super();

			this.manual		= manual;
			this.defaultText= defaultText;

			setEditable(false);
			// Makes the HTML loader ignore a charset declaration inside the fetched page, whose
			// text is already a decoded string.
			getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
			addHyperlinkListener(this);
			
			addKeyListener(this);

			displayHome();
		}
		
		/**
		 * Only stores the manual; the shown text changes on the next displayHome call.
		 */
		public void setManual(Manual manual)
		{
			this.manual		= manual;
		}
		
		public void setDefaultText(String defaultText)
		{
			this.defaultText= defaultText;
		}
		
		
			
		public void displayHome()
		{
			String text = "";
			String mimeType = "text/plain";
			
			if ( manual != null )
			{
				try
				{
					mimeType = manual.getContentType();

					String path = manual.getPath();

					// The path is resolved against the document base; a failed fetch shows the
					// error message as the page text.
					if ( path.length() > 0 )
						text = HttpServletClient.getManual(FlipFactoryMain.getDocumentBase(), path);
					else
					{
						text = manual.getText();						
					}
					
				}
				catch (java.io.IOException ioe)
				{
					text = "Manual not available: " + ioe.toString();				
				}
			}

			else
			{
				mimeType	= "text/plain";
				text		= defaultText;
			}

			setContentType(mimeType);
			setText(text);
			// Scrolls back to the top after the text is replaced.
			setCaretPosition(0);
		}
		
		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			{
				try
				{
					String url = e.getDescription();
						
					if ( url.length() <= 0 )
						return;
						
					// HOME returns to the manual start; other links that do not start with # are
					// fetched as a new page, keeping the current content type; #name scrolls to
					// that anchor.
					if ( url.equals("HOME") )
						displayHome();
					
					else if ( ! url.startsWith("#") )
					{
						
						setText(HttpServletClient.getManual( FlipFactoryMain.getDocumentBase(), url ));
						setCaretPosition(0);
					}
						
					else
					{
						scrollToReference( url.substring(1) );
					}
					
				}


				catch (java.io.IOException ioe)
				{
					System.out.println("Man page not available: " + ioe.toString());				
				}
			}
		}

		public void keyPressed(KeyEvent e)
		{
			if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
			{
				// Backspace is consumed on press and release so it does not reach other handlers;
				// the press also returns to the home page.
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
