/*
 * A window that hosts a SubmitPanel and serves as its Context by forwarding each request to
 * HttpServletClient against getDocumentBase(). The constructor builds the layout in init, looks up
 * the user name, and restores the window position and column widths saved for that user under
 * "submit". dispose closes the help viewer, saves the same settings back, and clears
 * FlipFactoryMain.manualSubmit. The layout stacks a header image above a row holding a left-side
 * image and the submit area, which has a help toolbar on top.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.net.InetAddress;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.User;

/**
 * Window used to submit a message to a pipeline.
 *
 */
public class SubmitApplet extends FFWindow implements SubmitPanel.Context {

    /**
     * Stays "" if the user lookup fails. The same value keys both restoring and saving window
     * settings.
     */
    String username = "";
    SubmitPanel submitPanel = null;

    public SubmitApplet() {
        super(FlipFactoryMain.getAppName() + " Submit", 510, 590);
        // init must run first because it creates submitPanel, which receives the restored column
        // widths below.
        init();
        try {
            // A failed lookup is ignored and the window opens with the empty username.
            username = HttpServletClient.getUser(null, getDocumentBase()).getUserName();
        } catch (IOException ioe) {
        }
        String[] columnWidths = Utils.restoreWindowPos(username, "submit", SubmitApplet.this);
        submitPanel.setColumnWidths(columnWidths);

    }

    public void init() {
        Utils.setLookAndFeel();
        Container contentPane = getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.setBackground(Utils.backColor);

        // Images are loaded from the classpath, relative to the package's images folder.
        JLabel headerArea = new JLabel(new ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_hdr_submit.gif")));
        // An alignment of 0 makes each BoxLayout line its children up along the left or top edge.
        headerArea.setAlignmentX(0.0f);
        contentPane.add(headerArea);

        JPanel contentArea = new JPanel();
        contentArea.setAlignmentX(0.0f);
        contentArea.setLayout(new BoxLayout(contentArea, BoxLayout.X_AXIS));
        JLabel leftArea = new JLabel(new ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_left_side.gif")));
        leftArea.setAlignmentY(0.0f);
        contentArea.add(leftArea);

        JPanel submitArea = new JPanel();
        submitArea.setAlignmentY(0.0f);
        submitArea.setLayout(new BoxLayout(submitArea, BoxLayout.Y_AXIS));

        // The panel receives the content pane and this window, which answers its Context calls.
        submitPanel = new SubmitPanel(contentPane, this);
        submitPanel.setAlignmentX(0.0f);

        //Top panel with the toolbar buttons
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.setAlignmentX(0.0f);
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(new TToolBarButton(submitPanel.getShowHelpAction()));
        topPanel.add(toolBar);
        // The glue takes up spare width, keeping the toolbar at the left.
        topPanel.add(Box.createHorizontalGlue());
        submitArea.add(topPanel);

        submitArea.add(submitPanel);

        contentArea.add(submitArea);

        contentPane.add(contentArea);
        contentPane.validate();
    }

    @Override
    public void dispose() {
        // The help viewer is closed before settings are saved and the window is released.
        submitPanel.closeHelpViewer();

        Utils.saveWindowPos(username, "submit", SubmitApplet.this, submitPanel.getColumnWidths());

        // Clears the static reference FlipFactoryMain holds to this window.
        FlipFactoryMain.manualSubmit = null;

        super.dispose();
    }

    @Override
    public Capability getCapability() throws IOException {
        return HttpServletClient.getCapability(context, getDocumentBase());
    }

    @Override
    public User getUser() throws IOException {
        return HttpServletClient.getUser(context, getDocumentBase());
    }

    @Override
    public void putUser(User user) throws IOException {
        HttpServletClient.putUser(context, getDocumentBase(), user);
    }

    @Override
    public void submitMessage(Message message) throws IOException {
        HttpServletClient.submitMessage(getDocumentBase(), message);
    }

    @Override
    public FileSystemView getFileSystemView(Protocol protocol) {
        // If the protocol view cannot be built, the platform's default file system view is used
        // instead.
        try {
            return new ProtocolFileSystemView(getDocumentBase(), protocol);
        } catch (IOException ie) {
            return FileSystemView.getFileSystemView();
        }
    }

    @Override
    public Element[] getHosts() throws IOException {
        return HttpServletClient.getHosts(context, getDocumentBase());
    }

    @Override
    public void putPref(String group, String key, String value) throws IOException {
        HttpServletClient.putPref(getDocumentBase(), group, key, value);
    }

    @Override
    public String getPref(String group, String key, String value) throws IOException {
        return HttpServletClient.getPref(getDocumentBase(), group, key, value);
    }

    @Override
    public String getPipelineHostname(String pipeline) throws IOException {
        return HttpServletClient.getPipelineHostname(getDocumentBase(), pipeline);
    }

    @Override
    public String getPipelineStatus(String pipeline) throws IOException {
        return HttpServletClient.getPipelineStatus(getDocumentBase(), pipeline);
    }

    @Override
    public InetAddress getInetAddress(Component parent, String hostName) throws IOException {
        return HttpServletClient.getInetAddress(parent, getDocumentBase(), hostName);
    }

    public void debugMessage(String s) {
        // Debug text goes to standard output.
        System.out.println(s);
    }
}
