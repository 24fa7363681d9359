/*
 * Turns the message detail dialog into a live progress view showing subject, warnings, notes and a
 * Status/History table of the message's actions. A two-second Swing timer reloads the message by
 * uuid and replaces the table rows. The reload goes through whichever context was supplied at
 * construction: the messages viewer context handed to the superclass, or a service or dub-list
 * context paired with a host. The timer and the Dismiss button share one actionPerformed handler,
 * told apart by the event source.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import net.sylerix.mdml.Action;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.User;

public class MessageProgressDialog extends MessageDetailDialog
{
	protected	JTable					sessionTable;
	protected	javax.swing.Timer		timer;
	protected	HistoryTableModel		tableModel;
	
	// This object can be constructed with one of three different contexts (MessagesViewerContext, ServiceViewer.Context, DublistViewer.Context)
	
	protected	ServiceViewer.Context	serviceViewerContext	= null;
	/**
	 * Constructors that take a ServiceViewer or DublistViewer context pass null as the superclass
	 * context and also store the host; actionPerformed checks the superclass context first.
	 */
	protected	DublistViewer.Context	dublistViewerContext	= null;
	
	protected	User					user					= null;
	protected	Host					host					= null;
		
    public MessageProgressDialog(Frame parent, MessagesViewerContext context, Capability capability, Message message, User user)
	{
		super(parent, context, capability, message, user);
		init();
	}

    public MessageProgressDialog(Dialog parent, MessagesViewerContext context, Capability capability, Message message, User user)
	{
		super(parent, context, capability, message, user);
		init();
	}

    public MessageProgressDialog(Frame parent, ServiceViewer.Context context, Host host, Capability capability, Message message, User user)
	{
		// The null superclass context makes the refresh fall through to serviceViewerContext.
		super(parent, null, capability, message, user);
		this.serviceViewerContext	= context;
		this.host					= host;
		init();
	}

    public MessageProgressDialog(Dialog parent, ServiceViewer.Context context, Host host, Capability capability, Message message, User user)
	{
		super(parent, null, capability, message, user);
		this.serviceViewerContext	= context;
		this.host					= host;
		init();
	}

	public MessageProgressDialog(Frame parent, DublistViewer.Context context, Host host, Capability capability, Message message, User user)
	{
		super(parent, null, capability, message, user);
		this.dublistViewerContext	= context;
		this.host					= host;
		init();
	}
	
    public MessageProgressDialog(Dialog parent, DublistViewer.Context context, Host host, Capability capability, Message message, User user)
	{
		super(parent, null, capability, message, user);
		this.dublistViewerContext	= context;
		this.host					= host;
		init();
	}
		

	/**
	 * Every constructor calls this after the superclass constructor. Ticks arrive every 2000 ms
	 * and go to this dialog's actionPerformed; coalescing merges queued ticks when the event
	 * thread falls behind.
	 */
	protected void init()
	{

		timer = new javax.swing.Timer(2000, null);
		timer.setCoalesce(true);
		timer.addActionListener(this);
		timer.start();
	}

	public void dispose()
	{
		// Detaches the dialog so later ticks no longer reach actionPerformed.
		timer.removeActionListener(this);
		
		super.dispose();
	}
		
	protected void setTitle()
	{
		setTitle("Message Progress");
	}
	
	protected void addMessageFields()
	{
		addSubject();
		addWarnings();
		addNotes();	
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

		p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Status/History"),
				BorderFactory.createEmptyBorder(5,5,5,5)));

		// Rows start as the actions in the message status when the dialog is built; each timer
		// tick replaces them.
		Action[]			actions = message.getStatus().getActions();
		
		tableModel				= new HistoryTableModel(actions);
		
		sessionTable= new TTable(tableModel, false);
		sessionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
		// Column 3 gets the status renderer, and all four widths are set below, so the model must
		// have at least four columns.
		sessionTable.getColumnModel().getColumn(3).setCellRenderer(new SessionStatusTableCellRenderer());

		sessionTable.getColumnModel().getColumn(0).setPreferredWidth(150);
		sessionTable.getColumnModel().getColumn(1).setPreferredWidth(150);
		sessionTable.getColumnModel().getColumn(2).setPreferredWidth(150);
		sessionTable.getColumnModel().getColumn(3).setPreferredWidth(150);

		int rowCount	= sessionTable.getRowCount();
		// Visible height is clamped to 4 to 8 rows. Two actions give 4 rows, six give 6, and
		// twelve give 8 with scrolling. With 16-pixel rows and six actions the height is 20 + 6 ×
		// 16 = 116 pixels.
		int listRows	= (rowCount > 8 ? 8 : (rowCount < 4 ? 4 : rowCount));
		int preHeight	= 20;
		int rowHeight	= sessionTable.getRowHeight();
		int listHeight	= preHeight + (listRows * rowHeight);
		int minHeight	= preHeight + rowHeight;
			
		JScrollPane scrollPane = new JScrollPane(sessionTable);
		scrollPane.setPreferredSize(new Dimension(440, listHeight));
		// Keeps at least one row plus the 20-pixel allowance when the layout shrinks the pane.
		scrollPane.setMinimumSize(new Dimension(scrollPane.getMinimumSize().width, minHeight));

		p.add(scrollPane);
		contentPane.add(p);
	}

	protected void addBottomButtons()
	{
		JButton button = new JButton("Dismiss");
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		// The button reports to the same actionPerformed as the timer; its events go to the
		// superclass handler there.
		button.addActionListener(this);
		button.setPreferredSize(new Dimension(80, button.getPreferredSize().height));
		contentPane.add(button);
	}
	
	/**
	 * Column widths are read and restored through the shared helpers using just this one table.
	 */
	public String[] getColumnWidths(){return Utils.getColumnWidths(new JTable[]{sessionTable});}
	public void setColumnWidths(String[] widths){Utils.setColumnWidths(new JTable[]{sessionTable}, widths);}

	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == timer)
		{			
			try
			{
				// Reloads the message through the first non-null context. If none is set, the
				// current message is kept and its actions are shown again.
				if ( context != null )
					message = context.getMessage(message.getUuid());
					
				else if ( serviceViewerContext != null )
					message = serviceViewerContext.getMessage(host, message.getUuid());
					
				else if ( dublistViewerContext != null )
					message = dublistViewerContext.getMessage(host, message.getUuid());				
					
				tableModel.setActions(message.getStatus().getActions());
			}
			catch (java.io.IOException ioe)
			{
				// A failed fetch leaves the table unchanged; the next tick tries again.
				System.out.println("error refreshing message!");
			}
		}
		else
		{
			super.actionPerformed(ae);
		}
	}
	}
