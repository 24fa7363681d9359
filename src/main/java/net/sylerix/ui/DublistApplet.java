/*
 * Shows the dub list status window. It can verify the user against the server, lays out a header
 * image, a side image and a DublistViewer, and starts a five-second refresh timer that the viewer
 * is given. As the viewer's context it forwards each data request to HttpServletClient with the
 * window's document base, so the viewer never talks to the server directly. Window position and
 * column widths are restored after init and saved when the window is disposed or, in standalone
 * mode, when it is closing.
 */
package net.sylerix.ui;

import java.awt.Container;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;

import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.User;

public class DublistApplet extends FFWindow implements DublistViewer.Context, WindowListener
{
    private DublistViewer viewer = null;
    private String username;
    private javax.swing.Timer timer;
    private String currentHost;
    private int port;

    public static void main(String[] args)
    {
        Utils.setColors();
        // Nothing is opened when setServer rejects the arguments.
        if ( FlipFactoryMain.setServer(args))
        {
            String sysUsername = System.getProperty("username");
            String sysPassword = System.getProperty("password");
            
            String username,password;
            // Credentials come from the username and password system properties only when both are
            // set; otherwise args[1] and args[2] are used, so the command line must then carry at
            // least three arguments.
            if (sysUsername==null || sysPassword==null)
            {
                username = args[1];
                password = args[2];
            }
            else
            {
                username = sysUsername;
                password = sysPassword;
            }

            try
            {
                (new DublistApplet(true, username, password)).setVisible(true);
            }
            catch (Exception e)
            {
                // Any failure while building the window is printed, and main then returns without
                // a window.
                System.out.println("ERROR: " + e.toString());
            }
        }
    }

    public DublistApplet(String username, String password)
    {
        super ("Dub List Status",670, 350);
        init(username, password);
        // Column widths saved for this user come back from restoring the window position; viewer
        // is still null when verification failed in init, so they are then ignored.
        String[] widths = Utils.restoreWindowPos(this.username,"dublist",this);
        if (viewer != null)
        {
            viewer.setColumnWidths(widths);
        }
    }
    
    /**
     * Used only by main: besides what the public constructor does, it makes closing exit the
     * program and registers this window as its own listener, so windowClosing can save state
     * before that exit.
     */
    private DublistApplet(boolean standaloneMain, String username, String password)
    {    
        super ("Dub List Status",670, 350);
        if (standaloneMain)
        {
            setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        }
        this.addWindowListener(this);
        init(username, password);
        String[] widths = Utils.restoreWindowPos(this.username,"dublist",this);
        if (viewer != null)
        {
            viewer.setColumnWidths(widths);
        }
    }
    
    public void init(String un, String pwd)
    {
        this.username = un;

        // The timer is built without a listener and handed to the viewer below; it is started only
        // at the end of init, once the viewer exists.
        timer = new javax.swing.Timer(5000,null);
        // An initial delay of 0 makes the first tick fire as soon as the timer starts, so the
        // first refresh does not wait five seconds.
        timer.setInitialDelay(0);
        // Coalescing merges ticks that pile up while a tick is still being handled into one.
        timer.setCoalesce(true);
        
        // keep tooltips visible for a long time
        ToolTipManager.sharedInstance().setDismissDelay(0xffff);

        Utils.setLookAndFeel();

        try
        {
            // A null username skips verification entirely; a null password is sent as an empty
            // string.
            if (username != null)
            {
                if (pwd == null) pwd = "";
                if (!verify(username, pwd))
                {
                    // On a failed verification init stops here: no content is added, viewer stays
                    // null and the timer is never started.
                    return;
                }
            }
        }
        catch (Exception e)
        {
            // An exception during verification is only logged, and the layout below is still
            // built.
            System.out.println("unable to parse dublist viewer window url: " + e.toString());
        }

        Container contentPane = getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.Y_AXIS));        
        contentPane.setBackground(Utils.backColor);

        JLabel header = new JLabel(new javax.swing.ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_hdr_dub.gif")));
        // Each box child gets left or top alignment, since BoxLayout lines children up by their
        // alignment values and mixed values would offset them.
        header.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        contentPane.add(header);
    
        JPanel bar = new JPanel();
        bar.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        bar.setLayout(new BoxLayout(bar,BoxLayout.X_AXIS));	
        JLabel side = new JLabel(new javax.swing.ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_left_side.gif"))); 
        side.setAlignmentY(JLabel.TOP_ALIGNMENT);
        bar.add(side);

        JPanel main = new JPanel();
        main.setAlignmentY(JPanel.TOP_ALIGNMENT);
        main.setLayout(new BoxLayout(main,BoxLayout.Y_AXIS));
        // The viewer gets the content pane, this window as its context, the user name and the
        // shared timer.
        viewer = new DublistViewer(contentPane,this,this.username,timer);
        viewer.setAlignmentX(DublistViewer.LEFT_ALIGNMENT);
        main.add(viewer);
        bar.add(main);

        contentPane.add(bar);

        contentPane.validate();
        
        timer.start();
    }

    @Override
    public void dispose()
    {
        // Column widths are read from the viewer before it is closed, and saved with the window
        // position under the same dublist key that the constructors restore from.
        if (viewer != null)
        {
            Utils.saveWindowPos(username,"dublist",this,viewer.getColumnWidths());
            viewer.close();
        }
        FlipFactoryMain.jobStatus = null;
        // The timer exists even when verification failed, because init creates it before
        // verifying.
        timer.stop();
        super.dispose();
    }

    public boolean verify(String user, String pass)
    {
        return HttpServletClient.verify(getDocumentBase(), user, pass );
    }

    /**
     * The synchronized request methods all lock this window, so at most one of them talks to the
     * server at a time; unsynchronized ones such as getHosts and submitMessage can run alongside
     * them.
     */
    public synchronized Element[] getDubListMessages(String accountGuid, String status, boolean descending) throws IOException
    {
        return HttpServletClient.getDubListMessages( getDocumentBase(), accountGuid, status, descending);
    }

    public synchronized int getDubListMessageCount( String accountGuid ) throws IOException
    {
        return HttpServletClient.getDubListMessageCount(getDocumentBase(),accountGuid);
    }
    
    public synchronized int getDubListFileCount( String comviqGuid ) throws IOException
    {
        return HttpServletClient.getDubListFileCount(getDocumentBase(),comviqGuid);
    }
    
    public synchronized Message getMessage(Host host, String fileName) throws IOException
    {
        return HttpServletClient.getMessage(context,getDocumentBase(),host,fileName);
    }
    
    public Element[] getHosts() throws IOException
    {
        return HttpServletClient.getHosts(context,getDocumentBase());
    }
    
    public void setCurrentHost(Host host)
    {
        this.currentHost = host.getName();
        this.port = HttpServletClient.getPort(host);
    }
    
    public void playMovie(java.net.URL movieURL,String title)
    {
        // The title is not used; only the URL is opened.
        Utils.openURL(movieURL.toString());
    }

    public synchronized String getHost() throws IOException
    {
        return HttpServletClient.getHost(context,getDocumentBase());
    }

    public synchronized Capability getCapability() throws IOException
    {
        return HttpServletClient.getCapability(context,getDocumentBase());
    }

    public synchronized User getUser(String userName) throws IOException
    {
        return HttpServletClient.getUser(context,getDocumentBase(),userName);
    }

    public User getUser() throws IOException
    {
        return getUser(username);
    }

    public synchronized Element[] getAccounts() throws IOException
    {
        return HttpServletClient.getAccounts(getDocumentBase());
    }
    
    public synchronized void removeMessages( String[] uuids ) throws IOException
    {
        // One request per UUID, in array order; an IOException stops the loop, leaving the earlier
        // messages already removed.
        for (int i=0;i<uuids.length;i++)
        {
            removeMessage(uuids[i]);
        }
    }

    public synchronized void removeMessage( String uuid ) throws IOException
    {
        HttpServletClient.removeMessage(getDocumentBase(),uuid);
    }

    public void updateMessage( Message message) throws IOException
    {
        HttpServletClient.updateMessage(getDocumentBase(),message);
    }

    public void submitMessage( Message message) throws IOException
    {
        HttpServletClient.submitMessage(getDocumentBase(),message);
    }
    
    public synchronized Message getMessageStripped(String accountGuid) throws IOException
    {
        return HttpServletClient.getMessageStripped(context,getDocumentBase(),accountGuid);
    }

    public synchronized Message getMessage(String accountGuid) throws IOException
    {
		return HttpServletClient.getMessage(context,getDocumentBase(),accountGuid);
    }

    public synchronized Element[] getStoreMessagesSearchList(String accountGuidFilter, String uuidFilter, boolean stripped) throws IOException
    {
        return HttpServletClient.getStoreMessagesSearchList(getDocumentBase(),username,accountGuidFilter,uuidFilter,stripped);
    }

    public synchronized Element[] getStoreMessages(String accountGuidFilter, boolean stripped) throws IOException
    {
        return HttpServletClient.getStoreMessages(getDocumentBase(),username,accountGuidFilter,stripped);
    }
    
    public synchronized Element[] getStoreMessages(String accountGuidFilter, String uuidFilter, boolean stripped, boolean cached) throws IOException
    {
        return null;
    }
    
    public Element[] getStoreMessages(boolean stripped) throws IOException
    {
        return getStoreMessages(null,stripped);
    }
    
    public Element[] getCacheMessages() throws IOException
    {
        return getCacheMessages(null);
    }
    
    public synchronized Element[] getCacheMessages(String groupGuid) throws IOException
    {
        return HttpServletClient.getCacheMessages(getDocumentBase(),groupGuid);
    }

    public void putPref(String prefFile, String prefSection, String prefValue) throws IOException
    {
        HttpServletClient.putPref(getDocumentBase(), prefFile, prefSection, prefValue);
    }
    
    public String getPref(String prefFile, String prefSection, String prefDefault) throws IOException
    {
        return HttpServletClient.getPref(getDocumentBase(), prefFile, prefSection, prefDefault);
    }

    public void windowOpened(WindowEvent e)     {    }
    
    public void windowClosing(WindowEvent e)
    {
        // Only the standalone window, whose close operation is EXIT_ON_CLOSE, saves here, because
        // Swing calls System.exit right after the listeners return and dispose would never run;
        // column widths are not saved on this path.
        if (getDefaultCloseOperation() == WindowConstants.EXIT_ON_CLOSE)
        {
            if (viewer != null)
            {
                viewer.close();
            }
            Utils.saveWindowPos(username,"dublist",this);
        }
    }
    public void windowClosed(WindowEvent e)    {    }
    public void windowIconified(WindowEvent e)    {    }
    public void windowDeiconified(WindowEvent e)    {    }
    public void windowActivated(WindowEvent e)    {    }
    public void windowDeactivated(WindowEvent e)    {    }
}
