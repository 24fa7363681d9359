/*
 * Runs the jobs viewer in its own window and implements the messages context by forwarding each
 * request to HttpServletClient against the document base. The no-argument form takes no
 * credentials; the other form verifies them and exits on failure. init reads the refresh interval
 * from server preferences and builds the header, side image and toolbar around a MessagesViewer.
 * It hands the refresh timer to that viewer and starts it last. After init, each constructor
 * restores the window position and column widths per user; dispose saves them.
 */
package net.sylerix.ui;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;

import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.User;

/**
The MessagesApplet is a window form of the jobs viewer.  It can also be
launched as an application; the username, password and readonly flag are
taken from system properties or from the command line
([server] username password [readonly]).
*/
public class MessagesApplet extends FFWindow implements MessagesViewerContext, WindowListener
{
	/**
	 * Created in init; dispose and the window-position code in the constructors rely on init
	 * having reached that point.
	 */
	MessagesViewer viewer = null;

	private javax.swing.Timer		timer;
	private String username = null;
	private String password = null;
	private boolean readonly = false;

	/**
	 * Set only by the no-argument constructor from the system preferences; when true, window
	 * opening is logged to standard output.
	 */
	static boolean debugHttp;
	
	public static void main(String argv[])
	{
		Utils.setColors();
		
		if (FlipFactoryMain.setServer(argv))
		{
			// Credentials from system properties take priority over the command line; the
			// encrypted flag comes only from its property.
			String newUsername = System.getProperty("username");
			String newPassword = System.getProperty("password");
			boolean newReadonly = false;
			String newReadonlyString = System.getProperty("readonly");
			if (newReadonlyString != null)
				newReadonly = newReadonlyString.equalsIgnoreCase("true");

						boolean newEncrypted = false;
						String newEncryptedString = System.getProperty("encrypted");
						if (newEncryptedString != null)
								newEncrypted = newEncryptedString.equalsIgnoreCase("true");
						
			// If either property is missing, both credentials come from argv, which must then hold
			// at least three entries. Readonly is then taken only from the fourth argument,
			// matched case-sensitively, replacing any property value.
			if (newUsername == null || newPassword == null)
			{
				newUsername = argv[1];
				newPassword = argv[2];

				newReadonly = (argv.length > 3 ? argv[3].equals("true") : false);
			}

			try
			{
				new MessagesApplet(newUsername, newPassword, newReadonly, newEncrypted).setVisible(true);
			}
			catch (Exception e)
			{
				System.out.println("ERROR: " + e.toString());
			}
		}
	}

	public MessagesApplet()
	{
		// No credentials are passed, so init skips verification and readonly stays false.
		super(FlipFactoryMain.getAppName() + " Jobs", 670, 350);
			
		debugHttp = Preferences.systemRoot().node("/net/sylerix/ui").get("http_debug", "false").equalsIgnoreCase("true");

		addWindowListener(this);

		init(null, null, false);

		String[] colWidths = Utils.restoreWindowPos(viewer.getUser().getUserName(), "jobs", this);
		viewer.setColumnWidths(colWidths);
	}

	public MessagesApplet(String newUsername, String newPassword, boolean newReadonly, boolean newEncrypted)
	{
		super(FlipFactoryMain.getAppName() + " Jobs", 670, 350);

		// Closing this form exits the JVM; windowClosing uses this setting to tell the two forms
		// apart.
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		addWindowListener(this);

		readonly = newReadonly;
		// After the password error dialog, the process ends with status 1.
		if (!init(newUsername, newPassword, newEncrypted))
			System.exit(1);

		String[] colWidths = Utils.restoreWindowPos(viewer.getUser().getUserName(), "jobs", this);
		viewer.setColumnWidths(colWidths);
	}

	public boolean init(String newUsername, String newPassword, boolean newEncrypted)
	{
		// Falls back to 15 seconds when the server preference can't be read or parsed. A value of
		// "15" gives a 15000 ms timer delay.
		int refreshCycleInterval = 15;		// Messages viewer refresh timer in seconds (do the refresh tasks every x seconds)
		try
		{
			refreshCycleInterval = Integer.parseInt(getPref("/net/sylerix/ui", "refresh_cycle", "15"));
		}
		catch (Exception e)
		{
		}
		
		timer = new javax.swing.Timer(refreshCycleInterval * 1000, null);
		timer.setCoalesce(true);

		// Keeps tool tips visible for 65535 ms, about 65 seconds.
		ToolTipManager.sharedInstance().setDismissDelay(65535);
		Utils.setLookAndFeel();

		MultiLineToolTipUI.init();

		username = newUsername;
		password = newPassword;

		// With no username, verification is skipped entirely; a null password is sent as an empty
		// string.
		if (username != null)
		{
			if (password == null)
				password = "";
			if (!verify(username, password, newEncrypted))
			{
				JOptionPane.showMessageDialog(this, "The password is incorrect", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		Container contentPane = getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.setBackground(Utils.backColor);
		
		JLabel hdr = new JLabel(new ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_hdr_jobs.gif")));
		hdr.setAlignmentX(Box.LEFT_ALIGNMENT);
		contentPane.add(hdr);

		JPanel mainPanel = new JPanel();
		mainPanel.setAlignmentX(Box.LEFT_ALIGNMENT);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

		JLabel leftSide = new JLabel(new ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_left_side.gif")));
		leftSide.setAlignmentY(Box.TOP_ALIGNMENT);
		mainPanel.add(leftSide);

		JPanel viewerPanel = new JPanel();
		viewerPanel.setAlignmentY(Box.TOP_ALIGNMENT);
		viewerPanel.setLayout(new BoxLayout(viewerPanel, BoxLayout.Y_AXIS));

		// The viewer gets this window as its context and the timer not yet started; the timer
		// starts only at the end of init.
		viewer = new MessagesViewer(contentPane, this, timer, readonly);
		viewer.setAlignmentX(Box.LEFT_ALIGNMENT);

		// Clicking the header image refreshes the tables
		hdr.addMouseListener(new MouseListener()
		{
			public void mouseEntered(MouseEvent e)
			{
			}

			;

			public void mouseExited(MouseEvent e)
			{
			}

			;

			public void mouseClicked(MouseEvent e)
			{
				viewer.updateTablesTask(true);
			}

			;

			public void mousePressed(MouseEvent e)
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}

			;

			public void mouseReleased(MouseEvent e)
			{
				setCursor(Cursor.getDefaultCursor());
			}

			;
		});

		JPanel toolBarPanel = new JPanel();
		toolBarPanel.setLayout(new BoxLayout(toolBarPanel, BoxLayout.X_AXIS));
		toolBarPanel.setAlignmentX(Box.LEFT_ALIGNMENT);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		// Readonly hides delete, open and resubmit; history, find, find again, preview and help
		// are always added.
		if (!readonly)
		{
			toolBar.add(new TToolBarButton(viewer.getDeleteAction()));
			toolBar.addSeparator();
		}
		toolBar.add(new TToolBarButton(viewer.getHistoryAction()));
		toolBar.addSeparator();

		toolBar.add(new TToolBarButton(viewer.getFindAction()));
		toolBar.addSeparator();

		toolBar.add(new TToolBarButton(viewer.getFindAgainAction()));
		toolBar.addSeparator();

		TToolBarButton previewBtn = new TToolBarButton(viewer.getPreviewAction());
		toolBar.add(previewBtn);
		// The viewer is given the preview button itself, not just its action.
		viewer.setPreviewButton(previewBtn);
		toolBar.addSeparator();

		if (!readonly)
		{
			toolBar.add(new TToolBarButton(viewer.getOpenAction()));
			toolBar.addSeparator();
		}
		if (!readonly)
		{
			toolBar.add(new TToolBarButton(viewer.getResubmitAction()));
		}
		toolBar.addSeparator();

		toolBar.add(new TToolBarButton(viewer.getShowHelpAction()));

		toolBarPanel.add(toolBar);
		toolBarPanel.add(Box.createHorizontalGlue());

		viewerPanel.add(toolBarPanel);
		viewerPanel.add(viewer);

		mainPanel.add(viewerPanel);

		contentPane.add(mainPanel);
		contentPane.validate();

		timer.start();

		return true;
	}

	public void dispose()
	{
		// Saves the window position and column widths under the current user before the viewer is
		// closed and the timer stopped. It also clears the shared FlipFactoryMain.jobStatus field.
		Utils.saveWindowPos(viewer.getUser().getUserName(), "jobs", this, viewer.getColumnWidths());

		FlipFactoryMain.jobStatus = null;

		viewer.close();
		timer.stop();
		super.dispose();
	}

	public boolean verify(String newUsername, String newPassword, boolean newEncrypted)
	{
		return HttpServletClient.verify(getDocumentBase(), newUsername, newPassword, newEncrypted);
	}

	public Element[] getCacheMessages() throws IOException
	{
		return getCacheMessages(null);
	}

	/**
	 * Synchronized on this window, so these fetches run one at a time. submitMessage,
	 * updateMessage, putPref and getPref are not synchronized.
	 */
	public synchronized Element[] getCacheMessages(String list) throws IOException
	{
		return HttpServletClient.getCacheMessages(getDocumentBase(), list);
	}

	public Element[] getStoreMessages(boolean showAllDays) throws IOException
	{
		return getStoreMessages(null, showAllDays);
	}

	public synchronized Element[] getStoreMessages(String timeString, boolean showAllDays) throws IOException
	{
		// Store queries are sent with the username given at startup, which is null in the
		// no-argument form.
		return HttpServletClient.getStoreMessages(getDocumentBase(), username, timeString, showAllDays);
	}

	public synchronized Element[] getStoreMessages(String timeString, String searchString, boolean searchBackwards, boolean includeFiles) throws IOException
	{
		return HttpServletClient.getStoreMessages(getDocumentBase(), username, timeString, searchString, searchBackwards, includeFiles);
	}

	public synchronized Element[] getStoreMessagesSearchList(String timeString, String searchString, boolean searchBackwards) throws IOException
	{
		return HttpServletClient.getStoreMessagesSearchList(getDocumentBase(), username, timeString, searchString, searchBackwards);
	}

	public synchronized Message getMessage(String uuid) throws IOException
	{
		return HttpServletClient.getMessage(context, getDocumentBase(), uuid);
	}

	public synchronized Message getMessageStripped(String uuid) throws IOException
	{
		return HttpServletClient.getMessageStripped(context, getDocumentBase(), uuid);
	}

	public void submitMessage(Message message) throws IOException
	{
		HttpServletClient.submitMessage(getDocumentBase(), message);
	}

	public void updateMessage(Message message) throws IOException
	{
		HttpServletClient.updateMessage(getDocumentBase(), message);
	}

	public synchronized Element[] getAccounts() throws IOException
	{
		return HttpServletClient.getAccounts(getDocumentBase());
	}

	public User getUser() throws IOException
	{
		return getUser(username);
	}

	public synchronized User getUser(String username) throws IOException
	{
		return HttpServletClient.getUser(context, getDocumentBase(), username);
	}

	public synchronized Capability getCapability() throws IOException
	{
		return HttpServletClient.getCapability(context, getDocumentBase());
	}

	/**
	 * Sends one removal per uuid, in order. An IOException stops the loop: earlier removals stay
	 * done and later ones are not attempted.
	 */
	public synchronized void removeMessages(String[] uuids) throws IOException
	{
		for (int i = 0; i < uuids.length; i++)
			removeMessage(uuids[i]);
	}

	public synchronized void removeMessage(String uuid) throws IOException
	{
		HttpServletClient.removeMessage(getDocumentBase(), uuid);
	}

	public synchronized String getHost() throws IOException
	{
		return HttpServletClient.getHost(context, getDocumentBase());
	}

		public void putPref(String node, String key, String value) throws IOException
		{
			// Preferences are written to and read from the server by node and key, not from local
			// storage.
			HttpServletClient.putPref(getDocumentBase(), node, key, value);
		}

		public String getPref(String node, String key, String defaultValue) throws IOException
		{
			return HttpServletClient.getPref(getDocumentBase(), node, key, defaultValue);
		}
		
	/**
	 * The urlPath argument is not used; only the URL is opened.
	 */
	public void playMovie(URL url, String urlPath)
	{
		Utils.openURL(url);
	}

	//WindowListener
	public void windowOpened(WindowEvent ev)
	{
		if (debugHttp)
			System.out.println("windowOpened: " + new Date());
	};

	public void windowClosing(WindowEvent ev)
	{
		// Only the standalone form closes the viewer and saves the window position here, without
		// column widths, before the JVM exits.
		if (getDefaultCloseOperation() == EXIT_ON_CLOSE)
		{
			viewer.close();
			Utils.saveWindowPos(username, "jobs", this);
		}
	};

	public void windowClosed(WindowEvent ev){};

	public void windowIconified(WindowEvent ev){};

	public void windowDeiconified(WindowEvent ev){};

	public void windowActivated(WindowEvent ev){};

	public void windowDeactivated(WindowEvent ev){};
};
