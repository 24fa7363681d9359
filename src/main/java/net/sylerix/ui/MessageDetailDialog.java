/*
 * Builds a dialog that shows one message: its subject, warnings, plain-text notes, and each
 * content item with its files, labels and tracks. Users can step between contents, preview a file,
 * and add or remove labels. Done saves the message through the context; History and Resubmit open
 * further dialogs on the same message. init builds everything top to bottom. addContent then
 * displayContent fill mainPanel, and each navigation rebuilds the content panel while the fields
 * contentIndex, fileTable and metadataTabPane keep track of what is on screen. Window geometry and
 * file-table column widths are restored after pack and saved again in dispose, keyed by user and
 * window kind.
 */
package net.sylerix.ui;

import com.oreilly.servlet.Base64Decoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.Marker;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Notify;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Track;
import net.sylerix.mdml.URLParser;
import net.sylerix.mdml.User;
import net.sylerix.mdml.Warning;

/**
 * The dialog is its own listener for four event kinds. Buttons are dispatched by command string in
 * actionPerformed, file-table selection goes to valueChanged, double clicks to mouseClicked, and
 * metadata tab switches to stateChanged.
 */
public class MessageDetailDialog
	extends JDialog
	implements ActionListener, ListSelectionListener, MouseListener, ChangeListener
{
	protected MessagesViewerContext context;
	protected Capability capability;
	/**
	 * May stay null when a constructor that takes the flags explicitly is used; getUsername then
	 * falls back to a fixed name.
	 */
	protected User user = null;
	protected Message message;
	
	protected JTextField subject;
	
	/**
	 * One read-only name field per content, built once in addContent and reused by every
	 * displayContent call.
	 */
	protected JTextField [] contentName;
	
	/**
	 * When false, the metadata toolbar is left out and every LabelTab editor is made read-only.
	 */
	protected boolean labelsEditable = true;
	
	/**
	 * These strings are both button labels and action commands, because a JButton with no explicit
	 * command reports its text; renaming one changes dispatch in actionPerformed. DISMISS is
	 * handled the same way as CANCEL.
	 */
	static final String DONE = "Done";
	static final String CANCEL = "Cancel";
	static final String DISMISS = "Dismiss";
	static final String HISTORY = "History";
	static final String RESUBMIT = "Resubmit";

	/**
	 * Preferred width shared by the notes, warnings, file, label and caption scroll panes so the
	 * sections line up.
	 */
	static final int PREF_WIDTH = 440;
	static final int BOTTOM_BUTTON_WIDTH = 80;
	
	protected JPanel mainPanel;
	protected JScrollPane mainScrollPane;
	protected Container contentPane;
	/**
	 * contentIndexMax stays 0 when there is a single content, so the prev/next wrap-around always
	 * lands back on 0.
	 */
	protected int contentIndex = 0;
	protected int contentIndexMax = 0;
	protected JPanel contentPanel;
	protected TitledBorder contentBorder;
	/**
	 * Replaced by a new table on every displayContent call; getColumnWidths and PreviewAction
	 * always read the current one.
	 */
	protected TTable fileTable;

	/**
	 * Column widths carried from the old file table to the new one when displayContent swaps
	 * tables.
	 */
	protected String[] columnWidths = null;

	/**
	 * Rebuilt for each displayed content; the add and delete label actions work on whichever pane
	 * is current.
	 */
	protected JTabbedPane metadataTabPane;

	protected AbstractAction contentPrev;
	protected AbstractAction contentNext;
	protected AbstractAction preview;
	protected AbstractAction addLabel;
	protected AbstractAction deleteLabel; 
	
	/**
	 * When true, the subject panel, notes panel and History button are not shown.
	 */
	boolean simple = false;

	public MessageDetailDialog( Frame frame, MessagesViewerContext context, Capability capability, Message message, User user,  boolean labelsEditable, boolean simple) 
	{
		super(frame);
		// simple must be set before init, because addSubject, addNotes and addBottomButtons read
		// it while the fields are being built.
		this.simple = simple;
		init(context, capability, message, user, labelsEditable);
	} //ctor

	public MessageDetailDialog( Dialog dialog, MessagesViewerContext context, Capability capability, Message message, User user, boolean labelsEditable, boolean simple )
	{
		super(dialog);
		this.simple = simple;
		init(context, capability, message, user, labelsEditable);
	} //ctor

	public MessageDetailDialog( Frame frame, MessagesViewerContext context, Capability capability, Message message, User user) 
	{
		// Labels default to editable and the simple layout comes from the user's account, so user
		// must not be null here.
		this(frame, context, capability, message, user, true, user.getAccount().getSimpleJobSubmit());
	} //ctor

	public MessageDetailDialog( Dialog dialog, MessagesViewerContext context, Capability capability, Message message, User user)
	{
		this(dialog, context, capability, message, user, true, user.getAccount().getSimpleJobSubmit());
	} //ctor

	/**
	 * Stores the shared state, then builds the layout in a fixed order: actions, title, message
	 * fields inside a scroll pane, spacer, bottom buttons, spacer. pack() sizes the dialog last,
	 * and the saved geometry and column widths are applied after that.
	 */
	private void init(MessagesViewerContext context, Capability capability, Message message, User user, boolean labelsEditable)
	{
		this.context = context;
		this.capability = capability;
		this.message = message;
		this.user = user;
		this.labelsEditable = labelsEditable;

		// A window-close click goes through dispose(), so the overridden dispose also saves
		// geometry in that case.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			
		mainPanel = new JPanel();
		mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.Y_AXIS ));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// The actions must exist before addMessageFields runs, because displayContent wraps
		// preview, deleteLabel and addLabel in toolbar buttons.
		contentPrev = new ContentPrevAction("Previous",Resource.loadIcon("toolbarButtonGraphics/navigation/Back16.gif"));
		contentNext = new ContentNextAction("Next", Resource.loadIcon("toolbarButtonGraphics/navigation/Forward16.gif"));
		preview = new PreviewAction("Preview", 	Resource.loadIcon("toolbarButtonGraphics/media/Play16.gif"));
		// Preview and delete start disabled; valueChanged and stateChanged enable them once a file
		// row or a metadata tab is selected.
		preview.setEnabled(false);
		deleteLabel = new DeleteLabelAction("Delete Metadata", Resource.loadIcon("toolbarButtonGraphics/general/Delete16.gif"));
		deleteLabel.setEnabled(false);
		addLabel = new AddLabelAction("Add Label", Resource.loadIcon("toolbarButtonGraphics/general/New16.gif"));

		setTitle();
		
		contentPane = this.getContentPane();
		contentPane.setLayout( new BoxLayout(contentPane, BoxLayout.Y_AXIS ));

		addMessageFields();
		
		mainScrollPane = new TScrollPane( mainPanel );
		
		contentPane.add( mainScrollPane );
		contentPane.add( Box.createRigidArea( new Dimension( 0, 10 )));
		
		addBottomButtons();
		
		contentPane.add( Box.createRigidArea( new Dimension( 0, 10 )));
		
		this.pack();

		// Whatever widths restoreWindowPos returns for this user and window name become the file
		// table's widths and the remembered columnWidths.
		setColumnWidths( Utils.restoreWindowPos(getUsername(), getWindowName(), this ));
	}

	public void dispose()
	{
		// Saves position and column widths before the window is released, for both the Done/Cancel
		// paths and a window-close click.
		Utils.saveWindowPos(getUsername(), getWindowName(), this, getColumnWidths() );
		super.dispose();
	}

	public String[] getColumnWidths() 
	{
		// No file table exists when the message has no contents, so there are no widths to report.
		if ( fileTable == null ){ return null; }
		
		return Utils.getColumnWidths(new JTable[]{ fileTable });
	}

	public void setColumnWidths( String [] widths ) 
	{
		Utils.setColumnWidths(new JTable[]{fileTable}, widths );
		
		// Remembered so the next displayContent can reapply them to its new table.
		this.columnWidths = widths;		
	}

	private String getWindowName()
	{
		// Each dialog kind keeps its own saved geometry. For example, a TrafficForwardDialog is
		// saved under "resubmit" and a plain message dialog under "messagedialog".
		String name = "messagedialog";
		
		if ( this instanceof MessageProgressDialog  )
		{
			name = "progressdialog";
		}
		else if ( this instanceof TrafficForwardDialog )
		{
			name = "resubmit";
		}
		
		return name;
	}

	private String getUsername()
	{
		if( this.user != null )
		{
			return user.getUserName();
		}

		// default
		return "admin"; 
}


	/**
	 * The call order sets the vertical order of sections: subject, warnings, notes, content.
	 * Subclasses may override this to change what is shown.
	 */
	protected void addMessageFields() 
	{
		addSubject();
		addWarnings();
		addNotes();
		addContent();
	}

	protected void setTitle()
	{
		this.setTitle("Message Viewer");
	}
	
	protected void addSubject() 
	{
		JPanel subjectPanel = new JPanel();
		subjectPanel.setBorder(BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder("Subject"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		subjectPanel.setLayout(new BoxLayout(subjectPanel, BoxLayout.Y_AXIS));
		
		// The subject field is always built, but it is only added to the layout when simple is
		// false.
		subject = new JTextField(message.getEnvelope().getSubject());
		subject.setEditable(false);
		// Pins the maximum height to the preferred height so the vertical BoxLayout does not
		// stretch the one-line field.
		subject.setMaximumSize(new Dimension(subject.getMaximumSize().width, subject.getPreferredSize().height));
		subjectPanel.add(subject);
	
		if( !simple )
		{
			mainPanel.add(subjectPanel);
		}
	}
	
	protected void addNotes() 
	{
		String letter = message.getLetter().getTextPlain();
	
		// No Notes section at all when the letter text is null or empty.
		if (letter == null || letter.equals(""))
		{
			return;
		}
		
		JPanel notesPanel = new JPanel();
		notesPanel.setLayout(new BoxLayout(notesPanel, BoxLayout.Y_AXIS));
		notesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Notes"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		JTextArea notes = new JTextArea(letter);
		notes.setLineWrap(true);
		notes.setOpaque(false);
		notes.setEditable(false);
		notes.setWrapStyleWord(true);
		notes.setRequestFocusEnabled(false);
		// Keeps the view scrolled to the start of the text instead of to the end.
		notes.setCaretPosition(0);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(notes);
		// 50 pixels tall by default, and never allowed to grow past 100 however much text there
		// is.
		scrollPane.setPreferredSize(new Dimension(PREF_WIDTH, 50));
		scrollPane.setMaximumSize(new Dimension( scrollPane.getMaximumSize().width, 100 ));
		
		notesPanel.add(scrollPane);
		
		if( !simple )
		{
			mainPanel.add(notesPanel);
		}
	}
	
	protected void addWarnings() 
	{
		// Warnings are shown even in simple mode, unlike the subject and notes.
		Warning[] warnings = message.getStatus().getWarnings();
		
		if ( warnings.length == 0  )
		{
			return;
		}

		String warningStr = "";
		
		// Joins the details one per line. For example, details "a" and "b" give "Warning:
		// a\nWarning: b\n".
		for ( int j = 0; j < warnings.length; j++)
		{
			warningStr += "Warning: " + warnings[j].getDetail() + "\n"; 
		}
		
		if( warningStr.equals("")) 
		{
			return;
		}

		JPanel warningsPanel = new JPanel();
		warningsPanel.setLayout(new BoxLayout(warningsPanel, BoxLayout.Y_AXIS));
		warningsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Warnings"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		JTextArea warningsFld = new JTextArea( warningStr );
		warningsFld.setBackground( Color.pink );
		warningsFld.setLineWrap(true);
		warningsFld.setOpaque(true);
		warningsFld.setEditable(false);
		warningsFld.setWrapStyleWord(true);
		warningsFld.setRequestFocusEnabled(false);
		warningsFld.setCaretPosition(0);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(warningsFld);
		scrollPane.setPreferredSize(new Dimension(PREF_WIDTH, 50));
		scrollPane.setMaximumSize(new Dimension( scrollPane.getMaximumSize().width, 100 ));
		
		warningsPanel.add(scrollPane);
		
		mainPanel.add(warningsPanel);
	}

	protected void addContent() 
	{		
		// With no contents nothing is added, contentName and fileTable stay null, and navigation
		// never runs.
		int contentCount =  message.getParcel().getContents().length;
			
		if( contentCount < 1 )
		{
			return;
		}
	
		// The navigation toolbar appears only for two or more contents. For example, 3 contents
		// give contentIndexMax 2.
		if( contentCount > 1 )
		{
			contentIndexMax = contentCount-1;
			mainPanel.add( Box.createRigidArea( new Dimension(0,5)));

			JPanel navPanel = new JPanel();
			navPanel.setLayout(new BoxLayout(navPanel, BoxLayout.X_AXIS));
		
			JToolBar prevNextToolbar = new JToolBar();
			prevNextToolbar.setFloatable(false);
			prevNextToolbar.add(new TToolBarButton(contentPrev));
			prevNextToolbar.addSeparator();
			prevNextToolbar.add(new TToolBarButton(contentNext));
			navPanel.add(prevNextToolbar);
				
			mainPanel.add( navPanel );
		}
		
		contentName = new JTextField[contentCount]; 
		for ( int i = 0; i < contentCount; i++)
		{
			contentName[i] = new JTextField(message.getParcel().getContents()[i].getName());
			contentName[i].setEditable(false);
			contentName[i].setMaximumSize(new Dimension( contentName[i].getMaximumSize().width, contentName[i].getPreferredSize().height));
		}

		contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		
		contentBorder = BorderFactory.createTitledBorder("Content");
		contentPanel.setBorder(BorderFactory.createCompoundBorder(contentBorder,BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		mainPanel.add( contentPanel );
		
		// contentIndex is still 0 here, so the first content is shown on open.
		this.displayContent( contentIndex );
	} //addContent


 
	protected void displayContent( int cIndex )
	{
		// Captures the widths of the table about to be discarded, so columns the user resized
		// carry over to the next content.
		columnWidths = getColumnWidths();
			
		int i;
		 
		// clear out fields
		contentPanel.removeAll(); 
		
		Content c = null;
		
		if( message.getParcel().getContents().length < 1 )
		{
			try	{
				c = new Content();
			}catch(MdmlException e2){
			}
		}
		else {
			c = message.getParcel().getContents()[ cIndex ];
		}
	
		int contentCount =  message.getParcel().getContents().length;

		// The border title is updated only with several contents. For example, cIndex 1 of 3 shows
		// "Content 2 of 3". The repaint is needed because changing a border's title does not
		// repaint by itself.
		if( contentCount > 1 )
		{
			contentBorder.setTitle("Content " + ( cIndex + 1 ) + " of "
				+ contentCount );
			contentPanel.repaint();
		}
	
		// name
		JPanel nameTopPanel = new JPanel();
		nameTopPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Content Name"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		nameTopPanel.setLayout(new BoxLayout(nameTopPanel, BoxLayout.Y_AXIS));
		// A Swing component can have only one parent, so adding the cached field here takes it out
		// of the panel removed above.
		nameTopPanel.add( contentName[cIndex] );
		
		contentPanel.add( nameTopPanel );

		// file list
		JPanel fileTopPanel = new JPanel();
		fileTopPanel.setLayout(new BoxLayout(fileTopPanel, BoxLayout.Y_AXIS));
		fileTopPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Files"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		JPanel previewToolbarPanel = new JPanel();
		previewToolbarPanel.setLayout(new BoxLayout(previewToolbarPanel, BoxLayout.X_AXIS));
					
		JToolBar previewToolbar = new JToolBar();
		previewToolbar.setFloatable(false);
		previewToolbar.add(new TToolBarButton(preview));
		previewToolbarPanel.add(previewToolbar);

		previewToolbarPanel.add( Box.createHorizontalGlue()  );
		
		fileTopPanel.add(previewToolbarPanel);
		
		// content file list
		File [] f = c.getFiles();

		// Copies the files into an Element array, which is the form FileTableModel takes.
		Element [] fileElements = new Element[f.length];
		
		for ( i = 0; i < f.length; i++)
		{
			fileElements[i] = (Element) f[i];
		}
		
        FileTableModel tableModel = new FileTableModel(fileElements);
        fileTable = new TTable(tableModel, false);
        fileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // This dialog listens to each new table; the old table and its listeners are dropped with
        // the old panel.
        fileTable.getSelectionModel().addListSelectionListener(this);
        fileTable.addMouseListener(this);
        // Preview is reset, then selecting row 0 fires valueChanged, which enables it again
        // whenever the content has at least one file.
        preview.setEnabled(false);
        
        if( f.length > 0 )
        {
	        fileTable.setRowSelectionInterval(0, 0);
    	}
        
        // Default widths for the five columns come first; saved widths, when present, override
        // them just below. Column 2 can never be wider than 120.
        fileTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        fileTable.getColumnModel().getColumn(1).setPreferredWidth(180);
        fileTable.getColumnModel().getColumn(2).setPreferredWidth(60);
        fileTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        fileTable.getColumnModel().getColumn(4).setPreferredWidth(100);

        fileTable.getColumnModel().getColumn(2).setMaxWidth(120);
		if( columnWidths != null )
		{
			setColumnWidths( columnWidths);
		}
        
        int tableRowCount = fileTable.getRowCount();
        int numRowsToShow = 4;
        
        // Shows up to four rows. For example, with a 16-pixel row height, 10 files give 4*16+20 =
        // 84, 2 files give 52, and no files give 20. The minimum is one row plus 20, and the
        // maximum is the full table plus 20.
        if( tableRowCount < numRowsToShow)
        {
            numRowsToShow = tableRowCount;
        }
      	int scrollHeight = (int)(numRowsToShow*((double) fileTable.getRowHeight())) + 20; 
      	int scrollHeightMin = fileTable.getRowHeight() + 20; 
      	int scrollHeightMax = fileTable.getPreferredSize().height + 20;
        
		JScrollPane scrollPane = new JScrollPane(fileTable);
		scrollPane.setPreferredSize(new Dimension(PREF_WIDTH, scrollHeight));
		scrollPane.setMinimumSize(new Dimension( scrollPane.getMinimumSize().width, scrollHeightMin ));
		scrollPane.setMaximumSize(new Dimension( scrollPane.getMaximumSize().width, scrollHeightMax ));

		fileTopPanel.add(scrollPane);
		
		contentPanel.add( fileTopPanel );
		
		// metadata
		metadataTabPane = new JTabbedPane();

		Label [] l = c.getLabels();
		
		// Hidden labels get no tab, while every track gets one.
		for ( i = 0; i < l.length; i++)
		{
			// skip hidden labels
			if( !l[i].getHidden() )
			{
				metadataTabPane.addTab(l[i].getName(), new LabelTab(l[i]));
			}
		}
		
		Track [] t = c.getTracks();
		
		for ( i = 0; i < t.length; i++)
		{
			metadataTabPane.addTab(t[i].getName(), new TrackTab(t[i]));
		}

		// The Metadata section is shown when there is something to display, or when labels are
		// editable so that an empty pane is still there to add to.
		if (metadataTabPane.getTabCount() > 0 || this.labelsEditable )
		{
			JPanel metadataTopPanel = new JPanel();
			metadataTopPanel.setLayout(new BoxLayout(metadataTopPanel, BoxLayout.Y_AXIS));
			Border metedataBorder = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Metadata"), BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			metadataTopPanel.setBorder( metedataBorder );
			
			if( this.labelsEditable )
			{
				JPanel metadataToolbarPanel = new JPanel();
				metadataToolbarPanel.setLayout(new BoxLayout(metadataToolbarPanel, BoxLayout.X_AXIS));
				JToolBar metadataToolbar = new JToolBar();
				
				metadataToolbar.setFloatable(false);
				metadataToolbar.add(new TToolBarButton(deleteLabel));
				metadataToolbar.addSeparator();
				metadataToolbar.add(new TToolBarButton(addLabel));
				metadataToolbarPanel.add(metadataToolbar);
				metadataToolbarPanel.add( Box.createHorizontalGlue() );
			
				metadataTopPanel.add(metadataToolbarPanel);
				
				// A new pane gets a new listener. The direct stateChanged call sets deleteLabel
				// from the pane's current selection: the first tab added is selected, and an empty
				// pane has index -1.
				metadataTabPane.addChangeListener(this);		
				this.stateChanged( new ChangeEvent( metadataTabPane ));
			}
		
			// An empty tab pane is given 100 pixels of height so the area stays visible.
			if( metadataTabPane.getTabCount() == 0 )
			{
				metadataTabPane.setMinimumSize(new Dimension( metadataTabPane.getMinimumSize().width, 100 ));
				metadataTabPane.setPreferredSize(new Dimension( metadataTabPane.getPreferredSize().width, 100 ));
			}
			
			metadataTopPanel.add( metadataTabPane );
			contentPanel.add( metadataTopPanel );
		}

		// During construction mainPanel is not yet inside the dialog, so there is no ancestor and
		// pack() does the layout. On later navigation the window must be revalidated to lay out
		// the rebuilt panel.
		if( contentPanel.getTopLevelAncestor() != null )
		{
			contentPanel.getTopLevelAncestor().validate();
		}
	} //displayContent
  
	/**
	 * Buttons appear left to right as Cancel, History (not in simple mode), Resubmit, Done, with
	 * glue between them so they spread evenly. Cancel and Resubmit are 90 pixels wide and the
	 * others 80.
	 */
	protected void addBottomButtons() 
	{
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		
		bottomPanel.add(Box.createHorizontalGlue());

		JButton cancelBtn = new JButton( CANCEL );
		cancelBtn.addActionListener(this);
		cancelBtn.setPreferredSize(new Dimension(BOTTOM_BUTTON_WIDTH + 10, cancelBtn.getPreferredSize().height));
		bottomPanel.add(cancelBtn);

		bottomPanel.add(Box.createHorizontalGlue());

		JButton historyBtn = new JButton( HISTORY );
		historyBtn.addActionListener(this);
		historyBtn.setPreferredSize(new Dimension(BOTTOM_BUTTON_WIDTH, historyBtn.getPreferredSize().height));
		
		if( !simple )
		{
			bottomPanel.add( historyBtn );
			bottomPanel.add(Box.createHorizontalGlue());
		}
				
		JButton resubmitBtn = new JButton( RESUBMIT );
		resubmitBtn.addActionListener(this);
		resubmitBtn.setPreferredSize(new Dimension(BOTTOM_BUTTON_WIDTH + 10, resubmitBtn.getPreferredSize().height));
		bottomPanel.add(resubmitBtn);

										 
		bottomPanel.add(Box.createHorizontalGlue());

		JButton doneBtn = new JButton( DONE );
		doneBtn.addActionListener(this);
		doneBtn.setPreferredSize(new Dimension(BOTTOM_BUTTON_WIDTH, doneBtn.getPreferredSize().height));
		bottomPanel.add( doneBtn );

		bottomPanel.add(Box.createHorizontalGlue());
																 
		// add bottom panel to content pane
		contentPane.add(bottomPanel);
					
		// enable or disable resubmit button
		boolean enableButton = false;
	
		Content [] c = message.getParcel().getContents();
		
		// Resubmit is enabled if any content has a resubmit source instance or an original
		// instance. A message with no contents leaves it disabled.
		for( int i = 0; i < c.length; i++ )
		{  
			if( c[i].getResubmitSourceInstance() != null )
			{
				enableButton = true;
				break;
			}
			else if( c[i].getOriginalInstance() != null  )
			{
				enableButton = true;
				break;
			}
		}
		
		resubmitBtn.setEnabled( enableButton );
		
	} //addBottomButtons

	/** ContentPrevAction */
	@SuppressWarnings("serial")
	public class ContentPrevAction extends AbstractAction
	{
		public ContentPrevAction( String label, Icon icon)
		{
			super(label, icon);
		}
				
		public void actionPerformed(ActionEvent e)
		{
			// Wraps backward. For example, with contentIndexMax 2, going back from 0 lands on 2.
			contentIndex = ( contentIndex == 0 ) ? contentIndexMax : contentIndex-1;
			displayContent( contentIndex );
		}
 	} //ContentPrevAction 
	
	/** ContentNextAction */
	@SuppressWarnings("serial")
	public class ContentNextAction extends AbstractAction 
	{
		public ContentNextAction ( String label, Icon icon)
		{
			super(label, icon);
		}
						
		public void actionPerformed(ActionEvent e)
		{
			// Wraps forward. For example, with contentIndexMax 2, going forward from 2 lands on 0.
			contentIndex = ( contentIndex == contentIndexMax ) ? 0 : contentIndex+1;
			displayContent( contentIndex );
		}
	} //ContentNextAction

	/** PreviewAction */
	@SuppressWarnings("serial")
	public class PreviewAction extends AbstractAction 
	{
		public PreviewAction ( String label, Icon icon)
		{
			super(label, icon);
		}
							
		public void actionPerformed(ActionEvent e)
		{
			// Only enabled while a row is selected, so row is a valid index into the current
			// content's files.
			int row = fileTable.getSelectedRow();

			URLParser url =	message.getParcel().getContents()[contentIndex].getFiles()[row].getURL();

			try {
				// Any failure, including a malformed URL or a null URLParser, ends in a warning
				// dialog rather than an exception. A null URL leaves the message text empty.
				context.playMovie(new URL(url.toString()), "_blank" );
			} 
			catch (Exception ex) {
				String msg = url != null ? url.toString() : "";
				JOptionPane.showMessageDialog(
					MessageDetailDialog.this,
					"Unable to preview file:\n" + msg, 
					"Error",
					JOptionPane.WARNING_MESSAGE
				);
			}
		}

	} //PreviewAction 

	public class DeleteLabelAction extends AbstractAction 
	{
		
		public DeleteLabelAction ( String label, Icon icon)
		{
			super(label, icon);
		}
						
		public void actionPerformed(ActionEvent e)
		{
			Component comp = metadataTabPane.getSelectedComponent();
			Content content = message.getParcel().getContents()[ contentIndex];

			// -1 means no tab is selected, so there is nothing to delete.
			int metadataIndex = metadataTabPane.getSelectedIndex();

			if( metadataIndex < 0 )
			{
				return;
			}
	
			String tabTitle = metadataTabPane.getTitleAt( metadataIndex );
			String msg = "Delete metadata \"" + tabTitle + "\" ?";
			int response = JOptionPane.showConfirmDialog( MessageDetailDialog.this, msg, "Delete Metadata", JOptionPane.YES_NO_OPTION );
		
			if( response != JOptionPane.YES_OPTION  )
			{
				return;
			}

			// The content model and the tab are changed together, so the tab pane keeps matching
			// the content's labels and tracks.
			if( comp instanceof LabelTab )
			{
				content.removeLabel( ((LabelTab)comp).getLabel());
				metadataTabPane.removeTabAt( metadataIndex );
			}
			else if( comp instanceof TrackTab )
			{
				content.removeTrack( ((TrackTab)comp).getTrack());
				metadataTabPane.removeTabAt( metadataIndex );
			}

			// Once the last tab is gone the pane shrinks to 60 pixels high.
			if( metadataTabPane.getTabCount() == 0 )
			{
				metadataTabPane.setMinimumSize(new Dimension( metadataTabPane.getMinimumSize().width, 60 ));
				metadataTabPane.setPreferredSize(new Dimension( metadataTabPane.getPreferredSize().width, 60 ));
			}
		}
	}	//DeleteLabelAction

	public class AddLabelAction extends AbstractAction 
	{
		
		public AddLabelAction ( String label, Icon icon)
		{
			super(label, icon);
		}
						
		public void actionPerformed(ActionEvent e)
		{
			// Gathers candidate labels from the capability's monitors, then its notifies, then its
			// protocols. Each label is kept once (compared with equals) and only if the current
			// content does not already hold it. The combo is filled in the same order, so a combo
			// index is also an index into labels.
			Vector labels = new Vector();

			Monitor [] m = capability.getSignal().getMonitors();
			Notify [] n = capability.getSignal().getNotifys();
			Protocol [] p = capability.getSource().getProtocols();
			
			int i;
			int j;
			Label[] a;
			
			for ( i = 0; i < m.length; i++)
			{
				a = m[i].getLabels();
				for ( j = 0; j < a.length; j++)
				{
					if( !labels.contains( a[j]) && !LabelInMessage(a[j]) )
					{
						labels.addElement( a[j] );
					}
				}
			}

			for ( i = 0; i < n.length; i++)
			{
				a = n[i].getLabels();
				for ( j = 0; j < a.length; j++)
				{
					if( !labels.contains( a[j]) && !LabelInMessage(a[j]) )
					{
						labels.addElement( a[j] );
					}
				}
			}
		
			for ( i = 0; i < p.length; i++)
			{
				a = p[i].getLabels();
				for ( j = 0; j < a.length; j++)
				{
					if( !labels.contains( a[j]) && !LabelInMessage(a[j]) )
					{
						labels.addElement( a[j] );
					}
				}
			}
			
			int labelCount = labels.size();
			String [] label = new String[ labelCount ];
		
			for ( i = 0; i < labelCount; i++)
			{
				Label l =  (Label) labels.elementAt(i);
				label[i] = l.getName();
			}
		
			JComboBox combo = new JComboBox( label );
			
			Object params[] = {"Available Labels:", combo };
        	JOptionPane optionPane = new JOptionPane( params, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        	optionPane.createDialog(MessageDetailDialog.this, "Add Label" ).setVisible(true);
			Object res =  optionPane.getValue();
			
        	// getValue is an Integer only when a button was pressed. Closing the dialog yields
        	// null or a non-Integer, and both leave without changes.
        	if (res == null || !(res instanceof Integer) )
        	{
        		return;
        	}
			
        	// 0 is OK_OPTION; Cancel returns here.
        	if (((Integer) res).intValue() != 0) 
        	{
        		return;
        	}
			
			// nothing to add when no label is available
			if( combo.getSelectedIndex() < 0 )
			{
				return;
			}
			
			Label l = (Label) labels.elementAt( combo.getSelectedIndex() );

			Content content = message.getParcel().getContents()[ contentIndex];
			
			content.addLabel( l );

			// Takes the content's last label rather than l, so the new tab edits the label as the
			// content holds it. This relies on addLabel appending.
			Label [] ls = content.getLabels();
			l = ls[ls.length-1];
			ParameterEditor.removeDuplicates( l ); 
			
			int tabCount = metadataTabPane.getTabCount();
			metadataTabPane.addTab( l.getName(), new LabelTab(l));
			
			// When this is the first tab, the pane grows from its empty-state height to 200
			// pixels.
			if( tabCount == 0 )
			{
				metadataTabPane.setMinimumSize( new Dimension( metadataTabPane.getMinimumSize().width, 200 ));
				metadataTabPane.setPreferredSize( new Dimension( metadataTabPane.getPreferredSize().width, 200 ));
			}
		}
		
  	}	//AddLabelAction

	/**
	 * Compares with equals against the labels of the currently displayed content only.
	 */
	public boolean LabelInMessage(Label label) 
	{
		Label [] labels = message.getParcel().getContents()[ contentIndex].getLabels();
		
		for ( int j = 0; j < labels.length; j++)
		{
			if( labels[j].equals( label ) )
			{
				return true;
			}
		}
		
		return false;
	} //LabelInMessage


  	/**
	*  Action Handler
	*/
	public void actionPerformed(  java.awt.event.ActionEvent e )
	{
		// The command is the clicked button's text, compared against the shared constants.
		String action = e.getActionCommand();

		if (action.equals( CANCEL )  || action.equals( DISMISS ))
		{
			dispose();
		}
		else if (action.equals( HISTORY ))
		{
			// The child dialog gets this dialog as its owner and works on the same message object.
			MessageProgressDialog dialog = new MessageProgressDialog( this, context, capability, message, user );
			dialog.setVisible(true);
		}
		else if (action.equals( RESUBMIT ))
		{
			TrafficForwardDialog dialog = new TrafficForwardDialog( this, context, capability, message, user );
			dialog.setVisible(true);
		}
		else if (action.equals( DONE ))
		{
			// updateMessage errors are reported, and the dialog stays open unless the update
			// succeeded.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Any exception from updateMessage is printed and reported, and the dialog stays open
			// so the user can retry. Only a successful save disposes it, and dispose also saves
			// geometry.
			try
			{
				context.updateMessage(message);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				this.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(
					this,
					"Unable to save message:\n" + ex.getMessage(),
					"Error",
					JOptionPane.WARNING_MESSAGE
				);
				return;
			}
			this.setCursor(Cursor.getDefaultCursor());
			dispose();  
		}
	}

	/** Handle  list select. */

	public void valueChanged(ListSelectionEvent evt)
	{
		// Skips the intermediate events fired during a drag and reacts only to the final
		// selection.
		if (evt.getValueIsAdjusting())
		{ 
			return;
		}
		preview.setEnabled(fileTable.getSelectedRow() >= 0);
	}

	public void stateChanged(ChangeEvent e) 
	{
		// Only the current metadata pane drives the delete action's enabled state.
		if( e.getSource() == metadataTabPane )
		{
			deleteLabel.setEnabled( metadataTabPane.getSelectedIndex() >= 0 );
		}
	}

	/**
  	 * Double-click previews the selected file.
     */
	public void mouseClicked(MouseEvent e)
	{
    	// The preview check also blocks double clicks made when no row is selected. A null event
    	// is passed because PreviewAction does not read it.
    	if (e.getClickCount() == 2 && preview.isEnabled())
		{
        	preview.actionPerformed(null);
		}
	}


	/* Empty Mouse listener */
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
	public void mousePressed(MouseEvent e){}
	public void mouseReleased(MouseEvent e){}

	Label getLabelCapability( Label label )
	{
		// Returns the first label with a matching uuid, searching notify labels before monitor
		// labels; protocol labels are not searched. The result is null when capability is null or
		// nothing matches. label's uuid must not be null when a capability is present.
		Label l = null;
		
		if( capability != null )
		{
			//Get from capability
			String uuid = label.getUuid();
	
			Notify[] notifys = capability.getSignal().getNotifys();
			outerloop:
			for (int j = 0; j < notifys.length; j++)
			{
				Label[] notifyLabels = notifys[j].getLabels();
				for (int i = 0; i < notifyLabels.length; i++)
				{
					if (uuid.equals(notifyLabels[i].getUuid()))
					{
						l = notifyLabels[i];
						// The labeled break leaves both loops at the first match.
						break outerloop;
					}
				}
			}
	
			Monitor[] monitors = capability.getSignal().getMonitors();
			if (l == null)
			{
				outerloop:
				for (int j = 0; j < monitors.length; j++)
				{
					Label[] monitorLabels = monitors[j].getLabels();
					for (int i = 0; i < monitorLabels.length; i++)
					{
						if (uuid.equals(monitorLabels[i].getUuid()))
						{
							l = monitorLabels[i];
							break outerloop;
						}
					}
				}
			}
		}
		
		return l;
	} //getLabelCapability


	/**
	 * Each tab wraps one label in a ParameterEditor, built from the label and its capability
	 * counterpart found by uuid. The editor is read-only when labels are not editable.
	 */
	public class LabelTab extends JPanel implements ParameterEditor.Context
	{
		private Label label;
		private JPanel editor;

		public Label getLabel(){ return label; }

		public LabelTab( Label label)
		{
			this.label = label;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			editor = new JPanel();
			editor.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));

			Label l = getLabelCapability( label );
			ParameterEditor.newEditor(editor, this, label,l );
			
			if( !labelsEditable )
			{
				// Applied after the editor is built, so every widget the editor created is
				// covered.
				Utils.setWidgetEditable(editor, false);
			}
			
			JScrollPane scrollPane = new TScrollPane(editor);
			scrollPane.setPreferredSize(new Dimension(PREF_WIDTH, 100));
			
			add(scrollPane);
		}

		public void attributeChanged(Object source) {}

		/**
		 * Rebuilds the editor from scratch, looks up the capability label again, and revalidates
		 * so the new widgets are laid out.
		 */
		public void siblingsChanged()
		{
			if (editor == null)
			{ 
				return;
			}
			editor.removeAll();
			Label l = getLabelCapability( label );
			ParameterEditor.newEditor(editor, this, label, l );
			
			editor.validate();
		}

		public FileSystemView getFileSystemView(Protocol protocol)
		{
			// Always returns the platform default view, whatever the protocol.
			return FileSystemView.getFileSystemView();
		}
	} //LabelTab
	

	/**
	 * The first marker's content type and encoding choose the view for the whole track; a null
	 * type or encoding counts as an empty string. A track with no markers gets an empty tab.
	 */
	public class TrackTab extends JPanel
	{
		private Track track;

		public Track getTrack(){ return track; }

		public TrackTab( Track track )
		{
			this.track = track;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			Marker [] markers = track.getMarkers();
			
			if( markers.length == 0 )
			{
				return;
			}
			
			String contentType = markers[0].getContentType();
			
			if( contentType == null )
			{
				contentType = "";
			}
			
			String contentEncoding = markers[0].getContentEncoding();
			
			if( contentEncoding == null )
			{
				contentEncoding = "";
			}
			
			// For example, "image/gif" with "base64" encoding gives the keyframe list, while
			// "image/gif" with no encoding falls through to the unknown-content label.
			if( contentType.equalsIgnoreCase("text/plain") )
			{
				createCaptionTable( markers );
			}
			else if(( contentType.equalsIgnoreCase("image/jpeg") ||
				contentType.equalsIgnoreCase("image/gif")) && contentEncoding.equalsIgnoreCase("base64"))
			{
				createKeyframeList( markers );
			}
			else if( contentType.equalsIgnoreCase("float/array"))
			{
				addWaveform(track);
			}
			else
			{
				JPanel markerTopPanel = new JPanel();
				markerTopPanel.setLayout(new BorderLayout());
				
				JLabel markerLbl = new JLabel("Unknown track content, type: " + contentType);
				markerLbl.setHorizontalAlignment( JLabel.CENTER );
				markerTopPanel.add( markerLbl, BorderLayout.CENTER );

				add( markerTopPanel );
			}
		}
			
		protected void createKeyframeList( Marker [] markers) 
		{
			JPanel panel = new JPanel();
			// Two columns with as many rows as needed and 10-pixel gaps, one cell per keyframe.
			panel.setLayout( new GridLayout(0, 2, 10, 10));
			panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			for(int i = 0; i < markers.length; i++)
			{
				 byte [] bytes = null;
			
				try{
					// The decoder returns a String. Encoding it as ISO-8859-1 maps each char 0 to
					// 255 to exactly one byte, which gives back the raw image bytes. A marker that
					// cannot be decoded is skipped.
					bytes = Base64Decoder.decode(markers[i].getValue()).getBytes("8859_1");
				}catch (UnsupportedEncodingException e){
					 System.out.println("unable to decode image");
					continue;
				}

		        ImageIcon icon  =  new ImageIcon( bytes );

		        // Each image is captioned with its marker time, and the text sits above the icon.
		        JLabel iconLabel = new JLabel( TimeUtils.getTimeString(markers[i].getTime()), icon, SwingConstants.CENTER);
		        
		        iconLabel.setVerticalTextPosition(SwingConstants.TOP);
		        iconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		
				panel.add( iconLabel );
			}
			
			JScrollPane scrollPane = new TScrollPane(panel);
			scrollPane.setPreferredSize(new Dimension(PREF_WIDTH, 200));
			add( scrollPane);
		} //createKeyframeList

		protected void createCaptionTable( Marker [] markers ) 
		{
			Element[] markerElements = new Element[markers.length];
			
			for ( int i = 0; i < markers.length; i++)
			{
				markerElements[i] = (Element) markers[i];
			}
			
			CaptionTableModel captionTableModel = new CaptionTableModel(markerElements);
			
	        TTable captionTable = new TTable( captionTableModel, false );
	        
			// Header renderer for the caption column: it copies the table header's colours and
			// font and indents the text by four spaces.
			TableCellRenderer centerRenderer = new DefaultTableCellRenderer() 
			{
		        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) 
				{
				        if (table != null) {
				            JTableHeader header = table.getTableHeader();

				            if (header != null) {
				                setForeground(header.getForeground());
				                setBackground(header.getBackground());
				                setFont(header.getFont());
				            }
				        }
				
				        setText((value == null) ? "" : "    " + value.toString());
				        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
						
						return this;
				}
			};

			((DefaultTableCellRenderer)centerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
			captionTable.getColumnModel().getColumn(1).setHeaderRenderer(centerRenderer);

			DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer)captionTable.getCellRenderer(0, 1);
			FontMetrics captionMetrics = dtcr.getFontMetrics(dtcr.getFont());
			// Column 0 is fixed at 80 pixels. The caption column is the widest caption in column
			// 1, at least 100, plus 80. For example, a widest caption of 250 pixels gives 330.
			int charIncPix = 80;
			int captionWidth = 100;
			int strWidth = 0;
			
			for ( int i = 0; i<captionTableModel.getRowCount(); i++)
			{
				// Values in column 1 must be Strings, or this cast fails.
				String s = (String) captionTableModel.getValueAt(i, 1);
				strWidth = captionMetrics.stringWidth( s );
				if (strWidth > captionWidth)
				{   
					captionWidth = strWidth;
				}
			}

			captionWidth = captionWidth + charIncPix;
			
			// With auto-resize off the computed widths stay as set, and wide captions scroll
			// horizontally instead of being squeezed.
			captionTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); 
	
			captionTable.getColumnModel().getColumn(0).setPreferredWidth(charIncPix);
			captionTable.getColumnModel().getColumn(0).setMaxWidth(charIncPix);
	        captionTable.getColumnModel().getColumn(1).setPreferredWidth(captionWidth);

			
			int captionTableRowCount = captionTable.getRowCount();
        	int numCaptionRowsToShow = 4;
        	
        	if( captionTableRowCount < numCaptionRowsToShow)
        	{
            	numCaptionRowsToShow = captionTableRowCount;
        	}
        	
	      	// Same four-row rule as the file table, but with 32 pixels of extra height instead of
	      	// 20.
	      	int captionScrollHeight = (int)(numCaptionRowsToShow*((double) captionTable.getRowHeight())) + 32;
	      	int captionScrollHeightMin = captionTable.getRowHeight() + 32; 
	      	int captionScrollHeightMax = captionTable.getPreferredSize().height + 32;
			JScrollPane captionPane = new JScrollPane( captionTable);

			captionPane.setPreferredSize(new Dimension(PREF_WIDTH, captionScrollHeight));
			captionPane.setMinimumSize(new Dimension( captionPane.getMinimumSize().width, captionScrollHeightMin ));
			captionPane.setMaximumSize(new Dimension( captionPane.getMaximumSize().width, captionScrollHeightMax ));
			
			add( captionPane );
		} //createCaptionTable

		/**
		 * Plots each marker's values spread evenly over its duration. Times are scaled by 1e-7.
		 * For example, time 10,000,000 and duration 5,000,000 with 5 values give points at 1.0,
		 * 1.1, 1.2, 1.3 and 1.4. Markers with a negative time or a non-positive duration are
		 * skipped.
		 */
		public class WaveformPlot extends JPlot
		{
			Marker [] markers;
			
			public WaveformPlot( String xlabel, String ylabel, Marker [] markers, int width, int height)
			{
				this.markers = markers;
			    setSize(width, height);
			    setYRange(-40.0,0.0);
				// Tick text differs from tick position. For example, the tick labelled "0" is
				// drawn at y = -20 and the one labelled "20" at y = 0.
				addYTick("-20",-40.0);
			    addYTick("0",-20.0);
			    addYTick("4",-16.0);
			    addYTick("8",-12.0);
			    addYTick("20",0.0);
			    setMarksStyle("none");

				if (xlabel != null && xlabel.length() > 0)
				{
					setXLabel(xlabel);
				}
				else
				{
					// A blank label is used when none is given, instead of an empty string.
					setXLabel(" ");
				}

				if (ylabel != null && ylabel.length() > 0)
				{
					setYLabel(ylabel);
				}
				else
				{
					setYLabel(" ");
				}

				for( int i = 0; i < markers.length; i++ )
				{
					if( markers[i].getTime() >= 0 )
					{
						double st = (double) markers[i].getTime() * 0.0000001;
						if( markers[i].getDuration() <= 0 )
						{
							continue;
						}
						double duration = (double) markers[i].getDuration() * 0.0000001;
						double [] values = markers[i].getValueAsDoubleArray();
				
						double inc  = duration/values.length;
						double curTime = st;
			
						for( int j = 0; j < values.length; j++ )
						{
							addPoint(0, curTime, values[j], true);
							curTime = curTime + inc;
						}
					}
				}
			}		
		}

		public class BlankingWaveformPlot extends JPlot
		{
			Marker [] markers;
			
			/**
			 * The x axis is the value's index within its marker, so every marker starts again at x
			 * = 0 on the same data set. The axis titles are fixed and the passed labels are not
			 * used.
			 */
			public BlankingWaveformPlot( String xlabel, String ylabel, Marker [] markers, int width, int height)
			{
				this.markers = markers;
			    setSize(width, height);
			    setYRange(15.0,156.0);					
				addYTick("15",15.0);
			    addYTick("128",128.0);
				setMarksStyle("none");
				setXLabel("Pixels");
				setYLabel("Intensity");
				
				for( int i = 0; i < markers.length; i++ )
				{
					double [] values = markers[i].getValueAsDoubleArray();

					for( int j = 0; j < values.length; j++ )
					{
						addPoint(0, j, values[j], true);
					}
				}
			}		
		}

		
		/**
		* Add the wave form panel
		*/
	 	protected void addWaveform( Track track ) 
		{	
			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			
			String xlabel = null;
			String ylabel = null;
			
			if (track.getName().equals("Audio Waveform"))
			{
				xlabel = "seconds";
				ylabel = "dBu";
			}

			if( track.getName().equals( "Synthesized Blanking Waveform (1 Frame)"))
			{
				xlabel = "seconds";
				ylabel = "dBu";
				BlankingWaveformPlot plot = new BlankingWaveformPlot( null, null, track.getMarkers(),400, 245);
				mainPanel.add(plot);
			}
			else
			{
				WaveformPlot plot = new WaveformPlot( xlabel, ylabel, track.getMarkers(),400, 245);
				mainPanel.add(plot);
			}
			
			JScrollPane scrollPane =  new TScrollPane(mainPanel);
			// The plot is 400 by 245 inside a 250-pixel-high scroll pane, and the pane never grows
			// past 300 pixels.
			scrollPane.setPreferredSize(new Dimension( 400,250));
			scrollPane.setMaximumSize (new Dimension( scrollPane.getMaximumSize().width, 300));

			add( scrollPane);
		}
	} //TrackTab		
}
