/*
 * Shows one Account as a titled panel of small editors. There are text fields for login name,
 * password, personal name and forwarding address, plus checkboxes for monitor email and, for
 * admins only, read-only type, delete sign-off and simple job submit. Text fields write their
 * value into the Account only on Enter or focus loss, but they report to the Viewer on every edit
 * that differs from the value last recorded as original. Checkboxes write and report at once. The
 * Viewer receives the caller's change object through attributeChanged. Calling resetOrigValues
 * after a save makes the current text the new baseline for the text fields.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Account;
import net.sylerix.util.StringEncrypt;

/**
 * Creates an editor panel for the given Account object.
 */
public class AccountEditor extends JPanel
{
    // The viewer that contains this editor panel.
    Viewer viewer;
    // The Account object this editor is controlling.
    Account account;
    // The object that will be updated when attributes in this editor change.
    Object change;

    // This border is titled with the account.
    TitledBorder titleBorder;

    // All the panels that manage particular attributes. Other attributes could be added here.
    AttributeEditor usernameEditor;
    /**
     * Each editor owns one text field, and its type constant picks both the field class and the
     * Account setter used by updateAccount.
     */
    AttributeEditor passwordEditor;
    AttributeEditor personalEditor;
    AttributeEditor addressEditor;

    // The attribute editor that last gained focus.
    AttributeEditor attributeEditor = null;

    /**
     * Stays null unless the editor was built for an admin.
     */
    TypeEditor typeEditor;

    // Admin only
    public static final String SIGNOFF = "signoff";

    /**
     * Stores the three references first because the checkbox editors built below call back into
     * viewer and account.
     */
    public AccountEditor(Viewer viewer, Account account, Object change, boolean isAdmin)
    {
        this.viewer = viewer;
        this.account = account;
        this.change = change;

        titleBorder = BorderFactory.createTitledBorder(account.toString());
        setBorder(BorderFactory.createCompoundBorder(titleBorder,
                         BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel panel = new JPanel() {
                public Dimension getMaximumSize()
                {
                    // Only allow this to be scrunched together vertically.
                    return new Dimension(super.getMaximumSize().width,
                                         super.getPreferredSize().height);
                }
            };
        // Zero rows with two columns lets the grid grow as needed, for example five editors fill
        // three rows and the admin's eight fill four.
        panel.setLayout(new GridLayout(0, 2));

        panel.add(usernameEditor =
                  new AttributeEditor(Attribute.USERNAME, "User Login Name",
                                      account.getUserName()));

        panel.add(passwordEditor = new AttributeEditor(Attribute.PASSWORD, "Password",
                                          account.getPassword()));

        panel.add(personalEditor =
                  new AttributeEditor(Attribute.PERSONAL, "Personal Name",
                                      account.getPersonal()));

        panel.add(addressEditor =
                  new AttributeEditor(Attribute.ADDRESS, "Forwarding Email Address", 
                                      account.getAddress()));

        panel.add(new MonitorNotifyEditor(account.getMonitorNotify()));


        if (isAdmin) {
            panel.add(typeEditor = new TypeEditor(account.isType("readonly")));
            String signOffAtt = account.getAttribute(SIGNOFF);
            // Only the exact string "true" checks the box, so a missing or different attribute
            // shows as unchecked.
            panel.add(new SignOffEditor((signOffAtt != null && signOffAtt.equals("true"))));
            panel.add(new JobSubmitEditor(account.getSimpleJobSubmit()));                
        }
            
        add(panel);
    }

    public Account getAccount()
    {
        return account;
    }

    /**
     * Copies one field's current text into the matching Account setter; a constant outside the
     * four cases changes nothing.
     */
    public void updateAccount(int att)
    {
        switch (att) {
        case Attribute.USERNAME:
            account.setUserName(usernameEditor.getValue());
            break;
        case Attribute.PASSWORD:
            // The typed password goes through StringEncrypt before it is stored, so the Account
            // never holds the raw text from the field.
            account.setPassword(StringEncrypt.obfuscate(passwordEditor.getValue()));
            break;
        case Attribute.PERSONAL:
            account.setPersonal(personalEditor.getValue());
            break;
        case Attribute.ADDRESS:
            account.setAddress(addressEditor.getValue());
            break;
        }
    }

    public String getAccountName()
    {
        return account.getUserName();
    }

    /**
     * Typing alone only reports changes, so this flushes the field that last had focus into the
     * Account, for example before a save while the cursor is still in a field; the event argument
     * is unused.
     */
    public void forceActionPerformed()
    {
        if (attributeEditor != null) {
            attributeEditor.actionPerformed(null);
        }
    }

    /**
     * Only the four text editors keep an original value; checkbox changes have no baseline and are
     * reported at once.
     */
    public void resetOrigValues()
    {
        usernameEditor.resetOrigValue();
        passwordEditor.resetOrigValue();
        personalEditor.resetOrigValue();
        addressEditor.resetOrigValue();
    }

    /**
     * Controls individual attribute.
     */
    public class AttributeEditor extends JPanel
        implements ActionListener, FocusListener, DocumentListener
    {
        int type;
        JTextField field;
        /**
         * The baseline that reportChanges compares against, set from the Account at construction
         * and again by resetOrigValue.
         */
        String origValue;

        public AttributeEditor(int type, String description, String value)
        {
            this.type = type;
            origValue = value;

            setBorder(BorderFactory.createCompoundBorder(
                       BorderFactory.createTitledBorder(description),
                           BorderFactory.createEmptyBorder(5, 5, 5, 5))); 
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            switch (type) {
            case Attribute.USERNAME:
                field = new UsernameField(value, 32, 0);
                // The login name is shown but cannot be edited here.
                field.setEditable(false);
                break;
            case Attribute.PASSWORD:
                field = new PasswordField(value, 256);
                break;
            case Attribute.PERSONAL:
                field = new JTextField(value);
                break;
            case Attribute.ADDRESS:
                field = new EmailAddressField(value, 256);
                break;
            }

            // Only allow these to be scrunched together vertically.
            field.setMaximumSize(new Dimension(field.getMaximumSize().width,
                                               field.getPreferredSize().height));

            field.addActionListener(this);
            field.addFocusListener(this);
            field.getDocument().addDocumentListener(this);
            add(field);
        }

        public String getValue()
        {
            String value = null;
            switch (type) {
            case Attribute.USERNAME:
            case Attribute.PERSONAL:
            case Attribute.ADDRESS:
                value = field.getText();
                break;
            case Attribute.PASSWORD:
                // The cast relies on PASSWORD fields being built as PasswordField, which must be a
                // JPasswordField for getPassword to work.
                value = new String(((JPasswordField) field).getPassword());
                break;
            }
            return value;
        }

        public void resetOrigValue()
        {
            origValue = getValue();
        }

        public void actionPerformed(ActionEvent e)
        {
            updateAccount(type);
            reportChanges();
        }

        public void focusGained(FocusEvent e)
        {
            // Records which editor to flush in forceActionPerformed.
            attributeEditor = this;
        }

        public void focusLost(FocusEvent e)
        {
            updateAccount(type);
            reportChanges();
        }

        /**
         * Reports only when the text differs from the baseline, so with an original of "bob",
         * typing "bobx" reports, but deleting back to "bob" sends nothing. A null change object
         * suppresses the report.
         */
        protected void reportChanges()
        {
            if (!getValue().equals(origValue)) {
                if (change != null) {
                    viewer.attributeChanged(change); 
                }
            }
        }

        public Dimension getMaximumSize()
        {
            // Only allow this to be scrunched together vertically.
            return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
        }

        public void changedUpdate(DocumentEvent e) {}

        /**
         * Insert and remove fire on every keystroke, which gives the viewer early notice of an
         * edit although the Account is not updated yet.
         */
        public void insertUpdate(DocumentEvent e)
        {
            reportChanges();
        }

        public void removeUpdate(DocumentEvent e)
        {
            reportChanges();
        }
    }

    /**
     * Keys shared by updateAccount, AttributeEditor construction and getValue.
     */
    protected interface Attribute {
        static final int USERNAME =0;
        static final int PASSWORD =1;
        static final int PERSONAL =2;
        static final int ADDRESS =3;
    }

    public class TypeEditor extends JPanel
        implements ItemListener
    {
        JCheckBox button;

        public TypeEditor(boolean isReadOnly)
        {
            setBorder(BorderFactory.createCompoundBorder(
                               BorderFactory.createTitledBorder("Permissions"),
                                                   BorderFactory.createEmptyBorder(0, 5, 0, 0))); 
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            button = new JCheckBox("Read Only");
            // The listener is attached before setSelected, so a read-only account fires
            // itemStateChanged while the editor is still being built, which sets the type again
            // and calls attributeChanged.
            button.addItemListener(this);
            button.setSelected(isReadOnly);
            add(button);
        }

        public void itemStateChanged(ItemEvent e)
        {
            if (button.isSelected()) {
                account.setType("readonly");
            } else {
                // A null type clears the read-only marking.
                account.setType(null);
            }
            viewer.attributeChanged(change);
        }

        public Dimension getMaximumSize()
        {
            // Only allow this to be scrunched together vertically.
            return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
        }
    }

    public class SignOffEditor extends JPanel
        implements ItemListener
    {
        JCheckBox button;

        public SignOffEditor(boolean signOff)
        {
            setBorder(BorderFactory.createCompoundBorder(
                               BorderFactory.createTitledBorder("Other"),
                                                   BorderFactory.createEmptyBorder(0, 5, 0, 0)));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            button = new JCheckBox("Delete Requires Sign-Off");
            // As in TypeEditor, the listener is attached before setSelected, so an account already
            // needing sign-off reports a change during construction.
            button.addItemListener(this);
            button.setSelected(signOff);
            add(button);
        }

        public void itemStateChanged(ItemEvent e)
        {
            // Stored as the strings "true" or "false", the same form the constructor reads back.
            account.setAttribute(SIGNOFF, (button.isSelected() ? "true" : "false"));
            viewer.attributeChanged(change);
        }

        public Dimension getMaximumSize()
        {
            // Only allow this to be scrunched together vertically.
            return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
        }
    }

    public class MonitorNotifyEditor extends JPanel
        implements ItemListener
    {
        JCheckBox button;

        public MonitorNotifyEditor(boolean notify)
        {
            setBorder(BorderFactory.createCompoundBorder(
                          BorderFactory.createTitledBorder("Monitors"),
                                  BorderFactory.createEmptyBorder(0, 5, 0, 0)));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            button = new JCheckBox("Send me email when Monitors go offline");
            button.setSelected(notify);
            add(button);
            // The listener is attached after setSelected, so the initial state does not count as a
            // change.
            button.addItemListener(this);
        }

        public void itemStateChanged(ItemEvent e)
        {
            account.setMonitorNotify(button.isSelected());
            viewer.attributeChanged(change);
        }

        public Dimension getMaximumSize()
        {
            // Only allow this to be scrunched together vertically.
            return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
        }
    }

    public class JobSubmitEditor extends JPanel
        implements ItemListener
    {
        JCheckBox button;
        
        public JobSubmitEditor(boolean simple)
        {
            setBorder(BorderFactory.createCompoundBorder(
                          BorderFactory.createTitledBorder("Submit Job"),
                                  BorderFactory.createEmptyBorder(0, 5, 0, 0))); 
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            button = new JCheckBox("Use Simple Job Submit Window");
            button.setSelected(simple);
            add(button);
            // The listener is attached after the initial state is set, so only user clicks reach
            // itemStateChanged.
            button.addItemListener(this);
        }

        public void itemStateChanged(ItemEvent e)
        {
            account.setSimpleJobSubmit(button.isSelected());
            viewer.attributeChanged(change);
        }

        public Dimension getMaximumSize()
        {
            // Only allow this to be scrunched together vertically.
            return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
        }
    }

    /**
     * The border title comes from account.toString(), so call this after edits that alter that
     * text for the title to follow them.
     */
    public void updateEditorBorder()
    {
        titleBorder.setTitle(account.toString());
        repaint();
    }

}
