/*
 * Presents one table row per account element, with the first monitor of the account's factory
 * supplying the source, status and priority, and that monitor's latest failure or action supplying
 * the date. getValueAt hands the Status object itself to the status column. The inner
 * StatusTableCellRenderer turns that Status into one of four things, in this order of preference:
 * a failure label, a finished-action label, a progress bar for the first unfinished session, or an
 * Initializing label. The renderer stores the cell width on each render so its helper methods can
 * decide whether a label needs a tooltip.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.plaf.metal.MetalProgressBarUI;
import javax.swing.table.TableCellRenderer;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Action;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Failure;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Session;
import net.sylerix.mdml.Status;

/**
 * 
 * The model for the Service tab
 * 
 */
public class ServiceMonitorTableModel extends BaseTableModel {

	//============================================================
	// 					CONSTANTS
	//============================================================

	public static final int MONITOR		= 0;
	/**
	 * Column indexes start with MONITOR at 0 and run to PRIORITY at 5; COLUMNS, 6, is what
	 * getColumnCount reports.
	 */
	public static final int USERNAME	= 1;
	public static final int RESOURCE	= 2;
	public static final int OCCURED		= 3;
	public static final int STATUS		= 4;
	public static final int PRIORITY	= 5;
	public static final int COLUMNS		= 6;


	//============================================================
	// 					CONSTRUCTORS
	//============================================================

	/**
	 * Create a Table Model for the given account monitors.
	 */
	public ServiceMonitorTableModel( Element[] items ) {
		super( items, 0, true);
	}

	//============================================================
	// 					INHERITANCE METHODS
	//============================================================

	protected int compare( Element a, Element b ) {
		// Every pair compares equal, so no order between rows is set here.
		return 0;
	}
	
	//============================================================
	// 					PUBLIC METHODS
	//============================================================

	public void setAccounts( Element[] accountMonitors ) {
		// Replaces the rows with the given elements; the getters below cast each one to Account.
		super.setItems( accountMonitors );
	}

	//============================================================
	// 					TABLE MODEL METHODS
	//============================================================

	public int getColumnCount() {
		return COLUMNS;
	}

	public String getColumnName( int column ) {
		switch( column ) {
			case MONITOR		: return "Source";
			case USERNAME		: return "User";
			case RESOURCE		: return "Factory";
			case OCCURED		: return "Date";
			case STATUS			: return "Status";
			case PRIORITY		: return "Priority";
		}
		// Any index outside 0 to 5 gets an empty header.
		return "";
	}


	/**
	 * Returns the first monitor of the row's account factory, or null when the row is past the end
	 * or the factory has no monitors.
	 */
	public Monitor getMonitor( int row ){
		if( row >= items.length )
			return null;

		Monitor[] monitors = ((Account)items[row]).getFactory().getMonitors();
		if( monitors.length > 0){
			return monitors[0];
		}
		return null;
	}
	
	public Account getAccount( int row ){
		if( row >= items.length )
			return null;

		return ((Account)items[row]);
	}
	
	public synchronized Object getValueAt( int rowIndex, int columnIndex ) {

		if( rowIndex > items.length ){
			return "";
		}
		try {
			Account account = (Account) items[rowIndex];

			Factory factory = account.getFactory();
			Monitor[] monitors = factory.getMonitors();
			Monitor monitor = null;
			Status status = null;
			// Only the first monitor is read. With none, monitor and status stay null, and the
			// columns that dereference monitor throw, which the catch below turns into an empty
			// string.
			if( monitors.length > 0){
				monitor = monitors[0];
				status = monitors[0].getStatus();
			}

			Action action = null;
			Failure failure = null;
			if( status != null){
				action = status.getLatestAction();
				failure = status.getLatestFailure();
			}

			switch( columnIndex ) {
				case MONITOR	: return monitor.toString();
				case USERNAME	: return account.getUserName();
				case RESOURCE	:
					return factory.getName();
				case OCCURED	:
					// A failure's time takes precedence over the latest action's; with neither,
					// the cell is null.
					if( failure != null ){
						return failure.getOccured().toString();
					} else if( action != null ){
						return action.getOccured().toString();
					}
					return null;
				case STATUS		:
					// The raw Status object is returned rather than text, so the status column's
					// renderer can inspect its failure and action.
					return monitor.getStatus();
				case PRIORITY :
					return new Integer(monitor.getPriority());
			}
		} catch (Exception e) {
			// Any exception while reading the row is logged, and the cell falls back to an empty
			// string.
			System.out.println( "ServiceMonitorTableModel.getValueAt(), possible malformed monitor: " + e.toString());
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Renders the status column of the monitor table.
	 */
	public class StatusTableCellRenderer implements TableCellRenderer{

		private Icon infoIcon;
		private Icon refreshIcon;
		private Icon failureIcon;
		private Icon monitorIcon;
		/**
		 * Cell width from the most recent render call; getFailure and getAction compare label
		 * widths against it, so it must be set before they run.
		 */
		private int width = 0;

		public StatusTableCellRenderer() {
			String pathGeneral = "toolbarButtonGraphics/";
			infoIcon = Resource.loadIcon( pathGeneral + "general/TipOfTheDay16.gif" );
			refreshIcon = Resource.loadIcon( pathGeneral + "general/Refresh.gif" );
			failureIcon = Resource.loadIcon( pathGeneral + "general/Stop16.gif" );
			monitorIcon = Resource.loadIcon( pathGeneral + "general/ComposeMail16.gif" );
		}

		public Component getTableCellRendererComponent(JTable table, Object object,
			boolean isSelected, boolean hasFocus, int row, int column) {

			// Anything but a Status, including null, renders as an empty label.
			if( !( object instanceof Status ) ) {
				return new JLabel("");
			}

			width = (int) table.getCellRect( row, column, false ).getWidth();
			Status status = (Status) object;
			Color background = isSelected ? table.getSelectionBackground() : table.getBackground();

			//if there is an error, return that
			Component component = getFailure( status , background );
			// A failure outranks any action, and an action outranks the Initializing placeholder.
			if ( component != null) {
				return component;
			}

			//if there is a job, return its detail or progress
			component = getAction( status, background );
			if( component != null ){
				return component;
			}

			//nothing to report yet
			JLabel label = new JLabel("Initializing...", refreshIcon, SwingConstants.LEFT);
			label.setOpaque(true);
			label.setBackground( background );
			label.setForeground( Color.black );
			// Each label is redrawn in a plain style with the same font name and size.
			label.setFont(new Font( label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));

			return label;
		}

		/**
		 * return a label that shows the severe error, if there is one
		 */
		public Component getFailure( Status status, Color background ) {

			Failure failure = status.getLatestFailure();
			if ( failure == null ) {
				return null;
			}

			String detail = failure.getDetail();
			JLabel label = new JLabel( detail, failureIcon, SwingConstants.LEFT );
			label.setOpaque( true );
			label.setBackground( background );
			label.setForeground( Color.black );
			label.setFont( new Font( label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));

			//if the label is larger than the available space
			if( width < label.getPreferredSize().width){
				label.setToolTipText( detail );
			}

			return label;
		}

		//return a label that shows the latest task, if there is one
		public Component getAction( Status status, Color background ) {

			Component component = null;
			// Returns null when there is no action, and also when an unfinished action has no
			// session still running; the caller then shows Initializing.
			Action action = status.getLatestAction();
			if ( action == null ) {
				return null;
			}

			//if the action is complete
			if ( action.isComplete()){
				String detail = action.getDetail();
				JLabel label = new JLabel( detail, monitorIcon, SwingConstants.LEFT );
				label.setOpaque( true );
				label.setBackground( background );
				label.setForeground( Color.black);
				label.setFont( new Font( label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));

				//if the label is larger than the available space
				if( width < label.getPreferredSize().width){
					label.setToolTipText( detail );
				}

				component = label;

			//else get the current session
			}else{
				Session[] sessions = action.getSessions();
				Session current;
				// The first unfinished session wins; finished ones return null and are skipped.
				for(int i  = 0; i < sessions.length;i++){
					current= sessions[i];
					component = getSession( current );

					if( component != null ){
						return component;
					}
				}
			}

			return component;

		}

		private Component getSession( Session session ){
			Component component;

			// Finished sessions yield null so getAction moves on to the next one.
			if( session.isComplete() ){
				return null;
			}else{

				JPanel panel = new JPanel();
				panel.setLayout( new BoxLayout( panel, BoxLayout.X_AXIS ) );

				String content = session.getName();
				String detail = "";

				if ( content != null )
					detail += (content + ", ");

				JProgressBar bar = getProgressBar();
				int value = session.percentage();
				bar.setValue( value );
				// For a session named encode at 42 percent the bar reads "encode, 42%"; a null
				// name leaves just "42%".
				bar.setString( detail + Integer.toString( value ) + "%" );

				//add the components
				panel.add( new JLabel( monitorIcon));
				panel.add( bar );

				component = panel;
				return component;
			}
		}

		//returns a progress bar for use in the status column
		private JProgressBar getProgressBar(){

			// Each call builds a fresh bar with its own Metal UI instance.
			JProgressBar bar =  new JProgressBar();
			bar.setUI( new MetalProgressBarUI(){
				protected Point getStringPlacement(Graphics g, String s, int x, int y, int width, int height){
					FontMetrics metrics = progressBar.getFontMetrics( progressBar.getFont() );
					int stringWidth  = metrics.stringWidth(s);
					// Centres the text horizontally: with a width of 100 and a string 30 wide, it
					// starts at x + 50 - 15 = x + 35. The baseline sits one pixel above the font
					// ascent measured from the top.
					return new Point( x + Math.round( width/2 - stringWidth/2), y + metrics.getAscent() - 1);
				}
	 		});
			Font  font = bar.getFont();
			// The text uses a font one point smaller than the bar's default, keeping its name and
			// style.
			bar.setFont( new Font( font.getName(), font.getStyle(), font.getSize() - 1 ));
			bar.setStringPainted( true );
			return bar;
		}
	}
}
