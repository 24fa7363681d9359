package net.sylerix.ui;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.User;

/**
 * The Manage Factories window: the factory tree of the logged-in user in a UserViewer, with a
 * toolbar for save, cut, copy, paste, delete, find, preview and help. It implements the viewer's
 * Context by forwarding each call to the servlet client at this window's document base.
 */
public class UserApplet extends FFWindow implements UserViewer.Context, WindowListener
{
    UserViewer viewer = null;
    User user = null;
    Action save = null;
    String username = "";

    static boolean debugHttp;

    public UserApplet()
    {
        super(FlipFactoryMain.getAppName() + " Factories", 700, 520);

        // Read from the system preferences each time a window is built; only "true", in any case,
        // turns the HTTP timing messages on. The flag is static, so all windows share it.
        debugHttp = Preferences.systemRoot().node("/net/sylerix/ui").get("http_debug", "false").equalsIgnoreCase("true");

        // Closing is handled in windowClosing so unsaved changes can be saved first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);

        // init must run first: it sets username, which restoreWindowPos uses as the key. When the
        // account cannot be read, username stays "".
        init();

        // Position and size are saved under the same user and "factories" keys in dispose.
        Utils.restoreWindowPos(username, "factories", this);
    }

    public void init()
    {
        Utils.setLookAndFeel();

        Container contentPane = getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.setBackground(Utils.backColor);

        JLabel hdr = new JLabel(new ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_hdr_factories.gif")));
        // BoxLayout lines children up by these alignment values, so every child here uses 0 (left
        // or top); a different value would shift it against its neighbours.
        hdr.setAlignmentX(0.0f);
        contentPane.add(hdr);

        JPanel row = new JPanel();
        row.setAlignmentX(0.0f);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

        JLabel side = new JLabel(new ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_left_side.gif")));
        side.setAlignmentY(0.0f);
        row.add(side);

        JPanel col = new JPanel();
        col.setAlignmentY(0.0f);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

        // The viewer's parent is the content pane: its upgrade dialog finds this window three
        // parents above it (layered pane, root pane, frame).
        viewer = new UserViewer(contentPane, this);
        viewer.setAlignmentX(0.0f);

        save = new SaveAction("Save", Resource.loadIcon("toolbarButtonGraphics/general/Save16.gif"));
        // An enabled save means unsaved changes: SaveAction disables it after a successful save
        // and windowClosing reads it, so it starts disabled.
        save.setEnabled(false);
        viewer.setSaveAction(save);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(0.0f);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);

        toolBar.add(new TToolBarButton(save));
        toolBar.addSeparator();
        toolBar.add(new TToolBarButton(viewer.getCutAction()));
        toolBar.add(new TToolBarButton(viewer.getCopyAction()));
        toolBar.add(new TToolBarButton(viewer.getPasteAction()));
        toolBar.addSeparator();
        toolBar.add(new TToolBarButton(viewer.getDeleteAction()));
        toolBar.addSeparator();
        toolBar.add(new TToolBarButton(viewer.getFindAction()));
        toolBar.addSeparator();
        toolBar.add(new TToolBarButton(viewer.getPreviewAction()));
        toolBar.addSeparator();
        toolBar.add(new TToolBarButton(viewer.getDisplayHelpAction()));

        panel.add(toolBar);
        // The glue takes the spare width so the toolbar stays at the left.
        panel.add(Box.createHorizontalGlue());

        col.add(panel);
        col.add(viewer);
        row.add(col);
        contentPane.add(row);

        contentPane.validate();

        // The user is the session's logged-in account. If it cannot be read, the error has been
        // reported and the window stays empty.
        try
        {
            if (debugHttp) System.out.println("(ctor) calling getUser: " + new java.util.Date());
            user = HttpServletClient.getUser(context, getDocumentBase());
            if (debugHttp) System.out.println("getUser returned: " + new java.util.Date() + "\n");
            // username is set only after getUser returns; if it throws, user stays null, and save,
            // close and dispose then skip the viewer.
            username = user.getUserName();
            viewer.open(user);
        }
        catch (IOException e)
        {
            System.out.println("Manage Factories: unable to get the account: " + e.toString());
        }
    }

    /**
     * Closes the help and manual viewers and saves the window position before the window is
     * released.
     */
    public void dispose()
    {
        // The viewers are only closed when an account was opened.
        if (user != null)
        {
            viewer.closeHelpViewer();
            viewer.closeManualViewer();
        }
        // Saved even when no account was read, under the "" user.
        Utils.saveWindowPos(username, "factories", this);
        // Clears the shared reference so a later request opens a fresh factories window.
        FlipFactoryMain.manageFactories = null;
        super.dispose();
    }

    /**
     * Saves the user's factories on the server. A null event is accepted, as the viewer's
     * saveFirst passes one. The action stays enabled when the checks or the save fail.
     */
    public class SaveAction extends AbstractAction
    {
        public SaveAction(String name, ImageIcon icon)
        {
            super(name, icon);
        }

        public void actionPerformed(ActionEvent event)
        {
            // Without an account, or when the viewer declines, nothing is sent and the action
            // stays enabled.
            if (user == null || !viewer.okayToSave())
                return;
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try
            {
                HttpServletClient.putUser(context, getDocumentBase(), user);
                // Disabled only after the put returns, so a failed save leaves the changes marked
                // unsaved.
                setEnabled(false);
            }
            catch (IOException e)
            {
                // HttpServletClient has already shown the server's error.
                System.out.println("Manage Factories: save failed: " + e.toString());
            }
            finally
            {
                // In finally so the wait cursor is cleared when the save fails too.
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }

                    //----------------------------------------------
                    //      UserViewer.Context interface
                    //----------------------------------------------
    public Capability getCapability() throws IOException
    {
        return HttpServletClient.getCapability(context, getDocumentBase());
    }

    public ImageIcon getPreview(net.sylerix.mdml.Container source, String preference, int slot, int session)
    {
        return HttpServletClient.getPreview(getDocumentBase(), source, preference, slot, session);
    }

    public FileSystemView getFileSystemView(Protocol protocol)
    {
        // If the protocol view can't be built, the local file system view is used instead, so
        // browsing still works.
        try
        {
            return new ProtocolFileSystemView(getDocumentBase(), protocol);
        }
        catch (IOException ie)
        {
            return FileSystemView.getFileSystemView();
        }
    }

    public Element[] getHosts() throws IOException
    {
        return HttpServletClient.getHosts(context, getDocumentBase());
    }

    public String getManual(String manual) throws IOException
    {
        return HttpServletClient.getManual(getDocumentBase(), manual);
    }

    public boolean isFeatureLicensed(String feature) throws IOException
    {
        return HttpServletClient.isFeatureLicensed(getDocumentBase(), feature);
    }

    public long getMonitorRecoveryTime(String accountName, String factoryName, String monitorName) throws IOException
    {
        return HttpServletClient.getMonitorRecoveryTime(getDocumentBase(), accountName, factoryName, monitorName);
    }

    public void putPref(String path, String name, String value) throws IOException
    {
        HttpServletClient.putPref(getDocumentBase(), path, name, value);
    }

    public String getPref(String path, String name, String defaultValue) throws IOException
    {
        return HttpServletClient.getPref(getDocumentBase(), path, name, defaultValue);
    }

                    //----------------------------------------------
                    //      WindowListener interface
                    //----------------------------------------------
    public void windowOpened(WindowEvent e)
    {}

    /**
     * Closes the window. With unsaved changes the user is asked to save first: Yes saves and
     * closes, No closes without saving, and a save that fails keeps the window open.
     */
    public void windowClosing(WindowEvent e)
    {
        // The order of the && matters: saveFirst is only asked when an account is open, and
        // save.isEnabled() is read after it, once a successful save has cleared it. A failed save
        // leaves it enabled, so the window stays open.
        if (user != null && viewer.saveFirst("Save the changes to your factories before closing?") && save.isEnabled())
            return;
        dispose();
    }

    public void windowClosed(WindowEvent e)
    {}

    public void windowIconified(WindowEvent e)
    {}

    public void windowDeiconified(WindowEvent e)
    {}

    public void windowActivated(WindowEvent e)
    {}

    public void windowDeactivated(WindowEvent e)
    {}
}
