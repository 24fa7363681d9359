/*
 * main first turns the command-line argument into the static server string and document base. Only
 * then does it build the console, because the constructor fetches the account list from that base.
 * Every button and the password field report to one actionPerformed, which dispatches on action
 * commands equal to the button labels. Account windows open only after login, and administration
 * windows open after one administrator check per run. Window slots are static and filled lazily;
 * logout and close ask each open window to close before the state changes.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.User;

/**
 * The console: its main window logs an account in and out of the server and opens the other
 * windows, one of each at a time. It also holds the server the windows talk to.
 *
 * Started as: FlipFactoryMain server[:port]
 */
public class FlipFactoryMain extends JFrame implements ActionListener, WindowListener
{
	private static Logger UI = Logger.getLogger("net.sylerix.ui");

	public static String appname = "FlipFactory";

	/** The server as "http://host[:port]", no trailing "/". */
	public static String server = null;
	private static URL documentBase = null;
	/**
	 * Holds the cached answer of isLocal; null means not yet worked out, and setServer resets it
	 * for each new server.
	 */
	private static Boolean local = null;

	// The open windows; each window clears its own slot when it is disposed.
	static MessagesApplet jobStatus = null;
	static UserApplet manageFactories = null;
	static SubmitApplet manualSubmit = null;
	static AccountApplet adminAccounts = null;
	static ServiceApplet systemStatus = null;
	static SettingsApplet systemSettings = null;
	static AboutApplet aboutWindow = null;

	/**
	 * Set only by main; while it is null, refreshAccounts does nothing.
	 */
	private static FlipFactoryMain console = null;

	private static final String LOGIN = "Log In";
	private static final String LOGOUT = "Log Out";
	private static final String JOBS = "Jobs";
	private static final String FACTORIES = "Manage Factories";
	private static final String SUBMIT = "Submit Job";
	private static final String ACCOUNTS = "Administer Accounts";
	private static final String STATUS = "System Status";
	private static final String SETTINGS = "System Settings";
	private static final String ABOUT = "About";

	/**
	 * Kept parallel to the combo's items: entry i is the account whose user name is item i, and
	 * login relies on this.
	 */
	private Element[] accounts = new Element[0];
	private JComboBox accountList;
	private JPasswordField passwordField;
	private JButton loginButton;
	private JButton[] userButtons;
	private JButton[] adminButtons;
	private JLabel statusLabel;

	/** The logged-in user, or null. */
	private User user = null;
	/**
	 * Set by a successful checkAdmin and never cleared, so logging out does not close off the
	 * administration windows.
	 */
	private boolean admin = false;

	public static void main(String argv[])
	{
		Utils.setColors();

		// Nothing is built when the argument is unusable; setServer has already printed why.
		if (setServer(argv))
		{
			try
			{
				console = new FlipFactoryMain();
				console.setVisible(true);
			}
			catch (Exception e)
			{
				System.out.println("ERROR: " + e.toString());
			}
		}
	}

	/**
	 * Takes the server from argv[0] ("host", "host:port" or "http://host:port"). Returns false,
	 * after saying why, when it is missing or not usable.
	 */
	public static boolean setServer(String argv[])
	{
		if (argv == null || argv.length < 1 || argv[0].trim().length() == 0)
		{
			System.out.println("The server (host[:port]) must be the first argument.");
			return false;
		}
		String s = argv[0].trim();
		// A bare host or host:port gets the http scheme so that URL can parse it.
		if (s.indexOf("://") < 0)
			s = "http://" + s;
		try
		{
			URL url = new URL(s);
			if (url.getHost().length() == 0)
				throw new MalformedURLException("no host");
			server = url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
			documentBase = new URL(server + "/");
			local = null;
		}
		catch (MalformedURLException e)
		{
			System.out.println("Not a server: " + argv[0] + " (" + e.getMessage() + ")");
			return false;
		}
		return true;
	}

	public static String getAppName()
	{
		return appname;
	}

	public static URL getDocumentBase()
	{
		return documentBase;
	}

	/**
	 * Whether the server runs on this machine, so its files are this machine's files. Worked out
	 * once per server, as the file views ask for every file.
	 */
	public static boolean isLocal()
	{
		if (local == null)
		{
			try
			{
				// A loopback address, or one held by any of this machine's network interfaces,
				// counts as local. This needs setServer to have succeeded, since documentBase is
				// read here.
				InetAddress address = InetAddress.getByName(documentBase.getHost());
				local = Boolean.valueOf(address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null);
			}
			catch (IOException e)
			{
				// A failed lookup is cached as false too, so it is not retried for this server.
				local = Boolean.FALSE;
			}
		}
		return local.booleanValue();
	}

	/**
	 * Reloads the console's account list after the accounts changed.
	 */
	public static void refreshAccounts()
	{
		if (console != null)
			console.loadAccounts();
	}

	//........................................................................

	public FlipFactoryMain()
	{
		super(appname + " Console");
		// Closing is left to windowClosing, which may refuse while a window stays open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		Utils.setLookAndFeel();

		Container contentPane = getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.setBackground(Utils.backColor);

		// Two columns, with rows added as needed. The glue fills the cell under the Password label
		// so that the button lands in the right column.
		JPanel loginPanel = new JPanel(new GridLayout(0, 2, 5, 5));
		loginPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Server " + server),
																BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		loginPanel.add(new JLabel("Account"));
		accountList = new JComboBox();
		loginPanel.add(accountList);
		loginPanel.add(new JLabel("Password"));
		passwordField = new JPasswordField();
		// Pressing Enter in the password field logs in, the same as the button.
		passwordField.setActionCommand(LOGIN);
		passwordField.addActionListener(this);
		loginPanel.add(passwordField);
		loginPanel.add(Box.createGlue());
		loginButton = newButton(LOGIN);
		loginPanel.add(loginButton);
		contentPane.add(loginPanel);

		JPanel userPanel = new JPanel(new GridLayout(0, 1, 5, 5));
		userPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Account"),
															   BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		userButtons = new JButton[] { newButton(JOBS), newButton(FACTORIES), newButton(SUBMIT) };
		for (int i = 0; i < userButtons.length; i++)
			userPanel.add(userButtons[i]);

		JPanel adminPanel = new JPanel(new GridLayout(0, 1, 5, 5));
		adminPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Administration"),
																BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		adminButtons = new JButton[] { newButton(ACCOUNTS), newButton(STATUS), newButton(SETTINGS) };
		for (int i = 0; i < adminButtons.length; i++)
			adminPanel.add(adminButtons[i]);

		JPanel windowPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		windowPanel.add(userPanel);
		windowPanel.add(adminPanel);
		contentPane.add(windowPanel);

		JPanel bottom = new JPanel();
		bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
		bottom.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		statusLabel = new JLabel(" ");
		bottom.add(statusLabel);
		bottom.add(Box.createHorizontalGlue());
		bottom.add(newButton(ABOUT));
		contentPane.add(bottom);

		// Each direct child of the content pane is one of the three panels added above, so the
		// cast holds. Giving all of them left alignment lines them up at the left edge in the
		// vertical BoxLayout.
		for (int i = 0; i < contentPane.getComponentCount(); i++)
			((JPanel)contentPane.getComponent(i)).setAlignmentX(Component.LEFT_ALIGNMENT);

		// The account list is filled before setLoggedIn sets the initial state. pack sizes the
		// window before the saved position is applied.
		loadAccounts();
		setLoggedIn(null);

		pack();
		Utils.restoreWindowPos("admin", "console", this, false);
	}

	private JButton newButton(String label)
	{
		JButton button = new JButton(label);
		// The action command is the label, and actionPerformed dispatches on it; setLoggedIn
		// rewrites the login button's command together with its text.
		button.setActionCommand(label);
		button.addActionListener(this);
		return button;
	}

	/**
	 * Fills the account list from the server, keeping the selected account.
	 */
	void loadAccounts()
	{
		// The selection is kept by user name. The first item added becomes selected, then the old
		// name is selected again if it is still listed; a name no longer listed leaves the first
		// item selected.
		Object selected = accountList.getSelectedItem();
		try
		{
			accounts = HttpServletClient.getAccounts(getDocumentBase());
		}
		catch (IOException e)
		{
			// On failure the combo and the accounts array are both left as they were, so they stay
			// in step.
			statusLabel.setText("Error connecting to " + appname + " server");
			return;
		}
		accountList.removeAllItems();
		for (int i = 0; i < accounts.length; i++)
			accountList.addItem(((Account)accounts[i]).getUserName());
		if (selected != null)
			accountList.setSelectedItem(selected);
	}

	private void setLoggedIn(User newUser)
	{
		user = newUser;
		boolean in = (user != null);
		// The admin buttons are not touched here; they stay enabled, and checkAdmin guards them.
		accountList.setEnabled(!in);
		passwordField.setEnabled(!in);
		passwordField.setText("");
		loginButton.setText(in ? LOGOUT : LOGIN);
		loginButton.setActionCommand(in ? LOGOUT : LOGIN);
		for (int i = 0; i < userButtons.length; i++)
			userButtons[i].setEnabled(in);
		statusLabel.setText(in ? "Logged in as \"" + user.getUserName() + "\"" : "Not logged in");
	}

	private void login()
	{
		int index = accountList.getSelectedIndex();
		// An empty list has no selection, so nothing happens.
		if (index < 0)
			return;
		Account account = (Account)accounts[index];
		String password = new String(passwordField.getPassword());
		// The password is checked first, so a wrong one gets a message and no login request is
		// sent.
		if (!HttpServletClient.verify(getDocumentBase(), account.getUserName(), password))
		{
			JOptionPane.showMessageDialog(this, "The password is incorrect", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try
		{
			HttpServletClient.login(getDocumentBase(), account, password);
			setLoggedIn(HttpServletClient.getUser(null, getDocumentBase()));
		}
		catch (IOException e)
		{
			// The servlet client has already reported the failed request.
			UI.log(Level.FINE, "login failed", e);
		}
	}

	/**
	 * Closes the account's windows, then logs out. Returns false when a window stays open
	 * (its user chose not to close it).
	 */
	private boolean logout()
	{
		// The checks short-circuit: the first window that stays open stops the logout, later
		// windows are not asked, and the user stays logged in.
		if (!close(jobStatus) || !close(manageFactories) || !close(manualSubmit))
			return false;
		if (user != null)
		{
			try
			{
				HttpServletClient.logout(getDocumentBase(), user);
			}
			catch (IOException e)
			{
				UI.log(Level.FINE, "logout failed", e);
			}
		}
		// The console shows logged out even when the server call failed.
		setLoggedIn(null);
		return true;
	}

	/**
	 * Asks the window to close as its own close box would, so a window with unsaved changes can
	 * ask first. Returns whether it is gone.
	 */
	private static boolean close(Window window)
	{
		// A window that was never opened, or is already disposed, counts as closed.
		if (window == null || !window.isDisplayable())
			return true;
		// dispatchEvent runs the window's listeners before it returns, so the isDisplayable check
		// below reflects their decision.
		window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		return !window.isDisplayable();
	}

	/**
	 * The administration windows need the administrator's password once per console run.
	 */
	private boolean checkAdmin()
	{
		if (admin)
			return true;
		JTextField name = new JTextField("administrator");
		JPasswordField password = new JPasswordField();
		Object[] message = { "Administrator Name", name, "Password", password };
		int option = JOptionPane.showConfirmDialog(this, message, "Administrator Login",
												   JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option != JOptionPane.OK_OPTION)
			return false;
		try
		{
			admin = HttpServletClient.validateAdmin(getDocumentBase(), name.getText(), new String(password.getPassword()));
		}
		catch (IOException e)
		{
			// A failed request leaves admin false without a message.
			return false;
		}
		if (!admin)
			JOptionPane.showMessageDialog(this, "The administrator name or password is incorrect", "Error", JOptionPane.ERROR_MESSAGE);
		return admin;
	}

	private static void bringUp(Frame window)
	{
		window.setVisible(true);
		// setState restores an iconified window, and toFront raises one that is hidden behind
		// others.
		window.setState(Frame.NORMAL);
		window.toFront();
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			if (cmd.equals(LOGIN))
				login();
			else if (cmd.equals(LOGOUT))
				logout();
			else if (cmd.equals(JOBS))
			{
				// Each window is made on first use and reused while its slot is set; bringUp shows
				// it again either way.
				if (jobStatus == null)
					jobStatus = new MessagesApplet();
				bringUp(jobStatus);
			}
			else if (cmd.equals(FACTORIES))
			{
				if (manageFactories == null)
					manageFactories = new UserApplet();
				bringUp(manageFactories);
			}
			else if (cmd.equals(SUBMIT))
			{
				if (manualSubmit == null)
					manualSubmit = new SubmitApplet();
				bringUp(manualSubmit);
			}
			else if (cmd.equals(ACCOUNTS) && checkAdmin())
			{
				// This is reached only after checkAdmin passes. When it fails, the chain falls
				// through the remaining tests, none of which match, so nothing opens.
				if (adminAccounts == null)
					adminAccounts = new AccountApplet();
				bringUp(adminAccounts);
			}
			else if (cmd.equals(STATUS) && checkAdmin())
			{
				if (systemStatus == null)
					systemStatus = new ServiceApplet();
				bringUp(systemStatus);
			}
			else if (cmd.equals(SETTINGS) && checkAdmin())
			{
				if (systemSettings == null)
					systemSettings = new SettingsApplet();
				bringUp(systemSettings);
			}
			else if (cmd.equals(ABOUT))
			{
				if (aboutWindow == null)
					aboutWindow = new AboutApplet();
				bringUp(aboutWindow);
			}
		}
		catch (RuntimeException ex)
		{
			// Any runtime failure while building or showing a window is logged and shown, wrapped
			// at 60 columns, instead of escaping the event handler.
			UI.log(Level.WARNING, cmd + " failed", ex);
			JOptionPane.showMessageDialog(this, Utils.wrapString(cmd + " failed: " + ex, '\n', 60), "Error", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}

	//WindowListener
	public void windowClosing(WindowEvent e)
	{
		// Every window is closed first; one kept open (unsaved changes) keeps the console running.
		if (!logout() || !close(adminAccounts) || !close(systemStatus) || !close(systemSettings) || !close(aboutWindow))
			return;
		// This is reached only when every window is gone. The position is saved before dispose,
		// and then the process ends.
		Utils.saveWindowPos("admin", "console", this);
		dispose();
		System.exit(0);
	}

	public void windowOpened(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
}
