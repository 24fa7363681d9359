package net.sylerix.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.User;
import net.sylerix.mdml.Uuid;

/**
 * 
 * This Viewer provides a system status summary as well as access to monitor
 * lists and so on.
 * 
 */
public class ServiceViewer extends JPanel implements ActionListener, Viewer{
	
	//============================================================
	//					MEMBER VARIABLES
	//============================================================
	
	//frame containing the ServiceViewer
	Container parent;
	
	//the context object
	Context context;
	
	private Timer timer;
	private HostSelector hostSelector;
	private Element[] hostList = null;
	
	/**
	 * Keeps track of the Viewer to use for viewing help
	 */
	HelpViewer helpViewer;

	/** Keeps track of dialogs that are already open. */
	private DialogList openDialogs = new DialogList();

	//============================================================
	//					CONSTRUCTORS
	//============================================================

	public ServiceViewer(Container parent, Context context, Timer timer) {
		this.parent = parent;
		this.context = context;
		this.timer = timer;

		//border
		setBorder(BorderFactory.createEmptyBorder( 2, 2, 7, 7));
		setLayout(new BoxLayout( this, BoxLayout.Y_AXIS));

		hostSelector = new HostSelector();
		add( hostSelector );

		// Create the help viewer
		helpViewer = new HelpViewer( 
			this,
			"System Status Help",
			"net/sylerix/ui/ServiceViewer.html",
			"admin",
			"status_help");

		//get the host list
		try{
			
			if (ServiceApplet.debugHttp) {
				System.out.println( "\nSystem Status:\ncalling getHosts: " + new Date());
			}
			// Hosts come from the context. A host that refuses the connection gets no tab, so the
			// panels are found by their tab, not by their index in hostList.
			hostList = context.getHosts();
			
			if (ServiceApplet.debugHttp) {
				System.out.println( "getHosts returned: " + new Date() + "\n" );
			}

			//set the current host
			context.setCurrentHost( (Host)hostList[0] );

			//for each host
			for( int i=0; i < hostList.length; i++ ){
				Host host = (Host)hostList[i];

				//create a panel with a jsplitpane for each
				try {
					// The panel reads the current host's jobs; until a tab is added that is this
					// host, and after it the selected tab's host stays current.
					if( hostSelector.getTabCount() == 0 )
						context.setCurrentHost( host );
					hostSelector.addTab( host.getName(), new HostPanel( host ));
				} catch( ConnectException e ) {
					// engine not running -- don't show the tab
				}
			}

			// The timer is registered only after a successful host lookup, so every tick refreshes
			// the tables from then on.
			timer.addActionListener( this );

		}catch( IOException e ){
			System.out.println( "unable to get host list: " + e.toString());
		}
	}
	
	public String[] getColumnWidths() {
		Component c = hostSelector.getSelectedComponent();
		if( c instanceof HostPanel ) {
			return ((HostPanel)c).getColumnWidths();
		} else {
			System.out.println( "ERROR: selectedComponent is not a HostPanel");
			return null;
		}
	}

	public void setColumnWidths( String[] columnWidths ) {
		int n = hostSelector.getTabCount();
		for( int i = 0; i < n; i += 1 ) {
			// getComponent(i) walks the tabbed pane's children, which this loop treats as the same
			// thing as its tabs.
			Component c = hostSelector.getComponent( i );
			if( c instanceof HostPanel ) {
				((HostPanel)c).setColumnWidths( columnWidths );
			} else {
				System.out.println( "ERROR: selectedComponent is not a HostPanel");
			}
		}
	}
	
	/** 
	 * Closes the helpViewer associated with this ServiceViewer. 
	 */
	public void closeHelpViewer(){
		helpViewer.close();
	}
	
	/**
	 * 
	 * TabbedPane which distinguishes each FlipFactory engine
	 * 
	 */
	public class HostSelector extends JTabbedPane implements ChangeListener {

		public HostSelector(){
			super();
			addChangeListener( this );
		}

		public void stateChanged( ChangeEvent e ) {
			Container parent = getTopLevelAncestor();
			if( parent != null )
				parent.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));
			
			// Assumes every tab holds a HostPanel, and that a tab is selected at all.
			HostPanel hostPanel = (HostPanel)getSelectedComponent();
			context.setCurrentHost( hostPanel.host );
			// Refreshes the tables right away on a background thread, rather than waiting for the
			// next timer tick.
			actionPerformed(null);
			
			if( parent != null )
				parent.setCursor( Cursor.getDefaultCursor() );
		}
	}

	/**
	 * 
	 * panel containing tables for each engine
	 * 
	 */
	public class HostPanel extends JPanel implements ListSelectionListener, MouseListener, FocusListener {

		//the splitpane used for the message/monitor tables
		JSplitPane splitPane;

		private Host host;

		private UserMessageTableModel messageModel;
		private TTable messageTable;

		private ServiceMonitorTableModel monitorModel;
		private TTable monitorTable;

		private AbstractAction open;
		private AbstractAction showHelpViewer;

		public HostPanel( Host host ) throws IOException {
			super();

			this.host = host;

			setLayout( new BoxLayout( this, BoxLayout.Y_AXIS));

			//create actions
			String path = "toolbarButtonGraphics/general/";

			open = new OpenAction( "History/Status", Resource.loadIcon( path + "Zoom16.gif"));
			//by default, disable this until a monitor is selected.
			open.setEnabled( false );
			showHelpViewer = new ShowHelpViewer( "System Status Help", Resource.loadIcon( path + "Help16.gif" ));

			//read in entries

			Element[] messages = null;
			try {
				if (ServiceApplet.debugHttp) {
					System.out.println( "(ctor) calling getCacheMessages: " + new Date());
				}
				messages = context.getCacheMessages();
				if (ServiceApplet.debugHttp) {
					System.out.println( "getCacheMessages returned: " + new Date() + "\n" );
				}
			} catch( IOException e ) {
				if( e instanceof ConnectException ){
					JOptionPane.showMessageDialog(
						this,
						"Unable to connect to '" + host.getName() + "'\n\n" +
						"    \"" + e.toString() + "\"\n\n" +
						"If other Job Status windows are working properly, your proxy\n" +
						"configuration may be incorrect or there may be a problem\n" +
						"with your network connections to this FlipFactory server.",
						"Error",
						JOptionPane.ERROR_MESSAGE
					);
					// Passed up after the dialog, so the ServiceViewer constructor leaves this
					// host without a tab; any other IOException just starts the table empty.
					throw e;
				}else{
					messages = new Message[0];
				}
			}
			messageModel = new ServiceMessageTableModel( messages );

			JPanel messagePanel = new JPanel();
			messagePanel.setLayout( new BoxLayout( messagePanel, BoxLayout.Y_AXIS) );
			JLabel label = new JLabel( "Active jobs on \"" + host + "\"" );
			label.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5) );
			label.setAlignmentX( Component.LEFT_ALIGNMENT );
			messagePanel.add( label );

			JPanel toolBarPanel = new JPanel();
			toolBarPanel.setLayout( new BoxLayout( toolBarPanel, BoxLayout.X_AXIS));
			toolBarPanel.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0));
			toolBarPanel.setAlignmentX( Component.LEFT_ALIGNMENT );

				JToolBar toolBar = new JToolBar();
				toolBar.setFloatable( false );

					//add the actions
					toolBar.add( new TToolBarButton( getOpenAction() ));
					toolBar.addSeparator();
					toolBar.add( new TToolBarButton( getShowHelpViewerAction() ));

				toolBarPanel.add( toolBar );
				
				//add horizontal glue at the end of the panel
				toolBarPanel.add( Box.createHorizontalGlue());

			messagePanel.add( toolBarPanel );

			messageTable = new TTable( messageModel );
			messageTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			messageTable.getSelectionModel().addListSelectionListener( this );
			messageTable.addMouseListener( this );
			messageTable.addFocusListener( this );

			// Columns 4 and 5 get the status and priority renderers; the monitor table does the
			// same below at its STATUS and PRIORITY indices.
			messageTable.getColumnModel().getColumn(4)
					.setCellRenderer( new StatusTableCellRenderer() );
			messageTable.getColumnModel().getColumn(5)
					.setCellRenderer( new UserMessageTableModel.PriorityTableCellRenderer() );
			messageTable.getColumnModel().getColumn(0).setPreferredWidth( 80);
			messageTable.getColumnModel().getColumn(1).setPreferredWidth( 80);
			messageTable.getColumnModel().getColumn(2).setPreferredWidth( 80);
			messageTable.getColumnModel().getColumn(3).setPreferredWidth( 160);
			messageTable.getColumnModel().getColumn(4).setPreferredWidth( 240);
			messageTable.getColumnModel().getColumn(5).setPreferredWidth( 30);

			JScrollPane scrollPane = new JScrollPane( messageTable );
			scrollPane.setAlignmentX( Component.LEFT_ALIGNMENT );
			messagePanel.add( scrollPane );

			//create the account monitor's table
			Element[] accountMonitors;
			try {
				if (ServiceApplet.debugHttp) {
					System.out.println( "(ctor) calling getAccountMonitors: " + new Date());
				}
				accountMonitors = context.getAccountMonitors();
				if (ServiceApplet.debugHttp) {
					System.out.println( "getAccountMonitors returned: " + new Date() + "\n" );
				}
			} catch( IOException ioex ) {
				System.out.println( "ERROR getAccountMonitors() " + ioex.toString() );
				accountMonitors = new Account[0];
			}

			monitorModel = new ServiceMonitorTableModel( accountMonitors );
			monitorTable = new TTable( monitorModel );
			monitorTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			monitorTable.getSelectionModel().addListSelectionListener( this );
			monitorTable.addMouseListener( this );
			monitorTable.addFocusListener( this );

			monitorTable.getColumnModel().getColumn(4)
					.setCellRenderer( monitorModel.new StatusTableCellRenderer() );
			monitorTable.getColumnModel().getColumn(5)
					.setCellRenderer( new UserMessageTableModel.PriorityTableCellRenderer() );
			monitorTable.getColumnModel().getColumn(0).setPreferredWidth( 80);
			monitorTable.getColumnModel().getColumn(1).setPreferredWidth( 80);
			monitorTable.getColumnModel().getColumn(2).setPreferredWidth( 80);
			monitorTable.getColumnModel().getColumn(3).setPreferredWidth( 160);
			monitorTable.getColumnModel().getColumn(4).setPreferredWidth( 240);
			monitorTable.getColumnModel().getColumn(5).setPreferredWidth( 30);

			JPanel monitorPanel = new JPanel();
			monitorPanel.setLayout( new BoxLayout( monitorPanel, BoxLayout.Y_AXIS) );
			label = new JLabel( "Active monitors on \"" + host + "\"" );
			label.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5) );
			label.setAlignmentX( Component.LEFT_ALIGNMENT );
			monitorPanel.add( label );
			scrollPane = new JScrollPane( monitorTable );
			scrollPane.setAlignmentX( Component.LEFT_ALIGNMENT );
			monitorPanel.add( scrollPane );

			splitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, messagePanel, monitorPanel );
			splitPane.setAlignmentX( Component.CENTER_ALIGNMENT );
			splitPane.setOneTouchExpandable( true );
			splitPane.setContinuousLayout( true );
			splitPane.setResizeWeight( 0.5);

			add( splitPane );
		}
		
		public String[] getColumnWidths() {
			return Utils.getColumnWidths( new JTable[] { messageTable, monitorTable });
		}

		public void setColumnWidths( String[] columnWidths ) {
			Utils.setColumnWidths( new JTable[] { messageTable, monitorTable }, columnWidths );
		}

		//////////////////// Unused viewer methods ////////////////////

		//these methods are not used in the ServiceViewer
		public File getChooserPath() { return null; }
		public void setChooserPath( File dir ) { }
		
		public Action getCutAction() { return null; }
		public Action getCopyAction() { return null; }
		public Action getPasteAction() { return null; }
		public Action getDeleteAction() { return null; }
		public Action getPreviewAction() { return null; }
		
		//////////////////// Mouse Listener ////////////////////

		public void mouseClicked( MouseEvent event ) {
			//if a double-click occured on the message table
			if( ( event.getSource() == messageTable ) && ( event.getClickCount() == 2 ) && open.isEnabled() ) {
				open.actionPerformed( null );
			}

			//if a double-click occured on the monitor table
			if( ( event.getSource() == monitorTable ) && ( event.getClickCount() == 2 ) && open.isEnabled() ) {
				open.actionPerformed( null );
			}
		}
		public void mouseEntered( MouseEvent event ) { }
		public void mouseExited( MouseEvent event ) { }
		public void mousePressed( MouseEvent event ) { }
		public void mouseReleased( MouseEvent event ) { }

		//////////////////// Action Stuff ////////////////////

		public Action getOpenAction() { return open; }
		public class OpenAction extends AbstractAction {
			public OpenAction( String name ) {
				super( name );
			}

			public OpenAction( String name, Icon icon ) {
				super( name, icon );
			}

			public void actionPerformed( ActionEvent e ) {
				String uuid = "";
				// The message table is checked first; focusGained clears the other table's
				// selection, so normally only one table has a selected row.
				Boolean messageSelected = false;
				Boolean monitorSelected = false;

				//check to see what's selected
				int selectedRowIndex = messageTable.getSelectedRow();
				if ( selectedRowIndex != -1 ) {
					messageSelected = true;
				}else{
					selectedRowIndex = monitorTable.getSelectedRow();
					if ( selectedRowIndex != -1 ) {
						monitorSelected = true;
					}
				}

				//if a message is selected
				if ( messageSelected ){
					try {
						HostPanel hostPanel = (HostPanel)hostSelector.getSelectedComponent();
						Host host = hostPanel.host;
						Message model = null;

						uuid = ( (Message)messageModel.getItems()[selectedRowIndex] ).getUuid();

						// check if the dialog is already open, and use it if so
						if(openDialogs.displayExistingDialog(uuid))
							return;

						model = context.getMessage( host, uuid );

						JDialog dialog =
							new MessageProgressDialog( FFWindow.getFrameForComponent(parent), context, host, null, model, getUser() );
						// Recorded under the uuid so a later double click brings back this dialog,
						// and close() can shut it.
						openDialogs.addDialogToList(uuid, dialog);

						dialog.setVisible( true );
					} catch( IOException e2 ) {
						System.out.println( "getMessage failed" );
					}
				}

				//if an account monitor is selected
				if ( monitorSelected ){
					selectedRowIndex = monitorTable.getSelectedRow();
					if ( selectedRowIndex != -1 ){
						Account account = monitorModel.getAccount( selectedRowIndex );
						context.openDublistViewer( account );
					}
				}
			}
		}

		public Action getShowHelpViewerAction(){
			return showHelpViewer;
		}
		public class ShowHelpViewer extends AbstractAction {
			public ShowHelpViewer( String name, Icon icon ) {
				super( name, icon );
			}
			public void actionPerformed( ActionEvent e ) {
				helpViewer.displayViewer();
			}
		}


		
		//////////////////// focus stuff //////////////////////
		
		/**
		 * FocusListener.focusGained()
		 */
		public void focusGained( FocusEvent focusEvent ){
			//deselect the other table's selected item 

			if ( focusEvent.getSource() == messageTable){
				monitorTable.clearSelection();

			}else if (focusEvent.getSource() == monitorTable ){
				messageTable.clearSelection();
			}

		}
		
		/**
		 * FocusListener.focusLost()
		 */
		public void focusLost( FocusEvent focusEvent ){
		}
		
		//////////////////// ListSelectionListener stuff ////////////////////

		/**
		 * Update the status of the open button
		 */
		public void valueChanged( ListSelectionEvent e ) {
			// Skips intermediate drag events; a null event would pass this test and then fail on
			// e.getSource().
			if( e == null || !e.getValueIsAdjusting() ) {

				//Logic for the message table
				if( e.getSource() == messageTable.getSelectionModel() ) {
					int selectedCount = messageTable.getSelectedRowCount();

					// Any single selected message can be opened.
					open.setEnabled( selectedCount == 1 );
				}

				//logic for the monitor table
				if( e.getSource() == monitorTable.getSelectionModel() ) {
					boolean canOpen = false;
					int selectedRow = monitorTable.getSelectedRow();

					if ( selectedRow != -1 ){

						Monitor model = monitorModel.getMonitor( selectedRow );

						//enable the OPEN button only for the monitor with this uuid
						try {
							// Only a monitor whose uuid equals this fixed value makes the open
							// action available; a missing monitor or bad uuid leaves it disabled
							// instead of throwing.
							if( new Uuid( "41B65C76-001A-4e6b-A2BC-C9C996ED28F8" ).equals( model.getUuid() ))
								canOpen = true;
						} catch( Exception dontFail ) { }
					}

					open.setEnabled( canOpen );
				}
			}
		}
	}

	//////////////////// ActionListener stuff ////////////////////

	/**
	 * the ActionListener interface
	 */
	public void actionPerformed( ActionEvent ae ) {
		// Fetching from the server runs off the event thread so the UI keeps responding;
		// MIN_PRIORITY keeps it behind the painting work.
		Thread thread = new Thread() {
			public void run() {
				updateTables();
			}
		};
		thread.setPriority( Thread.MIN_PRIORITY );
		thread.start();
	}

	/**
	 * Fills the messageTable and monitorTable with data fetched from the web
	 * server.
	 * 
	 * The possible IOExecption is in case of a closed engine or some other such
	 * problem.
	 * 
	 */
	//update the model used by the table that's visible
	public void updateTables(){
		
		try {
			int index = hostSelector.getSelectedIndex();

			if ( index == -1 ){
				return;
			}
			HostPanel hostPanel = (HostPanel)hostSelector.getSelectedComponent();
			Host host = hostPanel.host;

			Element[] messages;
			
			if (ServiceApplet.debugHttp) {
				System.out.println( "(timer) calling getCacheMessages: " + new Date());
			}
			messages = context.getCacheMessages();
			if (ServiceApplet.debugHttp) {
				System.out.println( "getCacheMessages returned: " + new Date() + "\n" );
			}
			
			// The table models are changed on the event thread.
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					hostPanel.messageModel.setMessages( messages );
				}
			});

			//update the ServiceMonitorTableModel
			Element[] accountMonitors;
			
			if (ServiceApplet.debugHttp) {
				System.out.println( "(timer) calling getAccountMonitors: " + new Date());
			}
			accountMonitors = context.getAccountMonitors();
			if (ServiceApplet.debugHttp) {
				System.out.println( "getAccountMonitors returned: " + new Date() + "\n" );
			}
			
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					hostPanel.monitorModel.setAccounts( accountMonitors );
				}
			});

		} catch (IOException e) {
		}
	}

	public void close() {
		openDialogs.closeDialogs();
		// Disconnects from the timer so a closed viewer stops fetching data.
		timer.removeActionListener( this );
	}

	//callback called when an attribute is changed
	public void attributeChanged( Object obj ){

		//repaint the messages of the selected host
		HostPanel hostPanel = (HostPanel)hostSelector.getSelectedComponent();
		// Only the selected host's message table is redrawn; the monitor table waits for the next
		// update.
		hostPanel.messageModel.fireTableDataChanged();
	}

	//these methods don't apply to this class.
	public void childStructureChanged(){}
	public void parentStructureChanged(){}


	public URL getDocumentBase() {
		return FlipFactoryMain.getDocumentBase();
	}

	public synchronized User getUser() throws IOException {
		// Passes no applet context, so the session's user comes back.
		return HttpServletClient.getUser( (java.applet.AppletContext)null, getDocumentBase() );
	}



	//
	// The Context interface hides the details of communicating with the Host
	//
	public interface Context
	{
		// Host methods

		Element[] getCacheMessages()
			throws IOException;

		Element[] getAccountMonitors()
			throws IOException;

		Message getMessage( Host host, String uuid )
			throws IOException;

		Element[] getHosts()
			throws IOException;

		public void setCurrentHost( Host host );

		//Extra methods
		
		void openDublistViewer( Account account );
		
	}
}
