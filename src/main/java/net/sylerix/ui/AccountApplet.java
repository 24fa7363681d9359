/*
 * Builds and runs the account administration window, which hosts an AccountViewer and serves as
 * its Context, so that every account or preference request the viewer makes goes to
 * HttpServletClient using this window's document base. The constructor calls init to build the
 * layout and the viewer, then restores the saved position and column widths. After each create,
 * update or delete it calls FlipFactoryMain.refreshAccounts. Closing is routed through
 * windowClosing, which asks about unsaved changes before dispose saves the position again and
 * clears FlipFactoryMain.adminAccounts.
 */
package net.sylerix.ui;

import java.awt.Container;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.User;

public class AccountApplet extends FFWindow
    implements net.sylerix.ui.AccountViewer.Context, WindowListener
{
    /**
     * Stays null until init runs, so nothing may touch it before init returns.
     */
    AccountViewer viewer = null;

    public AccountApplet()
    {
	super(FlipFactoryMain.getAppName() + " Accounts", 668, 445); 
        // Disabling the default close lets windowClosing decide whether the window really goes
        // away when there are unsaved changes.
        setDefaultCloseOperation(FFWindow.DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
	// Must run before the next two lines, because init is what creates the viewer that gets the
	// restored column widths.
	init();
        // Uses the same "admin" and "accounts" keys that dispose saves under, so each session
        // reopens at its last size, position and widths.
        String[] colWidths = Utils.restoreWindowPos("admin", "accounts", this);
        viewer.setColumnWidths(colWidths);
    }

    /**
     * Stacks a header image over a row that holds a side image and a column; the column holds the
     * toolbar above the viewer.
     */
    public void init()
    {
        Utils.setLookAndFeel();

        Container contentPane = getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.setBackground(net.sylerix.ui.Utils.backColor);

        JLabel hdr =
            new JLabel(new ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_hdr_admin.gif")));
        // Alignment 0 pins each child to the left or top edge in its BoxLayout, so the images and
        // panels line up instead of centring.
        hdr.setAlignmentX(0.0f);
        contentPane.add(hdr);

        JPanel row = new JPanel();
        row.setAlignmentX(0.0f);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

        JLabel side =
            new JLabel(new ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_left_side.gif")));
        side.setAlignmentY(0.0f);
        row.add(side);

        JPanel col = new JPanel();
        col.setAlignmentY(0.0f);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

        // The viewer is handed the column it will live in and this window as its Context for
        // server calls.
        viewer = new AccountViewer(col, this);
        viewer.setAlignmentX(0.0f);

	JPanel panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
	panel.setAlignmentX(0.0f);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);

        toolBar.add(new TToolBarButton(viewer.getSaveAction()));
        toolBar.addSeparator();
        toolBar.add(new TToolBarButton(viewer.getDeleteAction()));
        toolBar.addSeparator();
        toolBar.add(new TToolBarButton(viewer.getNewAction()));
        toolBar.addSeparator();
        toolBar.add(new TToolBarButton(viewer.getExportAction()));
        toolBar.addSeparator();
        toolBar.add(new TToolBarButton(viewer.getCreateFilesAction()));
        toolBar.addSeparator();
        toolBar.add(new TToolBarButton(viewer.getShowHelpAction()));

	panel.add(toolBar);
        // The glue takes up the spare width, which keeps the toolbar buttons packed at the left.
        panel.add(Box.createHorizontalGlue());

        col.add(panel);
        col.add(viewer);
        row.add(col);
        contentPane.add(row);   

        contentPane.validate();
    }

    /**
     * Closes the viewer's help window and saves geometry before the frame is released; clearing
     * adminAccounts signals that the window is gone.
     */
    public void dispose()
    {
        viewer.closeHelpViewer();
        Utils.saveWindowPos("admin", "accounts", this,
                            viewer.getColumnWidths());
        FlipFactoryMain.adminAccounts = null;
        super.dispose();
    }

    public boolean isSavePending()
    {
        return viewer.isSavePending();
    }

    /**
     * These methods are synchronized on the window, so server requests made through it run one at
     * a time.
     */
    public synchronized Element[] getAccounts()
        throws IOException
    {
        return HttpServletClient.getAccounts(getDocumentBase());
    }

    public synchronized void newAccount(Account acct)
        throws IOException
    {
        HttpServletClient.newAccount(getDocumentBase(), acct);
        // The refresh runs only if the request returned normally, because an IOException skips it.
        FlipFactoryMain.refreshAccounts();
    }

    public synchronized void putAccount(Account acct)
        throws IOException
    {
        HttpServletClient.putAccount(getDocumentBase(), acct);
        FlipFactoryMain.refreshAccounts();
    }

    public synchronized void removeAccount(Account acct)
        throws IOException
    {
        HttpServletClient.removeAccount(this, getDocumentBase(), acct);
        FlipFactoryMain.refreshAccounts();
    }

    public synchronized String createUserJobStatusFiles(Account acct)
        throws IOException
    {
        return HttpServletClient.createUserJobStatusFiles(this, getDocumentBase(), acct);
    }

    public synchronized User getUser(String loginname)
        throws IOException
    {
        return HttpServletClient.getUser(context, getDocumentBase(), loginname);
    }

    public void putPref(String pref, String key, String value)
        throws IOException
    {
        HttpServletClient.putPref(getDocumentBase(), pref, key, value);
    }
    
    public String getPref(String pref, String key, String defaultValue)
        throws IOException
    {
        return HttpServletClient.getPref(getDocumentBase(), pref, key, defaultValue);
    }

    public void windowOpened(WindowEvent e)
    {}

    /**
     * Closes the window, asking first if there are unsaved changes.
     */
    public void windowClosing(WindowEvent e)
    {
        if (isSavePending()) {
            if (JOptionPane.showConfirmDialog(this, "You have unsaved changes, close anyway?",
                                              "Warning", JOptionPane.YES_NO_OPTION) !=
                JOptionPane.YES_OPTION) {
                return;
            }
        }
        dispose();
    }

    /**
     * The empty handlers below exist only to satisfy WindowListener.
     */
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
