/*
 * Shows a user's dub list as a single-selection table that is refilled each time the shared Swing
 * timer fires, with a toolbar of actions on the selected message and a filter text field. On every
 * timer tick, actionPerformed fetches the messages through the Context using the current filter
 * text and loads them into the table model. It also rewrites the entry, duplicate and active-file
 * labels. Each selection change looks the chosen message up again to decide which of the history,
 * open and resubmit actions are enabled. Those actions open dialogs tracked per message uuid in
 * separate dialog lists. close dismisses those dialogs and the help viewer and detaches the panel
 * from the timer the constructor registered on.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.User;

/**
 * The panel is its own listener for the Apply button, the timer, table selection, table mouse
 * clicks, filter document edits and filter key presses, so actionPerformed has to tell its sources
 * apart.
 */
public class DublistViewer extends JPanel implements Viewer, ActionListener, ListSelectionListener, MouseListener, DocumentListener, KeyListener
{
    Container parent;
    Context context;

    private User user;
    private Capability capability;
    private String username;

    private JLabel entries;
    private JLabel activeFiles;
    private DublistMessageTableModel model;
    private TTable table;
    private JTextField isciFilter;
    private JButton apply;
    /**
     * Shared timer that drives the refresh; the constructor adds this panel as a listener and
     * close removes it again.
     */
    private Timer timer;

    /**
     * Passed as the force argument of getDubListMessages, so only the first fetch that completes
     * is forced; it stays true if that first fetch throws.
     */
    private boolean firstTime = true;

    HelpViewer helpViewer;
    private AbstractAction history;
    private AbstractAction open;
    private AbstractAction resubmit;
    private AbstractAction showHelpViewer;

    /**
     * Each list maps a message uuid to the dialog opened for it, so an action can reuse a dialog
     * that is already shown for the same message.
     */
    private DialogList historyDialogs = new DialogList();
    private DialogList openDialogs = new DialogList();
    private DialogList resubmitDialogs = new DialogList();

    public DublistViewer(Container parent, Context context, String username, Timer timer)
    {
        super();

        this.parent = parent;
        this.context = context;
        this.username = username;
        this.timer = timer;

        String prefix = "toolbarButtonGraphics/general/";

        // All three message actions start disabled; valueChanged enables them once exactly one row
        // is selected and the message qualifies.
        history = new HistoryAction("History/Status", Resource.loadIcon(prefix + "Zoom16.gif"));
        history.setEnabled(false);
        open = new OpenAction("Open", Resource.loadIcon(prefix + "Open16.gif"));
        open.setEnabled(false);
        resubmit = new ResubmitAction("Resubmit/Forward", Resource.loadIcon(prefix + "SendMail16.gif"));
        resubmit.setEnabled(false);
        helpViewer = new HelpViewer(this, "Dub List Help", "net/sylerix/ui/DublistViewer.html", username, "dublist_help");
        showHelpViewer = new ShowHelpViewer("Dub List Help", Resource.loadIcon(prefix + "Help16.gif"));

        // The user and the capability are passed on to every dialog opened from here; without
        // them the viewer is not built.
        try
        {
            user = context.getUser();
        }
        catch (IOException e)
        {
            System.out.println("MessagesViewer: " + e.toString());
            throw new RuntimeException(e.toString(), e);
        }

        try
        {
            capability = context.getCapability();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString(), e);
        }

        setBorder(BorderFactory.createEmptyBorder(2, 2, 7, 7));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel table_panel = new JPanel();
        table_panel.setLayout(new BoxLayout(table_panel, BoxLayout.Y_AXIS));

        JPanel label_panel = new JPanel();
        label_panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        label_panel.setLayout(new BoxLayout(label_panel, BoxLayout.X_AXIS));
        label_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel label = new JLabel("Dub List Status for \"" + username + "\"");
        label_panel.add(label);
        label_panel.add(Box.createHorizontalGlue());
        entries = new JLabel();
        entries.setHorizontalAlignment(SwingConstants.RIGHT);
        label_panel.add(entries);
        table_panel.add(label_panel);

        JPanel tool_panel = new JPanel();
        tool_panel.setLayout(new BoxLayout(tool_panel, BoxLayout.X_AXIS));
        tool_panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        tool_panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JToolBar tool_bar = new JToolBar();
        tool_bar.setFloatable(false);

        tool_bar.add(new TToolBarButton(history));
        tool_bar.addSeparator();
        tool_bar.add(new TToolBarButton(open));
        tool_bar.addSeparator();
        tool_bar.add(new TToolBarButton(resubmit));
        tool_bar.addSeparator();
        tool_bar.add(new TToolBarButton(showHelpViewer));

        tool_panel.add(tool_bar);
        tool_panel.add(Box.createHorizontalStrut(20));
        JLabel isci_label = new JLabel("ISCI Filter: ");
        tool_panel.add(isci_label);
        // A fixed 100x22 preferred and maximum size keeps the horizontal BoxLayout from stretching
        // the filter field across the toolbar row.
        isciFilter = new DeniedField("", "~`!@#$%^&*()+={}[]|\\\"':;<>,?/", 32)
        {
            @Override
            public Dimension getPreferredSize()
            {
                return new Dimension(100, 22);
            }

            @Override
            public Dimension getMaximumSize()
            {
                return new Dimension(100, 22);
            }
        };
        // Any edit enables Apply, and pressing Enter in the field clicks it.
        isciFilter.getDocument().addDocumentListener(this);
        isciFilter.addKeyListener(this);
        tool_panel.add(isciFilter);
        tool_panel.add(Box.createHorizontalStrut(5));
        apply = new JButton("Apply")
        {
            @Override
            public Dimension getPreferredSize()
            {
                return new Dimension(65, 22);
            }

            @Override
            public Dimension getMaximumSize()
            {
                return new Dimension(65, 22);
            }
        };
        // Apply starts disabled and is disabled again when clicked; clicking it does not refetch
        // by itself, because the next timer tick reads the current filter text.
        apply.setEnabled(false);
        apply.addActionListener(this);
        tool_panel.add(apply);
        tool_panel.add(Box.createHorizontalGlue());
        activeFiles = new JLabel();
        activeFiles.setHorizontalAlignment(SwingConstants.RIGHT);
        tool_panel.add(activeFiles);
        table_panel.add(tool_panel);

        // The model starts empty; the first rows arrive on the first timer tick.
        model = new DublistMessageTableModel(new Message[0], context);
        table = new TTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(this);

        // Column 4 gets no renderer here, and column 6 uses the status renderer instead of the dub
        // list one.
        table.getColumnModel().getColumn(0).setCellRenderer(new DublistTableCellRenderer());
        table.getColumnModel().getColumn(1).setCellRenderer(new DublistTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DublistTableCellRenderer());
        table.getColumnModel().getColumn(3).setCellRenderer(new DublistTableCellRenderer());
        table.getColumnModel().getColumn(5).setCellRenderer(new DublistTableCellRenderer());
        table.getColumnModel().getColumn(6).setCellRenderer(new StatusTableCellRenderer());

        JScrollPane table_scroller = new JScrollPane(table);
        table_scroller.setAlignmentX(Component.LEFT_ALIGNMENT);

        table_panel.add(table_scroller);
        add(table_panel);

        // From here on, every tick of the shared timer runs actionPerformed until close removes
        // this listener.
        timer.addActionListener(this);
    }

    /**
     * Delegates to Utils with a one-table array; the format of the width strings is defined there,
     * and setColumnWidths accepts the same format.
     */
    public String [] getColumnWidths()
    {
        return Utils.getColumnWidths(new JTable [] { table });
    }

    public void setColumnWidths(String [] widths)
    {
        Utils.setColumnWidths(new JTable [] { table }, widths);
    }

    /**
     * A null event is accepted, so the method can be called directly to recompute the action
     * states; events still adjusting are skipped. History needs one selected row with a non-null
     * uuid. Open also needs the message, fetched again by uuid, to have a "complete" action in its
     * status. Resubmit also needs at least one content with a resubmit source instance or an
     * original instance. If getMessage throws, history stays enabled because its flag was set
     * first, while open and resubmit stay disabled.
     */
    public void valueChanged(ListSelectionEvent event)
    {
        if ((event != null) && event.getValueIsAdjusting())
            return;

        boolean historyEnable = false;
        boolean openEnable = false;
        boolean resubmitEnable = false;

        if (table.getSelectedRowCount() == 1)
        {
            // The selected view row is used directly as an index into the model items, so this
            // relies on the table showing rows in model order.
            String uuid = ((Message)model.getItems()[table.getSelectedRow()]).getUuid();
            try
            {
                if (uuid != null)
                {
                    historyEnable = true;
                    Message message = context.getMessage(uuid);
                    if ((message != null) && (message.getStatus().getAction("complete") != null))
                    {
                        openEnable = true;

                        Content[] contents = message.getParcel().getContents();
                        for (int i = 0; i < contents.length; i++)
                        {
                            if (contents[i].getResubmitSourceInstance() != null)
                            {
                                resubmitEnable = true;
                                break;
                            }
                            if (contents[i].getOriginalInstance() != null)
                            {
                                resubmitEnable = true;
                                break;
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                System.out.println("ListSelectionListener:valueChanged - getMessage failed");
            }
        }

        history.setEnabled(historyEnable);
        open.setEnabled(openEnable);
        resubmit.setEnabled(resubmitEnable);
    }

    /**
     * A double click opens the history dialog, but only when valueChanged has enabled that action;
     * the null event is fine because HistoryAction ignores it.
     */
    public void mouseClicked(MouseEvent event)
    {
        if ((event.getClickCount() == 2) && history.isEnabled())
            history.actionPerformed(null);
    }

    public void mouseEntered(MouseEvent event)
    {
    }

    public void mouseExited(MouseEvent event)
    {
    }

    public void mousePressed(MouseEvent event)
    {
    }

    public void mouseReleased(MouseEvent event)
    {
    }

    /**
     * Attribute-only document changes leave Apply as it is; only text insertions and removals
     * enable it.
     */
    public void changedUpdate(DocumentEvent event)
    {
    }

    public void insertUpdate(DocumentEvent event)
    {
        apply.setEnabled(true);
    }

    public void removeUpdate(DocumentEvent event)
    {
        apply.setEnabled(true);
    }

    public void keyPressed(KeyEvent event)
    {
        // doClick delivers an ActionEvent whose source is apply, so actionPerformed treats Enter
        // exactly like a click.
        if (event.getKeyCode() == KeyEvent.VK_ENTER)
            (apply).doClick();
    }

    public void keyReleased(KeyEvent event)
    {
    }

    public void keyTyped(KeyEvent event)
    {
    }

    /**
     * Serves both the Apply button, which only disables itself, and the timer, which performs the
     * refresh. For example, a filter of "AB" matching 3 of 40 messages, with 1 duplicate, gives
     * "3/40 entries in Dub List (1 duplicate entries found)" in blue. With an empty filter and no
     * duplicates it gives "40 entries in Dub List" in black. An IOException stops the refresh at
     * the failing call and leaves earlier updates in place until the next tick.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object object = e.getSource();
        if (object == apply)
            apply.setEnabled(false);
        if (object == timer)
        {
            try
            {
                String filter = isciFilter.getText();

                Element[] messages = context.getDubListMessages(username, isciFilter.getText(), firstTime);

                // Cleared only after the fetch succeeded, so a failed first fetch is forced again
                // on the next tick.
                firstTime = false;

                model.setMessages(messages);

                String entriesText = "" + messages.length;
                if (filter.length() > 0)
                    entriesText += "/" + context.getDubListMessageCount(username);
                entriesText += " entries in Dub List";
                int count = model.duplicateCount();
                if (count > 0)
                    entriesText += " (" + count + " duplicate entries found)";
                entries.setForeground(count > 0 ? Color.BLUE : Color.BLACK);
                entries.setText(entriesText);

                activeFiles.setText("" + context.getDubListFileCount(username) + " Dub List file(s) active");
            }
            catch (IOException e2)
            {
            }
        }
    }

    /**
     * Closes the help viewer and every dialog opened from the three actions, then stops further
     * timer refreshes of this panel.
     */
    public void close()
    {
        helpViewer.close();
        historyDialogs.closeDialogs();
        openDialogs.closeDialogs();
        resubmitDialogs.closeDialogs();
        timer.removeActionListener(this);
    }

    /**
     * Repaints the table from the rows it already holds; no new fetch happens until the next timer
     * tick.
     */
    public void attributeChanged(Object entity)
    {
        model.fireTableDataChanged();
    }

    public void childStructureChanged()
    {
    }

    public void parentStructureChanged()
    {
    }

    /**
     * Opens a progress dialog for the selected message, fetched by uuid from the first host the
     * context returns, or shows the dialog already open for that uuid. The event is not used, so
     * the action can be invoked with null.
     */
    public class HistoryAction extends AbstractAction
    {
        public HistoryAction(String label)
        {
            super(label);
        }

        public HistoryAction(String label, Icon icon)
        {
            super(label, icon);
        }

        public void actionPerformed(ActionEvent e)
        {
            int row = table.getSelectedRow();

            if (row < 0)
                return;

            try
            {
                String uuid = ((Message)model.getItems()[row]).getUuid();
                if (historyDialogs.displayExistingDialog(uuid))
                    return;

                // Always the first entry of getHosts; the same host object is passed to the
                // dialog.
                Host host = (Host)context.getHosts()[0];

                Message message = context.getMessage(host, ((Message)model.getItems()[row]).getUuid());

                JDialog messageDialog = new MessageProgressDialog(FFWindow.getFrameForComponent(parent), context, host, capability, message, user);
                historyDialogs.addDialogToList(uuid, messageDialog);
                messageDialog.setVisible(true);
            }
            catch (IOException e2)
            {
                System.out.println("getMessage failed");
            }
        }
    }

    /**
     * Opens a detail dialog for the selected message, fetched by uuid alone, or reuses the one
     * already listed for that uuid.
     */
    public class OpenAction extends AbstractAction
    {
        public OpenAction(String label)
        {
            super(label);
        }

        public OpenAction(String label, Icon icon)
        {
            super(label, icon);
        }

        public void actionPerformed(ActionEvent e)
        {
            int row = table.getSelectedRow();

            if (row < 0)
                return;

            try
            {
                String uuid = ((Message)model.getItems()[row]).getUuid();
                if (openDialogs.displayExistingDialog(uuid))
                    return;

                Message message = context.getMessage(uuid);

                JDialog messageDialog = new MessageDetailDialog(FFWindow.getFrameForComponent(parent), context, capability, message, user);
                openDialogs.addDialogToList(uuid, messageDialog);
                messageDialog.setVisible(true);
            }
            catch (IOException e2)
            {
                System.out.println("getMessage failed");
            }
        }
    }

    /**
     * Opens a forward dialog for the selected message, or reuses the one already listed for that
     * uuid; valueChanged enables it only for messages with resubmittable contents.
     */
    public class ResubmitAction extends AbstractAction
    {
        public ResubmitAction(String label)
        {
            super(label);
        }

        public ResubmitAction(String label, Icon icon)
        {
            super(label, icon);
        }

        public void actionPerformed(ActionEvent e)
        {
            int row = table.getSelectedRow();

            if (row < 0)
                return;

            try
            {
                String uuid = ((Message)model.getItems()[row]).getUuid();
                if (resubmitDialogs.displayExistingDialog(uuid))
                    return;

                Message message = context.getMessage(uuid);

                TrafficForwardDialog messageDialog = new TrafficForwardDialog(FFWindow.getFrameForComponent(parent), context, capability, message, user);
                resubmitDialogs.addDialogToList(uuid, messageDialog);
                messageDialog.setVisible(true);
            }
            catch (IOException e2)
            {
                System.out.println("getMessage failed");
            }
        }
    }

    public class ShowHelpViewer extends AbstractAction
    {
        public ShowHelpViewer(String name, Icon icon)
        {
            super(name, icon);
        }

        /**
         * Shows the help viewer built once in the constructor; close disposes of it.
         */
        public void actionPerformed(ActionEvent e)
        {
            helpViewer.displayViewer();
        }
    }

    /**
     * Extra lookups this viewer needs beyond MessagesViewerContext: dub list counts and messages
     * per user name, host-specific message fetch and the host list.
     */
    public static interface Context extends MessagesViewerContext
    {
        public int getDubListFileCount(String name) throws IOException;
        public int getDubListMessageCount(String name) throws IOException;
        public Element[] getDubListMessages(String name, String matchPattern, boolean force) throws IOException;
        public Message getMessage(Host host, String uuid) throws IOException;
        public Element[] getHosts() throws IOException;
        public void setCurrentHost(Host host);
    }
}
