/*
 * Status window that lays out a header image and a ServiceViewer panel, drives the viewer with a
 * Swing timer whose period comes from a server preference, and acts as the viewer's Context,
 * fetching data through HttpServletClient. setCurrentHost chooses which host the cache-message and
 * account-monitor queries go to. Window position and column widths are restored on construction
 * and saved on dispose.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Message;

/**
 * This class displays statistics and other information for the current transcode service.
 *
 */

public class ServiceApplet extends FFWindow implements ServiceViewer.Context, WindowListener {

    private ServiceViewer viewer  = null;
    private Timer timer;
    private String currentHost;
    private int port;
    /**
     * Static, so every new window rereads it from the http_debug preference, compared ignoring
     * case.
     */
    static boolean debugHttp = false;



    public ServiceApplet() {
        super("" + FlipFactoryMain.getAppName() + " Status", 670, 350); // window title.

        debugHttp = Preferences.systemRoot().node("/net/sylerix/ui").get("http_debug","false").equalsIgnoreCase("true");

        addWindowListener(this);


        // init must run first, since it creates the viewer that receives the restored column
        // widths.
        init();

        String wxh[] = Utils.restoreWindowPos( "admin", "status", this );

        viewer.setColumnWidths( wxh );
    }




    public void init() {

        //Configure the application:
        int rate = 15;
        try {
            // The refresh cycle is in seconds; a value of 30 gives a 30000 ms timer, and any
            // failure to fetch or parse it keeps 15.
            rate = Integer.parseInt( HttpServletClient.getPref(
                            FlipFactoryMain.getDocumentBase(),
                                            "/net/sylerix/ui", "refresh_cycle", "15" ) );
            } catch( Exception ex ) {}
        // No listener is added here; the timer is handed to the viewer below.
        timer = new Timer(rate * 1000, null);
        // Coalescing merges ticks that pile up while the event thread is busy into one.
        timer.setCoalesce(true);

        // 0xffff is 65535 ms, so tooltips stay up for just over a minute.
        ToolTipManager.sharedInstance().setDismissDelay( 0xffff );
        Utils.setLookAndFeel();

        Container cp = this.getContentPane();
        cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
        cp.setBackground( Utils.backColor );

        //Use an image for the header of the window.
        JLabel lbl = new JLabel(new ImageIcon(
                        getClass().getResource("/net/sylerix/ui/images/pop_hdr_sys.gif") ) );
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        cp.add(lbl);

        //Create a box to add the viewer to:
        JPanel jpnl = new JPanel();
        jpnl.setAlignmentX(Component.LEFT_ALIGNMENT);
        jpnl.setLayout(new BoxLayout(jpnl, BoxLayout.X_AXIS));

        JLabel lblSide = new JLabel(new ImageIcon(
                getClass().getResource("/net/sylerix/ui/images/pop_left_side.gif") ) );
        lblSide.setAlignmentY(JLabel.TOP_ALIGNMENT);
        jpnl.add(lblSide);

        //Create the panel for the viewer:
        JPanel jpnr = new JPanel();
        jpnr.setAlignmentY(Component.TOP_ALIGNMENT);
        jpnr.setLayout(new BoxLayout(jpnr, BoxLayout.Y_AXIS));


        //Instantiate the panel to be presented:
        viewer = new ServiceViewer( cp, this, this.timer  );
        viewer.setAlignmentX(Component.LEFT_ALIGNMENT);
        jpnr.add( viewer );


        jpnl.add(jpnr);
        cp.add(jpnl);
        cp.validate();

        // clicking the header refreshes the viewer:
        lbl.addMouseListener(new MouseListener() {

            public void mouseEntered(MouseEvent e) {
            }
            public void mouseExited(MouseEvent e) {
            }
            public void mouseClicked(MouseEvent e) {
                // A header click passes a null event, so the viewer's actionPerformed must accept
                // null.
                viewer.actionPerformed( null );
            }
            public void mousePressed(MouseEvent e) {
                ServiceApplet.this.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            }
            public void mouseReleased(MouseEvent e) {
                ServiceApplet.this.setCursor( Cursor.getDefaultCursor() );
            }
        });

        // Started only after the viewer exists.
        timer.start();
    }


    public void dispose() {

        viewer.closeHelpViewer();

        // The column widths are saved before viewer.close runs.
        Utils.saveWindowPos( "admin", "status", this, viewer.getColumnWidths() );

        // Clears the application's global reference to this status window.
        FlipFactoryMain.systemStatus = null;
        viewer.close();
        timer.stop();
        super.dispose();
    }



   public synchronized Element[] getCacheMessages()
                throws IOException {

        // Uses the host and port set by setCurrentHost; before that call they are null and 0.
        return HttpServletClient.getCacheMessages(
                                    getDocumentBase(),
                                    currentHost, port );
    }



    public synchronized Element[] getAccountMonitors()
                throws IOException {

        return HttpServletClient.getAccountMonitors(
                                    getDocumentBase(),
                                    currentHost, port );
    }


    public synchronized Message getMessage( Host host, String uuid )
                throws IOException {

        return HttpServletClient.getMessage( context,
                                    getDocumentBase(),
                                    host, uuid );
    }





    public Element[] getHosts()
                throws IOException {

        return HttpServletClient.getHosts( context,
                                    getDocumentBase() );
    }



    public void setCurrentHost( Host host ){
        // Only the host's name and the port HttpServletClient derives from it are kept.
        currentHost = host.getName();
        port = HttpServletClient.getPort( host );
    }


    public void openDublistViewer( Account account ){

            // Opens a separate window logged in with the chosen account's credentials.
            new DublistApplet(
                account.getUserName(),  account.getPassword() )
                        .setVisible( true );
    }

    public void windowOpened(WindowEvent e) { if (debugHttp) System.out.println("windowOpened: " + new Date()); }
    public void windowClosing(WindowEvent e) {  }
    public void windowClosed(WindowEvent e) {  }
    public void windowIconified(WindowEvent e){  }
    public void windowDeiconified(WindowEvent e) {  }
    public void windowActivated(WindowEvent e) { }
    public void windowDeactivated(WindowEvent e) {  }
}
