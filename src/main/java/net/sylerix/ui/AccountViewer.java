package net.sylerix.ui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.User;
import net.sylerix.util.StringEncrypt;

/**
 * Panel listing server accounts in a single-selection table; selecting a row places an
 * AccountEditor in the parent container, and the actions here create, delete, save, export or
 * build access files for that account.
 */
public class AccountViewer
extends JPanel
implements Viewer, Actions, ListSelectionListener, HyperlinkListener
{
Container        parent;                // top level parent container
Context          context;               // context from viewer


private AccountTableModel model;        // table model of Accounts
private TTable    table;               // table of Accounts
/**
 * Added to and removed from parent, not this panel, so every swap must call parent.validate().
 */
private AccountEditor editor = null;     // currently displayed editor, null if none
private String   prefsPath;             // string for prefs files

HelpViewer		helpViewer;				// online help dialog instance
AbstractAction	create;					// create an element
AbstractAction	delete;					// delete an element
AbstractAction	save;					// save an element
AbstractAction	createFiles;			// create user job status access files for selected user
AbstractAction	export;					// export the account selected
AbstractAction	showHelpViewer;			// show help viewer

public AccountViewer(Container parent, Context cxt)
{
super();
this.parent = parent;
context = cxt;
prefsPath = "/net/sylerix/ui";

setBorder(BorderFactory.createEmptyBorder(2,2,7,7));
setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

String rsrcPath = "toolbarButtonGraphics/general/";

create = new CreateAction("Create", Resource.loadIcon(rsrcPath+"New16.gif"), parent);
create.setEnabled(true);
delete = new DeleteAction("Delete", Resource.loadIcon(rsrcPath+"Delete16.gif"), parent);
delete.setEnabled(false);
save = new SaveAction("Save", Resource.loadIcon(rsrcPath+"Save16.gif"), parent);
save.setEnabled(false);
export = new ExportAction("Export", Resource.loadIcon(rsrcPath+"Export16.gif"), parent);
export.setEnabled(false);
createFiles = new CreateFilesAction("Create/Update User Job Status Access Files",
	Resource.loadIcon(rsrcPath+"Add16.gif"), parent);
createFiles.setEnabled(false);
helpViewer = new HelpViewer(this, "Administer Accounts Help", "net/sylerix/ui/AccountViewer.html",
	"admin", "accounts_help");
showHelpViewer = new ShowHelpViewer("Administer Accounts Help", Resource.loadIcon(rsrcPath+"Help16.gif"));

// A failed fetch leaves an empty table rather than aborting construction.
Element[] accounts;
try {
	accounts = context.getAccounts();
} catch (IOException e) {
	accounts = new Account[0];
}

model = new AccountTableModel(accounts);
table = new TTable(model);
table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
table.getSelectionModel().addListSelectionListener(this);
table.getColumnModel().getColumn(0).setPreferredWidth(100);
table.getColumnModel().getColumn(1).setPreferredWidth(200);
table.getColumnModel().getColumn(2).setPreferredWidth(300);
add(new JScrollPane(table));
return;
}


/**
 * Forcing the editor first lets a field still being typed set the save flag before it is read.
 */
public boolean isSavePending() {
	// check the editor for uncommitted changes
	if (editor != null) editor.forceActionPerformed();
	// return our save action enable status
	return save.isEnabled();
}

public void closeHelpViewer() {
	helpViewer.close();  // close help viewer
}

/**
 * Both answers leave save disabled: yes by saving, no by discarding, so the prompt is not repeated
 * for the same edit.
 */
public void checkSave()
{
	// if save button is enabled means there were changes made
	if (save.isEnabled() && editor != null)
	{
		// display dialog for the user to save current work
		int result = JOptionPane.showConfirmDialog(parent,
			"Save changes to \""+editor.getAccountName()+"\" ?",
			"Modify User Account",
			JOptionPane.YES_NO_OPTION);
		// if user chooses yes then invoke save action
		if (result == JOptionPane.YES_OPTION)
			save.actionPerformed(null);
		// in any case change the enabled now since we dealt with it
		else
			save.setEnabled(false);
	}
	return;
}

public String[] getColumnWidths() {
	return Utils.getColumnWidths(new JTable[] { table });
}
public void setColumnWidths(String[] widths) {
	Utils.setColumnWidths(new JTable[] { table }, widths);
}
// get an account instance by passing the user name (check for null)

public Account getAccount(String name)
{
	if (name == null) return null;
	// Lookup is case-insensitive, so "Bob" and "bob" count as the same login name when creating
	// accounts.
	Element[] accounts = model.getItems();
	for (int i = 0; i < accounts.length; ++i) {
		Account account = (Account)accounts[i];
		if (name.equalsIgnoreCase(account.getUserName())) return account;
	}
	return null;
}

// return action instances to the calling class
public Action getNewAction() { return create; }
public Action getCutAction() { return null; }
public Action getCopyAction() { return null; }
public Action getPasteAction() { return null; }
public Action getDeleteAction() { return delete; }
public Action getExportAction() { return export; }
public Action getPreviewAction() { return null; }	// no preview available
public Action getSaveAction() { return save; }
public Action getCreateFilesAction() { return createFiles; }
public Action getShowHelpAction() { return showHelpViewer; }

// structure changes need no handling here

public void parentStructureChanged(){}

public void childStructureChanged(){}

// override attributeChanged to enable the Save button

public void attributeChanged(Object object) {
	// if there is no current editor this operation did not come from us
	if (editor == null) return;
	save.setEnabled(true);
	return;
}

// override valueChanged to deal with changing selection

public void valueChanged(ListSelectionEvent event)
{
	// Skips intermediate drag events so checkSave and the editor swap run once per final
	// selection.
	if (event.getValueIsAdjusting()) return;
	// if there is an edit operation outstanding go ahead and allow the user
	// to save the work
	checkSave();
	int index;
	ListSelectionModel lsm = (ListSelectionModel)event.getSource();
	if (editor != null) parent.remove(editor);
	editor = null;
	// Actions needing a selected account are disabled first and only re-enabled once a new editor
	// is built.
	delete.setEnabled(false);
	export.setEnabled(false);
	createFiles.setEnabled(false);
	if (!lsm.isSelectionEmpty()) {
		index = lsm.getMinSelectionIndex();
		try {
			Account account = (Account)model.getItems()[index];
			User user = new User();
			user.setAccount(account);
			// An MDML error here leaves no editor and the per-account actions stay disabled.
			editor = new AccountEditor(this, user.getAccount(), user.getAccount(), true);
			editor.setAlignmentX(LEFT_ALIGNMENT);
			parent.add(editor);
			delete.setEnabled(true);
			export.setEnabled(true);
			createFiles.setEnabled(true);
		} catch(MdmlException e) {System.out.println("valueChanged: MDML error:"+e.toString());}
	}
	parent.validate();
	// make sure clicked row is visible
	table.ensureRowIsVisible(table.getSelectedRow());
}

// override hyperLinkUpdate to provide proper hyperlink activation

public void hyperlinkUpdate(HyperlinkEvent e) {
	if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
		try {
			Utils.openURL(e.getURL().toString());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	return;
}

public interface Context {

Element[] getAccounts() throws IOException;
void putAccount(Account account) throws IOException;
void newAccount(Account account) throws IOException;
void removeAccount(Account account) throws IOException;
String createUserJobStatusFiles(Account account) throws IOException;
User getUser(String name) throws IOException;
String getPref(String path, String name, String default_value) throws IOException;
void putPref(String path, String name, String value) throws IOException;

}

/**
 * Prompts for a new account, repeating the dialog until login name and address are given and the
 * name is unused; cancel or close returns without creating.
 */
public class CreateAction extends AbstractAction {
private Container parent;
public CreateAction(String name, Container parent) {
super(name);
this.parent = parent;
}
public CreateAction(String name, Icon icon, Container parent) {
super(name,icon);
this.parent = parent;
}
public void actionPerformed(ActionEvent e)
{
	// check for save
	checkSave();

	// clear current editor and table selection
	if (editor != null) parent.remove(editor);
	editor = null;
	// Clearing selection fires valueChanged, which finds editor already null and save possibly
	// still flagged; checkSave ran just above.
	table.clearSelection();               // set selection to none
	parent.validate();

	// put up a dialog that can be used to create account
	JTextField userName = new UsernameField("", 32, 0);
	JTextField personal = new JTextField();
	JPasswordField password = new PasswordField("", 256);
	JTextField address = new EmailAddressField("", 256);

	Object[] message = {
		"User Login Name (required)", userName,
		"Personal Name", personal,
		"Password", password,
		"Forwarding Email Address (required)   ", address
	};

	boolean done = false;
	Object selectedValue;
	String  stringValue;
	while (!done)
	{
		JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog(parent, "Create a User Account");
		Utils.changeButtonLabel(dialog.getContentPane(), "OK", "Save");
		dialog.setVisible(true);
		selectedValue = pane.getValue();
		// getValue is null when the dialog is closed, or a non-Integer value, both treated as
		// cancel.
		if (selectedValue == null ||
			!(selectedValue instanceof Integer) ||
			((Integer)selectedValue).intValue() != JOptionPane.OK_OPTION) return;

		done = true;
		if (userName.getText().length() == 0 || address.getText().length() == 0) {
			JOptionPane.showMessageDialog(parent,
				"You must specify a User Login Name and \nForwarding Email Address!",
				"Modify User Account", JOptionPane.ERROR_MESSAGE);
			done = false;
		} else {
			stringValue = userName.getText();
			if (getAccount(stringValue) != null) {
				JOptionPane.showMessageDialog(parent,
					stringValue+" has been assigned to another user",
					"Create a User Account", JOptionPane.ERROR_MESSAGE);
				done = false;
			}
		}
	}
	try {
		Account account = new Account();
		account.setUserName(userName.getText());
		account.setPersonal(personal.getText());
		account.setPassword(StringEncrypt.obfuscate(new String(password.getPassword())));
		account.setAddress(address.getText());
		context.newAccount(account);
		// Reloads from the server so the table matches the server's stored list, then selects the
		// new row by exact name, which opens its editor.
		Element[] accounts = context.getAccounts();
		model.setAccounts(accounts);
		// select new account
		for (int row = 0; row < table.getRowCount(); ++row)
			if (account.getUserName().equals(model.getValueAt(row,0)))
			{
				table.setRowSelectionInterval(row, row);
				break;
			}
	}
	catch (IOException ioe) {
		JOptionPane.showMessageDialog(parent,
			"Error connecting to "+FlipFactoryMain.getAppName()+" server",
			"Error", JOptionPane.ERROR_MESSAGE);
	} catch(MdmlException me) {
	}
	return;
}
}

public class DeleteAction extends AbstractAction {
private Container parent;
public DeleteAction(String name, Container parent) {
super(name);
this.parent = parent;
}
public DeleteAction(String name, Icon icon, Container parent) {
super(name,icon);
this.parent = parent;
}
/**
 * Removes the editor before the server call, so an IO failure leaves no editor open even though
 * the account still exists.
 */
public void actionPerformed(ActionEvent e)
{
	// if editor is not current then leave
	if (editor == null) return;

	Account account = editor.getAccount();          // get current Account

	// only proceed on OK response

	if (JOptionPane.showConfirmDialog(parent,
			"Delete user: "+account.getUserName()+"?",
			"Delete User Account", JOptionPane.YES_NO_OPTION)
				!= JOptionPane.YES_OPTION) return;

	if (editor != null) parent.remove(editor);
	editor = null;
	delete.setEnabled(false);
	export.setEnabled(false);
	createFiles.setEnabled(false);
	parent.validate();
	try {
		context.removeAccount(account);
		Element[] accounts = context.getAccounts();
		model.setAccounts(accounts);
		table.clearSelection();                    // set selection to none
		save.setEnabled(false);
	}
	catch (IOException ioe) {
		JOptionPane.showMessageDialog(parent,
			"Error connecting to "+FlipFactoryMain.getAppName()+" server",
			"Error", JOptionPane.ERROR_MESSAGE);
	}
}
}

public class SaveAction extends AbstractAction {
private Container parent;
public SaveAction(String name, Container parent) {
super(name);
this.parent = parent;
}
public SaveAction(String name, Icon icon, Container parent) {
super(name,icon);
this.parent = parent;
}
public void actionPerformed(ActionEvent e)
{
	// if editor is not current then leave
	if (editor == null) return;
	
	// Only the forwarding address is checked here; an empty address blocks the save and leaves
	// save enabled.
	Account account = editor.getAccount();
	String address = account.getAddress();
	if (address == null || address.length() == 0)
	{
		JOptionPane.showMessageDialog(parent, "You must specify a Forwarding Email Address!",
			"Modify User Account", JOptionPane.ERROR_MESSAGE);
		return;
	}
	try
	{
		context.putAccount(account);            // store the modified account
		Element[] accounts = context.getAccounts();
		model.setAccounts(accounts);
		// Disabled only after a successful store, so a failed save keeps the change pending.
		save.setEnabled(false);                 // and disable this action item
		editor.updateEditorBorder();
		editor.resetOrigValues();  // reset the new values as current in editor
	}
	catch (IOException ioe) {
		JOptionPane.showMessageDialog(parent,
			"Error connecting to "+FlipFactoryMain.getAppName()+" server",
			"Error", JOptionPane.ERROR_MESSAGE);
	}
}
}

public class ExportAction extends AbstractAction {
private Container parent;
public ExportAction(String name, Container parent) {
super(name);
this.parent = parent;
}
public ExportAction(String name, Icon icon, Container parent) {
super(name,icon);
this.parent = parent;
}
public void actionPerformed(ActionEvent e)
{
	// if editor is not current then leave
	if (editor == null) return;

	Account account = editor.getAccount();

	// if the current editor has a save pending, ask the user before
	// continuing

	if (save.isEnabled() && editor != null)
	{
		int result = JOptionPane.showConfirmDialog(parent,
			"Save changes to \""+editor.getAccountName()+"\" before exporting?",
			"Modify User Account",
			JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION)                // if user agreed then do it
			save.actionPerformed(null);
	}
	try {
		User user = context.getUser(account.getUserName());
		//Query the user for the necessary information
		JFileChooser chooser = new JFileChooser();
		String initPath = context.getPref(prefsPath, "export_path", "");
		if (initPath.length() > 0)
			chooser.setCurrentDirectory(new File(initPath));
		chooser.addChoosableFileFilter(new XmlFileFilter());
		chooser.setSelectedFile(new File(account.getUserName()+".xml"));
		chooser.setDialogTitle("Export Account");
		chooser.setApproveButtonText("Export");
		chooser.setApproveButtonMnemonic('E');
		chooser.setApproveButtonToolTipText("Export Selected Account");
		int result = chooser.showDialog(parent, null);
		// The last directory is stored even when the dialog is cancelled.
		context.putPref(prefsPath, "export_path",
			chooser.getCurrentDirectory().getPath());
		if (result != JFileChooser.APPROVE_OPTION) return;
		// try to export the user to the selected file
		try
		{
			File file = chooser.getSelectedFile();
			// An existing file is overwritten only after OK.
			if (!file.exists() ||
				JOptionPane.showConfirmDialog(parent,
					file.getPath()+"\nalready exists, overwrite it?", "Export",
					JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
			{                                               // export now
				user.save(file.getPath());
			}
		} catch(MdmlException me) {
			JOptionPane.showMessageDialog(parent, "Unable to export: "+me.toString(),
				"Export Failed", JOptionPane.ERROR_MESSAGE);
		}
	} catch (IOException ioe) {
		JOptionPane.showMessageDialog(parent,
			"Error connecting to "+FlipFactoryMain.getAppName()+" server",
			"Error", JOptionPane.ERROR_MESSAGE);
	}
	return;
}
}

public class CreateFilesAction extends AbstractAction {
private Container parent;
public CreateFilesAction(String name, Icon icon, Container parent) {
super(name,icon);
this.parent = parent;
}
public void actionPerformed(ActionEvent e)
{
	// if editor is not current then leave
	if (editor == null) return;

	Account account = editor.getAccount();

	// if the current editor has a save pending, ask the user before
	// continuing

	if (save.isEnabled() && editor != null)
	{
		int result = JOptionPane.showConfirmDialog(parent,
			"Save changes to \""+editor.getAccountName()+"\" before continuing?",
			"Modify User Account",
			JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION)                // if user agreed then do it
			save.actionPerformed(null);
	}
	try {
		String error = context.createUserJobStatusFiles(account);
		// A null return means success; any other string is the server's error text shown to the
		// user.
		if (error == null) {
			String url = FlipFactoryMain.server + "/" + account.getUserName() + ".html";
			String message =
"<html><head></head><body>" +
"<span style=\"font-family: Arial; font-size: 12.0pt; font-weight: bold\">" +
"User Job Status Access Files have been created/updated for user '"+account.getUserName()+"'.<br><br>" +
"You can now install the Job Status Application for this user by entering<br>" +
"the following address into the web browser on a computer with<br>" +
"network access to the FlipFactory server:<br><br>" +
"<a href=\""+url+"\">"+url+"</a>"+"<br><br>" +
"You will need to update the access files if you change the password or<br>" +
"Permissions/Read-Only status for this user.</span></body></html>";
			JEditorPane p = new JEditorPane("text/html", message);
			p.setEditable(false);  // make non-editable
			p.setOpaque(false);  // make same background
			// Link clicks in the message go to hyperlinkUpdate, which opens them externally.
			p.addHyperlinkListener(AccountViewer.this);  // hyperlink support
			JOptionPane op = new JOptionPane(
				new Object[] { p }, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
			op.createDialog(AccountViewer.this, "Action Complete").setVisible(true);
		} else {
			JOptionPane.showMessageDialog(parent,
				"Unable to Create/Update User Job Status Access Files:\n\n"+error,
				"Action Failed", JOptionPane.ERROR_MESSAGE);
		}
	} catch (IOException ioe) {
		JOptionPane.showMessageDialog(parent,
			"Error connecting to "+FlipFactoryMain.getAppName()+" server",
			"Error", JOptionPane.ERROR_MESSAGE);
	}
	return;
}
}

public class ShowHelpViewer extends AbstractAction {
public ShowHelpViewer(String name, Icon icon) {
super(name, icon);
}
public void actionPerformed(ActionEvent e) {
helpViewer.displayViewer();
}
}

public class XmlFileFilter extends FileFilter {
public String getDescription() { return "XML Files"; }
// accept(file) : return true if file is in XML format or a directory.
// return false only if we can definitely determine that the file is not XML

public boolean accept(File file) {
	if (file == null) return false;
	// directory OK
	if (file.isDirectory()) return true;
	// parse path, make sure extension is 'xml'
	FileParser parser = new FileParser(file.getPath());
	String ext = parser.getExtension();
	if (ext == null) return true;  // no extension OK
	if (ext != null && ext.equalsIgnoreCase("xml")) return true;
	return false;
}

}


}
