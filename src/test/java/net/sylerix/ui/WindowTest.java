/*
 * Drives the console's Swing windows against an engine started as a separate process. It finds
 * components in the live window tree, acts on them as a user would, and checks the outcome through
 * HttpServletClient. startEngine, skipped on headless systems, starts the engine with the build's
 * servlet and plug-in folders, waits for it, creates the administrator and alice accounts, gives
 * alice a factory named Copies, and points the console at that server. Each test gets a fresh
 * FlipFactoryMain from openConsole. closeWindows disposes the windows and fails the test if any
 * thread threw uncaught. Component reads run through edt, which waits on the event thread. Clicks
 * that may open modal dialogs are posted with invokeLater, and the test then polls for what
 * appears.
 */
package net.sylerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sylerix.flip.engine.Constants;
import net.sylerix.flip.engine.EngineProcess;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.User;
import net.sylerix.util.StringEncrypt;

/**
 * The console's windows doing their jobs, driven through their own components against the engine
 * started as its own program: log in and out, create an account, build and save a factory, submit
 * a job and follow it in Jobs, change a setting, read About.
 */
public class WindowTest
{
	/**
	 * Stays null when the headless assumption skips the class, so stopEngine does nothing then.
	 */
	private static Process engine;
	private static URL url;
	/**
	 * A 4096-byte zero file that jobs name as their one source file.
	 */
	private static File media;

	/**
	 * Throwables reported by the default handler during one test. The handler and closeWindows
	 * both use it, locked on the list itself.
	 */
	private final List<Throwable> uncaught = new ArrayList<Throwable>();
	private FlipFactoryMain console;

	@BeforeClass
	public static void startEngine() throws Exception
	{
		// A failed assumption skips every test. JUnit still runs @AfterClass afterwards, hence the
		// null check in stopEngine.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());

		File home = Files.createTempDirectory("window").toFile();
		media = new File(home, "clip.mov");
		Files.write(media.toPath(), new byte[4096]);

		int port = EngineProcess.freePort();
		// Servlet and plug-in folders are the build's target folders, resolved against the working
		// directory.
		engine = EngineProcess.start(home,
			"/net/sylerix/flip/engine/http", "port", Integer.toString(port),
			"/net/sylerix/flip/engine/http/servlets", "path", new File("target/servlets").getAbsolutePath(),
			"/net/sylerix/flip/engine/plugin", "path", new File("target/plugins").getAbsolutePath(),
			"/net/sylerix/flip/engine/console", "port", Integer.toString(EngineProcess.freePort()),
			"/net/sylerix/flip/engine/remote", "port", Integer.toString(EngineProcess.freePort()),
			"/net/sylerix/flip/engine/monitor", "cycle", "1");

		url = new URL("http://localhost:" + port + "/");
		// Stops waiting early if the process exits. The check that follows then fails with the
		// log's location.
		for (int i = 0; i < 600 && engine.isAlive(); i++)
		{
			try
			{
				HttpServletClient.getCapability(null, url);
				break;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		assertTrue("no engine; see " + new File(home, "engine.log"), engine.isAlive());

		// The administrator password "admin" is what administer types into its login dialog.
		HttpServletClient.newAccount(url, account("administrator", "admin"));
		HttpServletClient.newAccount(url, account("alice", "secret"));
		// alice's factory "Copies" makes a copy of the source with the transcoder's one container
		User alice = HttpServletClient.getUser(null, url, "alice");
		Factory factory = new Factory();
		factory.setName("Copies");
		// The first container of the engine's encode capability becomes the Copies product's
		// container.
		net.sylerix.mdml.Container copy = HttpServletClient.getCapability(null, url).getEncode().getContainers()[0];
		factory.addProduct().setContainer(copy);
		alice.addFactory(factory);
		// Stores alice with her new factory, so tests submitting to Copies find it.
		HttpServletClient.putUser(null, url, alice);

		Utils.setColors();
		// Points the console at this engine before any console window is created in openConsole.
		assertTrue(FlipFactoryMain.setServer(new String[] { "localhost:" + port }));
	}

	@AfterClass
	public static void stopEngine() throws Exception
	{
		if (engine != null) engine.destroyForcibly().waitFor();
	}


	@Before
	public void openConsole() throws Exception
	{
		// Exceptions thrown on the event thread, for example from an action a click runs, reach
		// this handler instead of being lost.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread thread, Throwable e)
			{
				synchronized (uncaught)
				{
					uncaught.add(e);
				}
			}
		});
		// Built and shown on the event thread, as Swing requires.
		console = edt(new Callable<FlipFactoryMain>()
		{
			public FlipFactoryMain call()
			{
				FlipFactoryMain main = new FlipFactoryMain();
				main.setVisible(true);
				return main;
			}
		});
	}

	@After
	public void closeWindows() throws Exception
	{
		edt(new Callable<Void>()
		{
			public Void call()
			{
				// the console's own windows first, so none asks about unsaved changes
				for (Window window : Window.getWindows())
				{
					// isDisplayable skips windows already disposed.
					if (window != console && window.isDisplayable()) window.dispose();
				}
				// button() returns null when no Log Out button is present, for example when the
				// test never logged in. Logging out ends the engine session before the next test.
				AbstractButton logout = button(console, "Log Out");
				if (logout != null) logout.doClick();
				console.dispose();
				return null;
			}
		});
		// Removed so the next test's handler starts collecting into its own list.
		Thread.setDefaultUncaughtExceptionHandler(null);
		synchronized (uncaught)
		{
			// Reports the first uncaught throwable as the cause.
			if (!uncaught.isEmpty()) throw new AssertionError("uncaught in a window: " + uncaught.get(0), uncaught.get(0));
		}
	}

	@Test
	public void logInAndOut() throws Exception
	{
		logIn("alice", "wrong");
		// A wrong password shows this Error dialog, and the status label stays "Not logged in".
		assertEquals("The password is incorrect", close(dialog("Error"), "OK"));
		assertEquals("Not logged in", label(console, "Not logged in").getText());

		logIn("alice", "secret");
		waitFor(console, "Logged in as \"alice\"");
		assertTrue(button(console, "Jobs").isEnabled());
		// The engine now reports alice as the current user.
		assertEquals("alice", HttpServletClient.getUser(null, url).getUserName());

		click(button(console, "Log Out"));
		waitFor(console, "Not logged in");
		try
		{
			// After logout getUser must throw. Reaching fail() means the session survived.
			HttpServletClient.getUser(null, url);
			fail("still logged in");
		}
		catch (IOException e)
		{
		}
	}

	@Test
	public void windowsReportAServerThatIsGone() throws Exception
	{
		logIn("alice", "secret");
		waitFor(console, "Logged in as \"alice\"");
		// A freshly free port with nothing listening, so each window's load fails to connect. The
		// finally block restores the real port.
		assertTrue(FlipFactoryMain.setServer(new String[] { "localhost:" + EngineProcess.freePort() }));
		try
		{
			for (String window : new String[] { "Jobs", "Submit Job", "Manage Factories" })
			{
				click(button(console, window));
				String message = close(dialog("Error"), "OK");
				// Expects "<window> failed: " followed by text containing ConnectException, e.g.
				// "Jobs failed: java.net.ConnectException: ...".
				assertTrue(message, message.startsWith(window + " failed: ") && message.contains("ConnectException"));
			}
		}
		finally
		{
			assertTrue(FlipFactoryMain.setServer(new String[] { "localhost:" + url.getPort() }));
		}
	}

	@Test
	public void accountsCreate() throws Exception
	{
		administer("Administer Accounts");
		final AccountApplet accounts = waitForWindow(AccountApplet.class);

		// Run later because the new action opens a modal dialog.
		later(accounts.viewer.getNewAction());
		JDialog create = dialog("Create a User Account");
		close(create, "Save");
		// Saving with empty fields shows this validation message, and the create dialog stays open
		// for the second attempt.
		assertEquals("You must specify a User Login Name and \nForwarding Email Address!", close(dialog("Modify User Account"), "OK"));

		create = dialog("Create a User Account");
		// Relies on all() returning the fields in component order: login name, personal name,
		// password, email.
		List<JTextField> fields = all(create, JTextField.class);
		set(fields.get(0), "bob");
		set(fields.get(1), "Bob Example");
		set(fields.get(2), "pw");
		set(fields.get(3), "bob@localhost");
		close(create, "Save");

		JTable table = edt(new Callable<JTable>()
		{
			public JTable call()
			{
				return find(accounts, JTable.class, null);
			}
		});
		// bob shows up in column 0 once the save reaches the table.
		waitForRow(table, 0, "bob");
		Account bob = HttpServletClient.getUser(null, url, "bob").getAccount();
		assertEquals("bob@localhost", bob.getAddress());
		// The typed password is stored in StringEncrypt's encoded form.
		assertEquals(StringEncrypt.obfuscate("pw"), bob.getPassword());
	}

	@Test
	public void factorySave() throws Exception
	{
		logIn("alice", "secret");
		waitFor(console, "Logged in as \"alice\"");
		click(button(console, "Manage Factories"));
		final UserApplet factories = waitForWindow(UserApplet.class);
		final JTree tree = edt(new Callable<JTree>()
		{
			public JTree call()
			{
				return find(factories, JTree.class, null);
			}
		});
		TreeModel model = tree.getModel();
		// The root's first child is the node the New Factory menu item is opened on.
		TreePath list = new TreePath(model.getRoot()).pathByAddingChild(model.getChild(model.getRoot(), 0));

		popup(tree, list, "New Factory");
		// The editor for the new factory shows a name field with the text "New Factory".
		JTextField name = waitFor(factories, JTextField.class, "New Factory");
		set(name, "Web Copies");
		// child() throws AssertionError when no node has the name, so the rename must already be
		// in the model.
		TreePath factory = child(model, list, "Web Copies");

		// the transcoder's container is unlicensed here, so the product duplicates the original
		popup(tree, child(model, factory, "Products"), "New Product");
		assertFalse(waitFor(factories, JRadioButton.class, "Copy").isEnabled());
		click(waitFor(factories, JRadioButton.class, "Duplicate Original"));

		select(tree, child(model, factory, "Notifications"));
		// Adding on the Notifications node creates the Mail notify checked below.
		click(waitFor(factories, JButton.class, "Add"));

		// The toolbar button is found by identity with the applet's save Action. Once saved it
		// becomes disabled, which the loop waits for, up to 100 × 100 ms.
		click(toolBarButton(factories, factories.save));
		for (int i = 0; i < 100 && factories.save.isEnabled(); i++) Thread.sleep(100);

		Factory saved = HttpServletClient.getUser(null, url, "alice").getFactory("Web Copies");
		assertNotNull(saved);
		// A null container is how the saved product records Duplicate Original.
		assertNull(saved.getProducts()[0].getContainer());
		assertEquals("Mail", saved.getNotifys()[0].getName());

		// The job through the new factory completes and keeps the clip's own path as its file.
		Message job = complete(clipJob("{00000000-0000-4000-8000-0000000000A2}", "web copy", "Web Copies"));
		assertEquals(media.getPath(), job.getParcel().getContents()[0].getFiles()[0].getPath());
	}

	@Test
	public void submitAndFollowInJobs() throws Exception
	{
		logIn("alice", "secret");
		waitFor(console, "Logged in as \"alice\"");
		click(button(console, "Submit Job"));
		final SubmitApplet submit = waitForWindow(SubmitApplet.class);
		edt(new Callable<Void>()
		{
			public Void call()
			{
				JTable factories = find(submit, JTable.class, null);
				for (int row = 0; row < factories.getRowCount(); row++)
				{
					// Selects the row whose column 0 reads Copies.
					if ("Copies".equals(factories.getValueAt(row, 0))) factories.setRowSelectionInterval(row, row);
				}
				// The subject combo lives in the panel titled Subject, and its editor takes the
				// free text.
				JComboBox subject = find(titled(submit, "Subject"), JComboBox.class, null);
				subject.getEditor().setItem("Window test clip");
				// The path field is the text field that shares a parent with the Browse... button.
				JTextField path = find(button(submit, "Browse...").getParent(), JTextField.class, null);
				path.setText(media.getAbsolutePath());
				return null;
			}
		});
		click(button(submit, "Flip It!"));
		assertEquals("1 file submitted as 1 job", close(dialog("Status"), "OK"));

		Message job = null;
		// Up to 300 tries, 100 ms apart. Each pass searches by subject and refetches the first hit
		// until it has a complete action.
		for (int i = 0; i < 300 && (job == null || job.getStatus().getAction("complete") == null); i++)
		{
			Thread.sleep(100);
			Element[] found = HttpServletClient.getStoreMessagesSearchList(url, "alice", "alice", "Window test clip", true);
			if (found != null && found.length > 0) job = HttpServletClient.getMessageStripped(null, url, ((Message)found[0]).getUuid());
		}
		// The conditional avoids dereferencing a null job, so the assertion reports "job not
		// complete" instead.
		assertNotNull("job not complete", job == null ? null : job.getStatus().getAction("complete"));
		assertEquals("failures", 0, job.getStatus().getFailures().length);

		click(button(console, "Jobs"));
		MessagesApplet jobs = waitForWindow(MessagesApplet.class);
		// Column 4 of the all-jobs table holds the subject.
		selectRow(allJobs(jobs), 4, "Window test clip");
		// Run later because the history action opens the modal Message Progress dialog.
		later(jobs.viewer.getHistoryAction());
		JDialog history = dialog("Message Progress");
		// cell returns the text when any column of the progress table shows Complete.
		assertNotNull(cell(find(history, JTable.class, null), "Complete"));
		close(history, "Dismiss");
	}

	@Test
	public void settingsChange() throws Exception
	{
		administer("System Settings");
		final SettingsApplet settings = waitForWindow(SettingsApplet.class);
		JTextField email = edt(new Callable<JTextField>()
		{
			public JTextField call()
			{
				return find(titled(settings, "System Administrator Email"), JTextField.class, null);
			}
		});
		set(email, "ops@localhost");
		// The save action becomes enabled only once the edit is noticed. The loop waits up to 100
		// × 50 ms.
		for (int i = 0; i < 100 && !settings.saveSettings.isEnabled(); i++) Thread.sleep(50);
		click(toolBarButton(settings, settings.saveSettings));
		// Saving is followed by this notice dialog, which must be dismissed.
		close(dialog("Important!"), "OK");

		String value = null;
		for (Element element : HttpServletClient.getSystemSettings(null, url))
		{
			// Reads the saved value back from the engine by the setting's name.
			if ("System Administrator Email".equals(element.getName())) value = ((Parameter)element).getValue();
		}
		assertEquals("ops@localhost", value);
	}

	@Test
	public void aboutOpens() throws Exception
	{
		click(button(console, "About"));
		AboutApplet about = waitForWindow(AboutApplet.class);
		JTree tree = find(about, JTree.class, null);
		TreeModel model = tree.getModel();
		// The tree's root label starts with "Version: ".
		assertTrue(model.getRoot().toString().startsWith("Version: "));
		TreePath servers = child(model, new TreePath(model.getRoot()), "Flip Servers");
		assertNotNull(child(model, servers, "localhost"));
		// The Notify Plug-ins node lists Mail.
		assertNotNull(child(model, child(model, new TreePath(model.getRoot()), "Notify Plug-ins"), "Mail"));
	}

	@Test
	public void graphicsFactoryMarkStart() throws Exception
	{
		String uuid = "{00000000-0000-4000-8000-0000000000A3}";
		Message submitted = clipJob(uuid, "graphics clip", "Copies");
		// Adds the playback and graphics factory labels to the job's one content. The playback
		// label later holds the edited start.
		submitted.getParcel().getContents()[0].addLabel(Constants.getPlaybackLabel());
		submitted.getParcel().getContents()[0].addLabel(Constants.getGraphicsFactoryLabel());
		complete(submitted);

		logIn("alice", "secret");
		waitFor(console, "Logged in as \"alice\"");
		click(button(console, "Jobs"));
		MessagesApplet jobs = waitForWindow(MessagesApplet.class);
		selectRow(allJobs(jobs), 4, "graphics clip");
		// Run later because the open action shows the modal Message Viewer.
		later(jobs.viewer.getOpenAction());
		final JDialog viewer = dialog("Message Viewer");
		edt(new Callable<Void>()
		{
			public Void call()
			{
				JTabbedPane tabs = find(viewer, JTabbedPane.class, null);
				// Selects the tab by its title.
				tabs.setSelectedIndex(tabs.indexOfTab("Graphics Factory"));
				return null;
			}
		});
		click(waitFor(viewer, JButton.class, "Graphics Factory Editor..."));
		JDialog editor = dialog("Graphics Factory Variable Editor");
		// The editor's toolbar buttons are found by their action's class name.
		AbstractButton save = toolBarButton(editor, "SaveAction");
		click(toolBarButton(editor, "MarkStartAction"));
		// Save becomes enabled only after the mark. The loop polls up to 100 × 50 ms.
		for (int i = 0; i < 100 && !save.isEnabled(); i++) Thread.sleep(50);
		click(save);
		// Waits for the editor to close before dismissing the viewer.
		for (int i = 0; i < 100 && editor.isShowing(); i++) Thread.sleep(50);
		close(viewer, "Done");

		Content content = HttpServletClient.getMessage(null, url, uuid).getParcel().getContents()[0];
		Parameter start = null;
		for (net.sylerix.mdml.Label label : content.getLabels())
		{
			// Matches the playback label by uuid and reads its editor's start parameter. start
			// stays null if no label matches.
			if (label.getUuid().equals(Constants.getPlaybackLabel().getUuid())) start = label.getParameter("editor").getParameter("start");
		}
		assertEquals("00:00:00:00@25", start.getValue());
	}

	// Jobs

	/** alice's job through the factory, with the clip as its one file. */
	private static Message clipJob(String uuid, String subject, String factory) throws Exception
	{
		// subject, factory and the media path are inserted into the XML unescaped, so they must
		// not contain quotes or markup.
		return new Message("<message uuid=\"" + uuid + "\"><envelope subject=\"" + subject + "\"><from><monitor name=\"WindowTest\"/></from>"
			+ "<to><account username=\"alice\"><factory name=\"" + factory + "\"/></account></to></envelope>"
			+ "<parcel><content><file name=\"clip.mov\" path=\"" + media.getPath() + "\"/></content></parcel></message>");
	}

	/** Submits the job and returns it once the engine has completed it. */
	private static Message complete(Message submitted) throws Exception
	{
		// Submits, then polls getMessage up to 300 times, 100 ms apart, about 30 s, until a
		// complete action appears.
		HttpServletClient.submitMessage(url, submitted);
		Message job = null;
		for (int i = 0; i < 300 && (job == null || job.getStatus().getAction("complete") == null); i++)
		{
			Thread.sleep(100);
			job = HttpServletClient.getMessage(null, url, submitted.getUuid());
		}
		assertNotNull("job not complete", job.getStatus().getAction("complete"));
		return job;
	}

	// The console

	private void logIn(final String user, final String password) throws Exception
	{
		edt(new Callable<Void>()
		{
			public Void call()
			{
				// The user and password are set on the event thread. The click is posted later and
				// the caller waits for its outcome.
				find(console, JComboBox.class, null).setSelectedItem(user);
				find(console, JPasswordField.class, null).setText(password);
				return null;
			}
		});
		click(button(console, "Log In"));
	}

	/** Opens an administration window, giving the administrator's password when asked. */
	private void administer(String window) throws Exception
	{
		// The click opens the Administrator Login dialog before the window, so the password is
		// entered first.
		click(button(console, window));
		JDialog login = dialog("Administrator Login");
		find(login, JPasswordField.class, null).setText("admin");
		close(login, "OK");
	}

	// Driving the components: everything that may open a modal dialog runs later on the event
	// thread, and the test waits for what it shows.

	private static <T> T edt(Callable<T> call) throws Exception
	{
		// FutureTask runs the call inside invokeAndWait, and get() rethrows its failure wrapped in
		// an ExecutionException. Must not be called on the event thread, where invokeAndWait
		// throws.
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	private static void click(final AbstractButton button)
	{
		assertNotNull(button);
		// Checked on the test thread, so a missing or disabled button fails at once with its
		// label.
		assertTrue(button.getText() + " disabled", button.isEnabled());
		// Posted rather than awaited, so a modal dialog opened by the click does not block the
		// test thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				button.doClick();
			}
		});
	}

	private static void later(final Action action)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// The action gets a null event, so only actions that do not read it can be passed
				// here.
				action.actionPerformed(null);
			}
		});
	}

	private static void set(final JTextField field, final String text) throws Exception
	{
		edt(new Callable<Void>()
		{
			public Void call()
			{
				field.setText(text);
				return null;
			}
		});
	}

	private static void select(final JTree tree, final TreePath path) throws Exception
	{
		edt(new Callable<Void>()
		{
			public Void call()
			{
				tree.makeVisible(path);
				tree.setSelectionPath(path);
				return null;
			}
		});
	}

	/** Right-clicks the node, as the user opens its menu, and picks the item. */
	private static void popup(final JTree tree, final TreePath path, String item) throws Exception
	{
		edt(new Callable<Void>()
		{
			public Void call()
			{
				tree.makeVisible(path);
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
				Rectangle r = tree.getPathBounds(path);
				// A right-button press flagged as popup trigger, 5 px in and at the row's vertical
				// middle. With bounds y = 40 and height 18, the press lands at y = 49.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
				return null;
			}
		});
		// Searches every window, since the popup menu may show in a window of its own.
		click(waitFor(null, JMenuItem.class, item));
	}

	/** Presses the dialog's button and returns the message the dialog showed. */
	private static String close(final JDialog dialog, String button) throws Exception
	{
		String message = edt(new Callable<String>()
		{
			public String call()
			{
				// Returns the message of the dialog's JOptionPane, or null when it has none.
				JOptionPane pane = find(dialog, JOptionPane.class, null);
				return pane == null ? null : String.valueOf(pane.getMessage());
			}
		});
		// The button is clicked later. The method then waits up to 100 × 50 ms for the dialog to
		// hide.
		click(Utils.getButtonByLabel(dialog.getContentPane(), button));
		for (int i = 0; i < 100 && dialog.isShowing(); i++) Thread.sleep(50);
		return message;
	}

	private static JDialog dialog(final String title) throws Exception
	{
		// Up to 200 tries, 50 ms apart, about 10 s. Matches a showing JDialog by exact title.
		for (int i = 0; i < 200; i++)
		{
			JDialog dialog = edt(new Callable<JDialog>()
			{
				public JDialog call()
				{
					for (Window window : Window.getWindows())
					{
						if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog)window).getTitle())) return (JDialog)window;
					}
					return null;
				}
			});
			if (dialog != null) return dialog;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	private static <T extends Window> T waitForWindow(final Class<T> type) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			T window = edt(new Callable<T>()
			{
				public T call()
				{
					for (Window window : Window.getWindows())
					{
						// Returns the first showing window of the type.
						if (type.isInstance(window) && window.isShowing()) return type.cast(window);
					}
					return null;
				}
			});
			if (window != null) return window;
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + type.getSimpleName());
	}

	/** Waits for a showing component with the text, in the container or (null) in any window. */
	private static <T extends Component> T waitFor(final Container root, final Class<T> type, final String text) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			T found = edt(new Callable<T>()
			{
				public T call()
				{
					// A null root means every window is searched.
					Container[] roots = root == null ? Window.getWindows() : new Container[] { root };
					for (Container container : roots)
					{
						T component = find(container, type, text);
						// Only a showing component counts, so a hidden one with the same text is
						// passed over.
						if (component != null && component.isShowing()) return component;
					}
					return null;
				}
			});
			if (found != null) return found;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	private static void waitFor(Container root, String label) throws Exception
	{
		waitFor(root, JLabel.class, label);
	}

	/** The Jobs window's table of all the account's jobs. */
	private static JTable allJobs(final MessagesApplet jobs) throws Exception
	{
		return edt(new Callable<JTable>()
		{
			public JTable call()
			{
				for (JTable table : all(jobs, JTable.class))
				{
					// The all-jobs table is the one whose model is a CompleteMessageTableModel.
					// null when none has it.
					if (table.getModel() instanceof MessagesViewer.CompleteMessageTableModel) return table;
				}
				return null;
			}
		});
	}

	private static void waitForRow(final JTable table, final int column, final String value) throws Exception
	{
		// Checks on the event thread each pass, sleeping 50 ms between checks, up to 200 times.
		// The last check runs once more for the assertion.
		for (int i = 0; i < 200 && edt(new Callable<Integer>()
		{
			public Integer call()
			{
				return cell(table, column, value);
			}
		}) < 0; i++) Thread.sleep(50);
		assertTrue("no row " + value, cell(table, column, value) >= 0);
	}

	private static void selectRow(final JTable table, final int column, final String value) throws Exception
	{
		waitForRow(table, column, value);
		edt(new Callable<Void>()
		{
			public Void call()
			{
				int row = cell(table, column, value);
				table.setRowSelectionInterval(row, row);
				return null;
			}
		});
	}

	private static int cell(JTable table, int column, String value)
	{
		for (int row = 0; row < table.getRowCount(); row++)
		{
			// String.valueOf turns null cells into "null" and compares other values by their text.
			if (value.equals(String.valueOf(table.getValueAt(row, column)))) return row;
		}
		return -1;
	}

	private static String cell(JTable table, String value)
	{
		for (int column = 0; column < table.getColumnCount(); column++)
		{
			// Returns the searched text itself when any column holds it, or null, so callers can
			// assertNotNull on it.
			if (cell(table, column, value) >= 0) return value;
		}
		return null;
	}

	private static TreePath child(TreeModel model, TreePath parent, String name)
	{
		Object node = parent.getLastPathComponent();
		for (int i = 0; i < model.getChildCount(node); i++)
		{
			// Compares each child's toString and extends the path with the first match.
			if (name.equals(model.getChild(node, i).toString())) return parent.pathByAddingChild(model.getChild(node, i));
		}
		throw new AssertionError("no node " + name + " in " + node);
	}

	private static AbstractButton toolBarButton(Container root, final Action action)
	{
		for (AbstractButton button : all(root, AbstractButton.class))
		{
			// Compares by Action identity, as toolbar buttons share the applet's Action instance.
			if (button.getAction() == action) return button;
		}
		return null;
	}

	/** The button of the dialog's action, whose class has the name. */
	private static AbstractButton toolBarButton(Container root, String action)
	{
		for (AbstractButton button : all(root, AbstractButton.class))
		{
			// Matches the action's simple class name, such as SaveAction for a nested class.
			if (button.getAction() != null && action.equals(button.getAction().getClass().getSimpleName())) return button;
		}
		return null;
	}

	private static JButton button(Container root, String text)
	{
		return find(root, JButton.class, text);
	}

	private static JLabel label(Container root, String text)
	{
		return find(root, JLabel.class, text);
	}

	/** The panel whose (titled) border carries the title. */
	private static JComponent titled(Container root, String title)
	{
		for (JComponent component : all(root, JComponent.class))
		{
			Border border = component.getBorder();
			// For a compound border, only its outside part is checked for the title.
			if (border instanceof CompoundBorder) border = ((CompoundBorder)border).getOutsideBorder();
			if (border instanceof TitledBorder && title.equals(((TitledBorder)border).getTitle())) return component;
		}
		throw new AssertionError("no panel " + title);
	}

	/** The first component of the type (with the text, when given) in the tree of the container. */
	private static <T extends Component> T find(Container root, Class<T> type, String text)
	{
		for (T component : all(root, type))
		{
			// With null text the first component of the type matches. text() gives null for other
			// types, so those never match a given text.
			if (text == null || text.equals(text(component))) return component;
		}
		return null;
	}

	private static <T extends Component> List<T> all(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component component : root.getComponents())
		{
			if (type.isInstance(component)) found.add(type.cast(component));
			// Depth-first, in each container's component order. The order of the returned list
			// follows from this, and accountsCreate relies on it.
			if (component instanceof Container) found.addAll(all((Container)component, type));
		}
		return found;
	}

	private static String text(Component component)
	{
		// Returns the text of buttons, labels and text fields, and null for any other component.
		if (component instanceof AbstractButton) return ((AbstractButton)component).getText();
		if (component instanceof JLabel) return ((JLabel)component).getText();
		if (component instanceof JTextField) return ((JTextField)component).getText();
		return null;
	}

	private static Account account(String name, String password) throws Exception
	{
		Account account = new Account();
		account.setUserName(name);
		// Fills personal name and address too; the account dialog refuses an account that has no
		// forwarding address.
		account.setPersonal(name);
		account.setAddress(name + "@localhost");
		account.setPassword(StringEncrypt.obfuscate(password));
		return account;
	}

}
