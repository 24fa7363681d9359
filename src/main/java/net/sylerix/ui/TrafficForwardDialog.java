/*
 * Dialog built on MessageDetailDialog that resubmits or forwards a message to a chosen account and
 * factory. The account and factory chosen are stored as preferences under a per-user path; init
 * restores them and then attaches the item listeners. On Submit, one new Message is built from the
 * original, or two when its first content carries a slate trim label. Each is submitted through
 * the context, and a forward action is then recorded on the original message. init relies on the
 * combo boxes created in addMessageFields already existing once the superclass constructor
 * returns.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Action;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Envelope;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Parcel;
import net.sylerix.mdml.User;
import net.sylerix.mdml.Uuid;

public class TrafficForwardDialog extends MessageDetailDialog implements
		ItemListener {
	/**
	 * Explicit initializers run after the superclass constructor, so fields filled by overridden
	 * methods during that constructor (the combo boxes, notes, submitButton) carry none.
	 */
	private String forwardToName = null;
	private User forwardToAccount = null;

	private JComboBox accountComboBox;

	private JComboBox factoryComboBox;

	protected JButton submitButton;

	private JTextArea notes;

	static final String SUBMIT = "Submit";

	/**
	 * Per-user preference node that holds both the account key and the factory key.
	 */
	String PrefsPath_selectedAccount;

	static final String PrefsKey_selectedAccount = "user";

	static final String PrefsKey_selectedFactory = "factory";

	/**
	 * Creates the forward dialog.
	 *
	 * @param parent
	 *            - parent frame
	 *
	 * @param context
	 *            - messages viewer context
	 *
	 * @param capability
	 *            - capability
	 *
	 * @param message
	 *            - MDML message
	 *
	 * @param user
	 *            - user
	 */
	public TrafficForwardDialog(Frame parent, MessagesViewerContext context,
			Capability capability, Message message, User user) {
		super(parent, context, capability, message, user, true, user
				.getAccount().getSimpleJobSubmit());
		init();
	}

	public TrafficForwardDialog(Dialog parent, MessagesViewerContext context,
			Capability capability, Message message, User user) {
		super(parent, context, capability, message, user, true, user
				.getAccount().getSimpleJobSubmit());
		init();
	}

	private void init() {
		PrefsPath_selectedAccount = "/net/sylerix/ui/users/"
				+ user.getUserName() + "/messages/forward/selected";

		setTitle("Resubmit/Forward");

		// Selection is set before the listeners are added at the end of init, so restoring it does
		// not write the preferences back.
		accountComboBox.setSelectedItem(null);

		// Select current user if it is possible
		String user = this.user.getUserName();
		String selectedUser = getSelectedAccount();
		if (selectedUser == null)
			selectedUser = user;

		// Falls back to index 0 when neither the saved name nor the current user is in the list.
		int accountIndex = 0;
		for (int i = 0; i < accountComboBox.getItemCount(); i++) {
			Account account = (Account) accountComboBox.getItemAt(i);
			if (selectedUser.equals(account.getUserName())) {
				accountIndex = i;
				break;
			}
		}

		accountComboBox.setSelectedIndex(accountIndex);
		forwardToName = selectedUser;

		try {
			forwardToAccount = context.getUser(forwardToName);
		} catch (IOException e) {
			System.out.println("ERROR: unable to get " + forwardToName
					+ " user account");
		}

		fillFactoryCombobox();
		factoryComboBox.setSelectedItem(null);
		if (factoryComboBox.getItemCount() > 0) {
			// The first factory's name is the default, used when no factory preference is stored.
			String factory = ((Factory) factoryComboBox.getItemAt(0)).getName();
			String selectedFactory = getSelectedFactory(factory);

			int factoryIndex = 0;
			for (int i = 0; i < factoryComboBox.getItemCount(); i++) {
				factory = ((Factory) factoryComboBox.getItemAt(i)).getName();
				if (selectedFactory.equals(factory)) {
					factoryIndex = i;
					break;
				}
			}
			factoryComboBox.setSelectedIndex(factoryIndex);
		}
		accountComboBox.addItemListener(this);
		factoryComboBox.addItemListener(this);

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Caps the height at 95% of the screen, e.g. 1026 pixels on a 1080-pixel screen.
				double maxHeight = Toolkit.getDefaultToolkit().getScreenSize()
						.getHeight() * 0.95;
				Dimension frameSize = getSize();
				if (frameSize.getHeight() >= maxHeight)
					setSize((int) frameSize.getWidth(), (int) maxHeight);
			}
		});
	}

	public void dispose() {
		super.dispose();
	}

	protected void setTitle() {
		// Do not set the title, as we set it in the init.
	}

	protected void fillFactoryCombobox() {
		// A DefaultComboBoxModel built from a non-empty array selects its first element, so a
		// factory is chosen right after every refill.
		Factory[] factories = forwardToAccount.getFactories();
		factoryComboBox.setModel(new DefaultComboBoxModel(factories));
	}

	/**
	 * Add message fields to the dialog
	 */
	protected void addMessageFields() {
		// Built before super.addMessageFields, so the Destination panel comes ahead of the
		// inherited fields.
		JPanel destinationPanel = new JPanel();
		destinationPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("Destination"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		destinationPanel.setLayout(new BoxLayout(destinationPanel,
				BoxLayout.PAGE_AXIS));

		Element[] accounts = new Element[0];
		try {
			// On failure the account combo stays empty.
			accounts = context.getAccounts();
		} catch (Exception ex) {
			System.out.println("Traffic Forward Dialog: getAccounts: " + ex.getMessage());
		}

		destinationPanel.add(createLeftJustifiedLabel("Account"));
		destinationPanel.add(Box.createRigidArea(new Dimension(0, 2)));

		accountComboBox = new JComboBox(accounts);
		accountComboBox.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Caps the height at the preferred height so BoxLayout does not stretch the combo
		// vertically.
		accountComboBox.setMaximumSize(new Dimension(accountComboBox
				.getMaximumSize().width, accountComboBox.getPreferredSize().height));
		destinationPanel.add(accountComboBox);

		destinationPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		destinationPanel.add(createLeftJustifiedLabel("Factory"));
		destinationPanel.add(Box.createRigidArea(new Dimension(0, 2)));

		factoryComboBox = new JComboBox();
		factoryComboBox.setAlignmentX(Component.CENTER_ALIGNMENT);
		factoryComboBox.setMaximumSize(new Dimension(factoryComboBox
				.getMaximumSize().width, factoryComboBox.getPreferredSize().height));
		destinationPanel.add(factoryComboBox);
		mainPanel.add(destinationPanel);

		super.addMessageFields();
	}

	protected JPanel createLeftJustifiedLabel(String label) {
		JLabel jLabel = new JLabel(label);
		JPanel thisLabel = new JPanel();
		thisLabel.setLayout(new BoxLayout(thisLabel, BoxLayout.X_AXIS));
		thisLabel.add(jLabel);
		thisLabel.add(Box.createHorizontalGlue());

		return thisLabel;
	}

	/**
	 * First initializes the subject with the subject from the message. After
	 * that prepend the String 'FW: '.
	 */
	protected void addSubject() {
		super.addSubject();
		subject.setEditable(true);
		subject.setText("FW: " + message.getEnvelope().getSubject());
	}

	/**
	 * Add notes field for entering notes for forwarded message
	 */
	protected void addNotes() {
		JPanel notesPanel = new JPanel();
		notesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("Notes"), BorderFactory.createEmptyBorder(
				5, 5, 5, 5)));
		notesPanel.setLayout(new BoxLayout(notesPanel, BoxLayout.PAGE_AXIS));

		// Pre-filled with the original message's plain text. The area is created even in simple
		// mode, because forwardMessage reads it.
		String text = message.getLetter().getTextPlain();
		if (text == null)
			text = "";

		notes = new JTextArea(text);
		notes.setCaretPosition(0);
		JScrollPane notesScrollPane = new JScrollPane();
		notesScrollPane.setViewportView(notes);
		notesScrollPane.setPreferredSize(new Dimension(440, 50));
		notesScrollPane.setMaximumSize(new Dimension(notesScrollPane
				.getMaximumSize().width, 100));

		notesPanel.add(notesScrollPane);
		if (!simple) {
			mainPanel.add(notesPanel);
		}
	}

	protected void addContent() {
		super.addContent();

		// The name fields become editable; forwardMessage pairs contentName[i] with content i of
		// the original parcel.
		for (int i = 0; i < contentName.length; i++) {
			contentName[i].setEditable(true);
		}
	}

	protected void addBottomButtons() {
		JPanel bottomButtons = new JPanel();
		bottomButtons.setLayout(new BoxLayout(bottomButtons, BoxLayout.X_AXIS));

		bottomButtons.add(Box.createHorizontalGlue());

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setPreferredSize(new Dimension(90, cancelButton
				.getPreferredSize().height));
		bottomButtons.add(cancelButton);
		bottomButtons.add(Box.createHorizontalGlue());

		// Created and wired in every mode but shown only when not simple.
		JButton historyButton = new JButton("History");
		historyButton.addActionListener(this);
		historyButton.setPreferredSize(new Dimension(80, historyButton
				.getPreferredSize().height));
		if (!simple) {
			bottomButtons.add(historyButton);
		}
		bottomButtons.add(Box.createHorizontalGlue());

		// Its label doubles as the action command that actionPerformed compares with SUBMIT.
		submitButton = new JButton(SUBMIT);
		submitButton.addActionListener(this);
		submitButton.setPreferredSize(new Dimension(85, submitButton
				.getPreferredSize().height));
		bottomButtons.add(submitButton);
		bottomButtons.add(Box.createHorizontalGlue());

		contentPane.add(bottomButtons);
	}

	private String getSelectedAccount() {
		String selected = null;

		try {
			selected = context.getPref(this.PrefsPath_selectedAccount,
					PrefsKey_selectedAccount, selected);
		} catch (Exception ex) {
			System.out.println("SubmitPanel: getSelectedSource: "
					+ ex.getMessage());
		}
		// An empty stored value counts as no selection.
		return ((selected == null) || (selected.length() == 0)) ? null
				: selected;
	}

	private void putSelectedAccount(String selected) {
		try {
			context.putPref(PrefsPath_selectedAccount, PrefsKey_selectedAccount,
					selected);
		} catch (Exception ex) {
			System.out.println("TrafficForwardDialog: putSelectedAccount: " + ex.getMessage());
		}
	}

	private String getSelectedFactory(String selected) {

		try {
			// The passed-in name is returned when no preference exists or reading fails.
			selected = context
					.getPref(this.PrefsPath_selectedAccount, PrefsKey_selectedFactory, selected);
		} catch (Exception ex) {
			System.out.println("SubmitPanel: getSelectedFactory: "
					+ ex.getMessage());
		}
		return selected;
	}

	private void putSelectedFactory(String selected) {
		try {
			context.putPref(PrefsPath_selectedAccount, PrefsKey_selectedFactory,
					selected);
		} catch (Exception ex) {
			System.out.println("TrafficForwardDialog: putSelectedFactory: " + ex.getMessage());
		}
	}

	/**
	 * Implementation of the ItemListener interface
	 */
	public void itemStateChanged(ItemEvent e) {
		Object item = e.getItem();
		int state = e.getStateChange();

		// Deselect events are ignored; each change produces one SELECTED event for the new item.
		if (state == ItemEvent.SELECTED) {
			if (e.getSource() == accountComboBox) {
				forwardToName = ((Account) item).getUserName();
				try {
					forwardToAccount = context.getUser(forwardToName);
					// After the refill the first factory is selected, and that is the one saved as
					// the factory preference.
					fillFactoryCombobox();
					putSelectedAccount(forwardToName);
					if (factoryComboBox.getSelectedItem() != null)
						putSelectedFactory(((Factory) factoryComboBox
								.getSelectedItem()).getName());
				} catch (IOException ex) {
					System.out.println("ERROR: unable to get " + forwardToName
							+ " user account");
					// Clearing the account makes a later Submit return early in actionPerformed.
					forwardToAccount = null;
					factoryComboBox.setModel(new DefaultComboBoxModel());
				}
			} else if (e.getSource() == factoryComboBox) {
				putSelectedFactory(((Factory) item).getName());
			}
		}
	}

	/**
	 * Process button events.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		// The superclass handles the event first; only SUBMIT with a resolved account goes on.
		super.actionPerformed(e);

		if (cmd.equals(SUBMIT) == false || forwardToAccount == null)
			return;

		boolean slate = false;

		// Only the first content's labels decide the slate case, so the parcel must hold at least
		// one content.
		Label[] labels = message.getParcel().getContents()[0].getLabels();
		Label label;

		for (int i = 0; i < labels.length; i++) {
			label = labels[i];

			if (isSlateTrimLabel(label)) {
				slate = true;
				break;
			}
		}

		// With a slate trim label, two messages go out: a slate version without spot labels, then
		// a spot version without the slate trim label.
		if (slate) {
			forwardMessage(true, false);
			forwardMessage(false, true);
		} else
			forwardMessage(false, false);
	}

	/**
	 * Forward the current MDML message.
	 *
	 * @param slate
	 *            forward the slate version, without the spot trim and
	 *            expansion labels
	 * @param proxy
	 *            forward the spot version, without the slate trim label
	 */
	private void forwardMessage(boolean slate, boolean proxy) {
		Message message = null;

		try {
			message = new Message();
		} catch (MdmlException ex) {
			ex.printStackTrace();
		}

		// The copy keeps the original message ID.
		message.setMessageID(this.message.getMessageID());

		Envelope envelope = message.getEnvelope();
		String subject = this.subject.getText();
		if (slate) {
			subject += " [Slate]";
		} else if (proxy) {
			subject += " [Spot]";
		}
		envelope.setSubject(subject);
		envelope.getFrom().setMonitor(
				this.message.getEnvelope().getFrom().getMonitor());
		// The sender account is the original's first recipient.
		envelope.getFrom().addAccount(
				this.message.getEnvelope().getTo().getFirstAccount());
		// Both calls in the slate case use the account object returned here, and each call sets
		// its factory anew.
		Account account = forwardToAccount.getAccount();

		Factory factory;

		if (slate) {
			// Looks for a sibling factory named after the selected one plus '_slate', ignoring
			// case: 'Edit' matches 'edit_SLATE'. If none is found, the selected factory is used.
			String findFactoryName = ((Factory) factoryComboBox
					.getSelectedItem()).getName()
					+ "_slate";

			Factory findFactory = null;
			for (int i = 0; i < factoryComboBox.getItemCount(); i++) {
				Factory comboBoxFactory = (Factory) factoryComboBox
						.getItemAt(i);
				if (comboBoxFactory.getName().equalsIgnoreCase(
						findFactoryName)) {
					findFactory = comboBoxFactory;
					break;
				}
			}

			findFactory = findFactory != null ? findFactory
					: (Factory) factoryComboBox.getSelectedItem();

			account.setFactory(findFactory);
			factory = findFactory;
		} else {
			factory = (Factory) factoryComboBox.getSelectedItem();
			account.setFactory(factory);
		}

		envelope.getTo().addAccount(account);

		message.getLetter().setTextPlain(notes.getText());
		message.removeStatus();

		Parcel newParcel = message.getParcel();
		Content[] oldContents = this.message.getParcel().getContents();

		String contentNameText = null;

		for (int i = 0; i < oldContents.length; i++) {
			Content newContent = newParcel.addContent();
			newContent.setType(oldContents[i].getType());
			// Each name comes from the edited field at the same index, with '_slt' added for the
			// slate copy.
			contentNameText = contentName[i].getText();
			if (slate) {
				contentNameText += "_slt";
			}
			newContent.setName(contentNameText);
			File[] oldFiles = oldContents[i].getFiles();
			for (int j = 0; j < oldFiles.length; j++) {
				File newFile = newContent.addFile(oldFiles[j]);
				// Copied files lose their UUID and protocol.
				newFile.setUuid(null);
				newFile.setProtocol(null);
			}

			newContent.addTracks(oldContents[i].getTracks());

			// System-wide switch that decides whether the house label takes the content name.
			Preferences prefs = Preferences.systemRoot()
					.node("/net/sylerix/ui");
			boolean enable_house = prefs.getBoolean("set_house_id", false);

			Label[] oldLabels = oldContents[i].getLabels();
			for (int j = 0; j < oldLabels.length; j++) {
				// The slate copy drops spot trim and spot expansion labels, and the spot copy
				// drops the slate trim label. A plain forward keeps every non-null label.
				if (oldLabels[j] != null
						&& (!slate || !isSpotTrimLabel(oldLabels[j]))
						&& (!slate || !isSpotExpansionLabel(oldLabels[j]))
						&& (!proxy || !isSlateTrimLabel(oldLabels[j]))) {
					Label newLabel = newContent.addLabel(oldLabels[j]);
					// turn spot and slate trim labels into a playback trim label
					if (isSpotTrimLabel(newLabel) || isSlateTrimLabel(newLabel)) {
						// Both trim kinds are rewritten to one fixed label UUID named
						// Playback/Trim.
						newLabel.setUuid("{DED3C9D7-7BF4-40cf-A3E6-473742A8757E}");
						newLabel.setName("Playback/Trim");
						Parameter editor = newLabel.getParameter("editor");
						if (editor != null)
							editor.setName("Playback Editor");
					}
					// The house parameter takes the final content name, including any '_slt'
					// suffix.
					if (enable_house && isHouseLabel(newLabel)) {
						Parameter oldParameter = newLabel.getParameter("house");
						if (oldParameter != null)
							oldParameter.setValue(contentNameText);
					}
				}
			}
		}

		try {
			context.submitMessage(message);

			// The forward action is recorded on the original only after the submit succeeds. Its
			// detail names the account and the factory actually used.
			Action ac = this.message.getStatus().addAction("forward", new Date());
			ac.setDetail("Forwarded to: " + account.getUserName() +
					"/" + factory.getName());
			ac.addSession(factory.getName(), new Date()).setCompleted(new Date());
			context.updateMessage(this.message);

			dispose();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private boolean isSlateTrimLabel(Label label) {
		boolean slateTrimLabel = false;
		try {
			// Compares the label's UUID with a fixed value; a parse failure leaves the result
			// false. The three other label checks below work the same way.
			slateTrimLabel = new Uuid(
					"4EE9B2AE-B606-4e46-8AE3-B41DC404507A").equals(label
					.getUuid());
		} catch (ParseException ex) {
		}

		return slateTrimLabel;
	}

	private boolean isSpotExpansionLabel(Label label) {
		boolean spotExpansionLabel = false;
		try {
			spotExpansionLabel = new Uuid(
					"5D009305-B7F8-4e08-9146-C7DE003DB476").equals(label
					.getUuid());
		} catch (ParseException ex) {
		}

		return spotExpansionLabel;
	}

	private boolean isSpotTrimLabel(Label label) {
		boolean spotTrimLabel = false;
		try {
			spotTrimLabel = new Uuid("E30C9F78-C0D5-44ef-AAFA-160909B7FC10")
					.equals(label.getUuid());
		} catch (ParseException ex) {
		}

		return spotTrimLabel;
	}

	private boolean isHouseLabel(Label label)
	{
		boolean houseLabel = false;
		try {
			houseLabel = new Uuid("6ED441E8-F73B-428b-B30A-C718666EC199")
					.equals(label.getUuid());
		}
		catch (ParseException ex) {
		}
		return houseLabel;
	}
}
