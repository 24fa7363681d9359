/*
 * Shows one user's jobs in two tables stacked in a split pane: active jobs from the context's
 * cache list and all jobs from its store list. The constructor loads the user, capability, host
 * and both job lists from the context, then routes each table's selection, focus and mouse events
 * back to this panel. Selection changes go through valueChanged, which turns the toolbar actions
 * on or off; the actions then work on the complete table when it has a selection and otherwise on
 * the active table. Each tick of the shared timer reloads both lists on a background thread and
 * applies the results on the event thread. Dialogs opened for a job are kept in per-kind lists
 * keyed by job uuid, so deleting that job or calling close() can dismiss them.
 */
package net.sylerix.ui;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Envelope;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.File;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Notify;
import net.sylerix.mdml.User;
import net.sylerix.mdml.Uuid;

/**
 * Job status viewer showing the active and the complete jobs of a user.
 *
 */
public class MessagesViewer
   extends JPanel
   implements Viewer, Actions, ActionListener, ListSelectionListener, FocusListener, MouseListener {
   /**
    * Owner component for confirmation dialogs and the source of the frame for job dialogs; it is
    * revalidated after a delete.
    */
   Container         parent;
   MessagesViewerContext context;
   JSplitPane        splitPane;
   private User      user;
   private Capability capability;
   private UserMessageTableModel workingModel;
   private CompleteMessageTableModel completeModel;
   private TTable    workingTable;
   private TTable    completeTable;
   /**
    * Store jobs whose subjects matched the last search, reused by Find Again; null or empty means
    * there is no usable result, and the next find queries again.
    */
   private Element[]  completeTableSearchResult = null;
   /**
    * When true, the next find queries the store again instead of reusing
    * completeTableSearchResult. It is set by a confirmed Find dialog, by an empty earlier result
    * and by every store refresh that changes the complete table.
    */
   boolean           refreshSearchList = true;
   private Timer     timer;
   /**
    * Set when a timer refresh fails to read the store, so the following refresh forces a full
    * fetch; cleared once a store call returns.
    */
   private boolean   lastUpdateFailed = false;
   private AbstractAction delete;
   private AbstractAction history;
   private AbstractAction find;
   private AbstractAction findAgain;
   private AbstractAction preview;
   private AbstractAction open;
   private AbstractAction resubmit;
	private AbstractAction showHelpViewer;
   /**
    * When true, valueChanged never enables open or preview, whatever the job's status.
    */
   private boolean   readonly = false;
	/**
	 * Held as fields so the last search text and the exact-subject choice carry over between Find
	 * dialogs and into Find Again.
	 */
	protected JTextField findText = new JTextField();
	protected JCheckBox matchWholeSubjectCheckBox = new JCheckBox ("Find Exact Subject");
	protected TToolBarButton previewButton = null;
	protected HelpViewer helpViewer;
	/**
	 * One list per dialog kind, keyed by job uuid: when displayExistingDialog reports a dialog for
	 * the uuid, the action builds no new one.
	 */
	private DialogList historyDialogs = new DialogList();
	private DialogList openDialogs = new DialogList();
	private DialogList resubmitDialogs = new DialogList();


   /**
    * MessagesViewer ctor.
    *
    */
   public MessagesViewer (Container parent, MessagesViewerContext context, Timer timer, boolean readonly) {
      this.parent = parent;
      this.context = context;
      this.timer = timer;
      this.readonly = readonly;
      setBorder(BorderFactory.createEmptyBorder(2, 2, 7, 7));
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      // A missing user is fatal: the IOException is rethrown unchecked, because everything below
      // dereferences user.
      try {
			if (MessagesApplet.debugHttp) {
				System.out.println ("\nJob Status:\n(ctor) calling getUser: " + new java.util.Date());
			}
			user = context.getUser();
			if (MessagesApplet.debugHttp) {
				System.out.println ("getUser returned: " + new java.util.Date() + "\n");
			}
      } catch (java.io.IOException ioe) {
			System.out.println ("MessagesViewer: " + ioe.toString());
			throw new RuntimeException (ioe.toString(), ioe);
      }
      
	   final String resourcePath = "toolbarButtonGraphics/general/";
		// Only the exact attribute value "true" turns Delete into the approve/reject variant with
		// requireSignOff set; a missing attribute or any other value gives plain delete.
		String signoff = user.getAccount().getAttribute ("signoff");
		if (signoff != null && signoff.equals ("true")) {
			delete = new DeleteAction("Approve/Reject and Delete", Resource.loadIcon (resourcePath + "Preferences16.gif"), true);
		} else {
			delete = new DeleteAction("Delete", Resource.loadIcon (resourcePath + "Delete16.gif"), false);
		}
		// Every selection-dependent action starts disabled and stays so until valueChanged sees a
		// selection; only the help action is always enabled.
		delete.setEnabled (false);
		history = new HistoryAction("History/Status", Resource.loadIcon (resourcePath + "Zoom16.gif"));
	   history.setEnabled (false);
      find = new FindAction("Find", Resource.loadIcon (resourcePath + "Find16.gif"));
	   find.setEnabled (false);
      findAgain = new FindAgainAction("Repeat Find", Resource.loadIcon (resourcePath + "FindAgain16.gif"));
	   findAgain.setEnabled (false);
      open = new OpenAction("Open", Resource.loadIcon (resourcePath + "Open16.gif"));
        open.setEnabled(false);
      resubmit = new ResubmitAction("Resubmit/Forward", Resource.loadIcon (resourcePath + "SendMail16.gif"));
	   resubmit.setEnabled (false);
	
	   helpViewer = new HelpViewer (this, "Job Status Help", "net/sylerix/ui/MessagesViewer.html", user.getUserName(), "jobs_help");
		showHelpViewer = new ShowHelpViewer ("Job Status Help", Resource.loadIcon (resourcePath + "Help16.gif"));
		
		final String mediaResourcePath = "toolbarButtonGraphics/media/";
      preview = new PreviewAction("Preview", Resource.loadIcon (mediaResourcePath + "Play16.gif"));
	   preview.setEnabled (false);

		try {
			if (MessagesApplet.debugHttp) {
				System.out.println ("(ctor) calling getCapability: " + new java.util.Date());
			}
			// The capability is passed on to the job dialogs; without it the viewer is not built.
			capability = context.getCapability();
			if (MessagesApplet.debugHttp) {
				System.out.println ("getCapability returned: " + new java.util.Date() + "\n");
			}
		} catch (java.io.IOException ioe) {
			throw new RuntimeException (ioe.toString(), ioe);
		}

      // Failing to load either job list is not fatal: the table starts empty and the next timer
      // refresh can fill it.
      context.showStatus ("Getting jobs...");
      Element [] messages;
      try {
			if (MessagesApplet.debugHttp) {
				System.out.println ("(ctor) calling getCacheMessages: " + new java.util.Date());
			}
			messages = context.getCacheMessages (user.getUserName());
			if (MessagesApplet.debugHttp) {
				System.out.println ("getCacheMessages returned: " + new java.util.Date() + "\n");
			}
      } catch (java.io.IOException e) {
			messages = new Message [0];
      }
      workingModel = new UserMessageTableModel (messages);
      int column = 3;
      UserMessageTableModel.getColumnNameS (column);
      boolean sortAscending = false;
      Element [] completeMessages;
      try {
			if (MessagesApplet.debugHttp) {
				System.out.println ("(ctor) calling getStoreMessages: " + new java.util.Date());
			}
			// The true argument forces a full store fetch, the same flag updateTables passes as
			// forceRefresh.
			completeMessages = context.getStoreMessages (user.getUserName(), true);
			if (MessagesApplet.debugHttp) {
				System.out.println ("getStoreMessages returned: " + new java.util.Date() + "\n");
			}
      } catch (java.io.IOException e) {
			completeMessages = new Message [0];
      }
      completeModel = new CompleteMessageTableModel (
			completeMessages,
			column,
			sortAscending);
      // Both tables share this panel as their selection, focus and mouse listener. Because
      // focusGained clears the other table, at most one table normally holds a selection, which is
      // what the actions' table choice relies on.
      workingTable = new TTable (workingModel);
      workingTable.getSelectionModel().addListSelectionListener (this);
      workingTable.addFocusListener (this);
      workingTable.addMouseListener (this);
      completeTable = new TTable (completeModel);
      completeTable.getSelectionModel().addListSelectionListener (this);
      completeTable.addFocusListener (this);
      completeTable.addMouseListener (this);

      // Renderers and widths use column indices that are still the model's. They must come before
      // the removeColumn calls below, which shift every later view index down by one.
      workingTable.getColumnModel().getColumn(3).setCellRenderer (new DateTableCellRenderer());
		completeTable.getColumnModel().getColumn(3).setCellRenderer (new DateTableCellRenderer());
      workingTable.getColumnModel().getColumn(5).setCellRenderer (new StatusTableCellRenderer (true));
		completeTable.getColumnModel().getColumn(5).setCellRenderer (new StatusTableCellRenderer (false));
      workingTable.getColumnModel().getColumn(6).setCellRenderer (new UserMessageTableModel.PriorityTableCellRenderer());

      workingTable.getColumnModel().getColumn(0).setPreferredWidth(80);
      workingTable.getColumnModel().getColumn(1).setPreferredWidth(80);
      workingTable.getColumnModel().getColumn(3).setPreferredWidth(120);
      workingTable.getColumnModel().getColumn(4).setPreferredWidth(200);
      workingTable.getColumnModel().getColumn(5).setPreferredWidth(240);
      workingTable.getColumnModel().getColumn(6).setPreferredWidth(30);

      completeTable.getColumnModel().getColumn(0).setPreferredWidth(80);
      completeTable.getColumnModel().getColumn(1).setPreferredWidth(80);
      completeTable.getColumnModel().getColumn(3).setPreferredWidth(120);
      completeTable.getColumnModel().getColumn(4).setPreferredWidth(200);
      completeTable.getColumnModel().getColumn(5).setPreferredWidth(240);

      // removeColumn only drops the column from each table's view; the model keeps the data. The
      // active table hides column 2 and the complete table hides column 6.
      TableColumn tableColumn1, tableColumn2;
      tableColumn1 = workingTable.getColumnModel().getColumn (2);		
      workingTable.removeColumn (tableColumn1);
      tableColumn2 = completeTable.getColumnModel().getColumn (6);		
      completeTable.removeColumn (tableColumn2);

      add (Box.createRigidArea(new Dimension (0, 10)));
      // Falls back to "unknown" when getHost fails; the host only appears in the active table's
      // heading.
      String host = "unknown";
      try {
			if (MessagesApplet.debugHttp) {
				System.out.println ("(ctor) calling getHost: " + new java.util.Date());
			}
			host = context.getHost();
			if (MessagesApplet.debugHttp) {
				System.out.println ("getHost returned: " + new java.util.Date() + "\n");
			}
      } catch (java.io.IOException ioe) {
      }
      // Active jobs go on top and all jobs below; a resize weight of 0.5 shares any extra height
      // equally between the two.
      splitPane =
          new JSplitPane (
              JSplitPane.VERTICAL_SPLIT,
              createTablePanel ("Active jobs for \"" + user.getUserName() + "\" on \"" + host + "\"", workingTable),
              createTablePanel ("All jobs for \"" + user.getUserName() + "\"", completeTable));
      splitPane.setAlignmentX (0.5f);
      splitPane.setOneTouchExpandable (true);
      splitPane.setContinuousLayout (true);
      splitPane.setResizeWeight (0.5);      
      add (splitPane);
      // The timer listener is added last, so ticks only arrive once both tables and models exist;
      // close() removes it again.
      timer.addActionListener (this);
   }

   public User getUser() {
      return user;
   }

   /**
    * Places the heading above the scrolled table; both get alignmentX 0 so the vertical BoxLayout
    * lines them up on the left.
    */
   JPanel createTablePanel (String label, TTable table) {
      JPanel panel = new JPanel();
      panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));
      JLabel jlabel = new JLabel (label);
      jlabel.setBorder (BorderFactory.createEmptyBorder(5, 5, 5, 5));
      jlabel.setAlignmentX (0);
      panel.add (jlabel);
      JScrollPane jspLog = new JScrollPane (table);
      jspLog.setAlignmentX (0);
      panel.add (jspLog);
      return panel;
   }
   
   /**
    * Widths are collected from the active table first, then the complete table; setColumnWidths
    * expects strings in that same order.
    */
   public String[] getColumnWidths() {
      return Utils.getColumnWidths (new JTable[] { workingTable, completeTable });
   }

   public void setColumnWidths (String[] widthStrings) {
      Utils.setColumnWidths (new JTable[] { workingTable, completeTable }, widthStrings);
   }

	/**
	 * Must be called before the first selection change or timer refresh, because valueChanged
	 * reads the button's label and sets its tooltip without a null check.
	 */
	public void setPreviewButton (TToolBarButton button) {
		previewButton = button;
	}

   /**
    * Closes the help viewer and every tracked job dialog, then detaches from the shared timer so
    * ticks no longer start refreshes; the timer itself keeps running.
    */
   public void close() {
		helpViewer.close();
   	historyDialogs.closeDialogs();
   	openDialogs.closeDialogs();
   	resubmitDialogs.closeDialogs();
      timer.removeActionListener (this);
   }

   /**
    * Only repaints the complete table from the rows it already holds; nothing is fetched.
    */
   public void attributeChanged (Object sourceElement) {
      completeModel.fireTableDataChanged();
   }

   public void childStructureChanged () {
   }

   public void parentStructureChanged () {
   }


   //************************************************ 
   //
   // ui/Actions          
   //************************************************ 
   
   public Action getCutAction() {
      // Cut, copy and paste are not offered by this viewer, so these return null.
      return null;
   }
   public Action getCopyAction() {
      return null;
   }
   public Action getPasteAction() {
      return null;
   }
   public Action getDeleteAction() {
      return delete;
   }
   public Action getPreviewAction() {
      return preview;
   }
   public Action getHistoryAction() {
      return history;
   }
   public Action getFindAction() {
      return find;
   }
   public Action getFindAgainAction() {
      return findAgain;
   }
   public Action getOpenAction() {
      return open;
   }
   public Action getResubmitAction() {
      return resubmit;
   }
   public Action getShowHelpAction() {
   	return showHelpViewer;
   }
   

	//************************************************ 
	//
	// Action classes
	//************************************************ 

   public class DeleteAction extends AbstractAction {
   	/**
   	 * When true, deleting complete jobs first asks for a name and an approve/reject choice, and
   	 * submits one approval message per job.
   	 */
   	protected boolean requireSignOff = false;
   	
      public DeleteAction (String text, boolean requireSignOff) {
			super (text);
			this.requireSignOff = requireSignOff;
      }
      
      public DeleteAction (String text, Icon icon, boolean requireSignOff) {
			super (text, icon);
			this.requireSignOff = requireSignOff;
      }
      
    public void actionPerformed (ActionEvent e) {
      boolean working;
      // The complete table's selection takes precedence; the active table is used only when
      // nothing is selected below, and working records which one was used.
      int [] selected = completeTable.getSelectedRows();
      if (selected.length > 0) {
			working = false;
      } else {
			selected = workingTable.getSelectedRows();
			working = true;
      }
      if (selected.length == 0) {
			return;
      }
      JTextField nameField = null;
	   JRadioButton approve = null;
      // Sign-off only applies to complete jobs; active jobs always get the kill confirmation.
      if (!working && requireSignOff) {
			nameField = new LimitedField ("", 256);
			JPanel radio = new JPanel();
			radio.setLayout (new BoxLayout (radio, BoxLayout.Y_AXIS));
			radio.setBorder (BorderFactory.createEmptyBorder (5, 0, 5, 0));
			ButtonGroup group = new ButtonGroup();
			
			approve = new JRadioButton ("Approve", true);
			JRadioButton reject = new JRadioButton ("Reject");
			group.add (approve);
			group.add (reject);
			radio.add (approve);
			radio.add (reject);
			Object [] components = {
				"Name (required)",
				nameField,
				"",
				radio};
			boolean ok = false;
			// Shows the dialog again until OK is pressed with a non-empty name. Cancel or closing
			// the window (a null or non-Integer value) returns before anything is deleted.
			while (!ok) {
				JOptionPane optionPane = new JOptionPane (components, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
				JDialog dialog = optionPane.createDialog (MessagesViewer.this, "Approve/Reject");
				dialog.setVisible (true);
				Object button = optionPane.getValue();
				if (button == null || !(button instanceof Integer) || ((Integer) button).intValue() != JOptionPane.OK_OPTION) {
					return;
				}
				ok = true;
				if (nameField.getText().length() == 0) {
					JOptionPane.showMessageDialog (MessagesViewer.this,
											"You must enter your name!",
											"Approve/Reject",
											JOptionPane.ERROR_MESSAGE);
					ok = false;
				}
			}
      } else {
			/********************************************************************
			 confirm - do they really want to delete/kill the job(s)?
			 ********************************************************************/
			String title = working ? "Kill selected Job(s)" : "Delete selected Job(s)";
			// Only an explicit Yes goes on; No or closing the dialog aborts the delete or kill.
			int answer = JOptionPane.showConfirmDialog(parent, "Are you sure?", title, JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
      }

      /***************************************************************************
       * Get selected uuids
       ***************************************************************************/
      setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
      // Uuids are read while the selected indices still match the model rows, because the list is
      // replaced after removal.
      String[] uuids = new String [selected.length];
      for (int n = 0; n < selected.length; n++) {
			if (working) {
				uuids[n] = ((Message)workingModel.getItems()[selected[n]]).getUuid();
			} else {
				uuids[n] = ((Message)completeModel.getItems()[selected[n]]).getUuid();
			}
			if (!working && requireSignOff) {
				try {
					// Each approval is built from the full job. The subject quotes the first
					// content's name and the entered name, for example a content named clip.mov
					// with Approve chosen gives "clip.mov" approved by "<name>". A failure is
					// logged and the loop goes on, so the job is still removed.
					Message message = context.getMessage (uuids[n]);
					Message approveMessage = createMessage (message,
															"\"" + message.getParcel().getContents()[0].getName()
															+ "\"" + (approve.isSelected()?" approved":" rejected") + " by \"" + nameField.getText() + "\"",
															nameField.getText());
					context.submitMessage (approveMessage);
				} catch (MdmlException mdmle) {
					System.out.println ("approve/reject: " + mdmle.toString());
				} catch (IOException ioe) {
					System.out.println ("approve/reject: " + ioe.toString());
				}
			}
		}
		
		// Dialogs showing a job are closed before its message is removed, so none stays open on a
		// deleted job.
		try {
			/**
			 * When Messages for a job are removed, also remove
			 * any dialogs that may be associated or attempting to
			 * view the deleted Message.
			 */
			for (int n = 0; n < uuids.length; n++) {
				context.getMessage(uuids[n]);
				historyDialogs.closeDialog (uuids[n]);
				openDialogs.closeDialog (uuids[n]);
				resubmitDialogs.closeDialog (uuids[n]);
			}
			context.removeMessages (uuids);
			if (working) {
				Element [] messages = context.getCacheMessages (user.getUserName());
				workingModel.setMessages (messages);
				// Reselects the row at the first deleted index, clamped to the new last row. For
				// example, deleting rows 8 and 9 of 10 leaves 8 rows, so index 8 becomes 7. If the
				// list is now empty, valueChanged(null) disables the actions.
				int rowCount = workingModel.getRowCount();
				int index = selected[0];
				if (rowCount > 0) {
					if (index >= rowCount) {
						index = rowCount - 1;
					}
					workingTable.setRowSelectionInterval (index, index);
				} else {
					valueChanged (null);
				}
			} else {
				Element [] messages = context.getStoreMessages (user.getUserName(), true);
				completeModel.setMessages (messages);
				int rowCount = completeModel.getRowCount();
				int index = selected[0];
				if (rowCount > 0) {
					if (index >= rowCount) {
						index = rowCount - 1;
					}
					completeTable.setRowSelectionInterval (index, index);
				} else {
					valueChanged (null);
				}
			}
      } catch (IOException ioe) {
			// On failure the message is only logged; the cursor is still restored and the parent
			// revalidated below.
			System.out.println ("problem deleting messages");      	
      }
      parent.validate();
      setCursor (Cursor.getDefaultCursor());      
      // Only a kill of active jobs gets a notice, because the kill is queued on the server rather
      // than done at once.
      if (working) {
			JOptionPane.showMessageDialog (parent,
				"Job kill request has been scheduled\nand will be processed momentarily.", "Kill Job", JOptionPane.INFORMATION_MESSAGE);      	
      }
    }

    /**
     * Builds the approval message sent to the account named "__system__", using the user's
     * personal name and address. It carries a factory named accept-reject with a single notify,
     * the user's address as sender under the entered name, and the subject repeated as rich and
     * plain letter text. Every content of the job's parcel is copied in. Errors from the message
     * library propagate as MdmlException.
     */
    private Message createMessage (Message current, String subject, String name) throws MdmlException {
		Account to = new Account();
		to.setUserName ("__system__");
		to.setPersonal (user.getPersonal());
		to.setAddress (user.getAddress());
		Notify notify = new Notify();
		notify.setUuid ("{60C2489E-4631-4030-907B-21EA763DDFA0}");
		Factory factory = to.newFactory();
		factory.setName ("accept-reject");
		factory.addNotify (notify);
		Message message = new Message();
		Envelope envelope = message.getEnvelope();
		envelope.getTo().addAccount (to);
		envelope.getFrom().addAccount (user.getAddress(), name);
		envelope.setSubject (subject);
		message.getLetter().setText (subject);
		message.getLetter().setTextPlain (subject);
		Content [] contents = current.getParcel().getContents();
		for (int n = 0; n < contents.length; n++) {
			message.getParcel().addContent (contents[n]);
		}
		return message;
    }
   }


   public class HistoryAction extends AbstractAction {
      public HistoryAction (String text) {
         super (text);
      }
      public HistoryAction (String text, Icon icon) {
         super (text, icon);
      }
      public void actionPerformed (ActionEvent e) {
         // Same table choice as delete, but only the first selected row is used; valueChanged
         // enables history only when exactly one row is selected.
         int selected = completeTable.getSelectedRow();
         boolean working = selected < 0;
         if (working) {
            selected = workingTable.getSelectedRow();
         }
         if (selected < 0) {
            return;
         }
         try {
            String uuid;
            if (!working) {
               uuid = ((Message)completeModel.getItems()[selected]).getUuid();
            } else {
               uuid = ((Message)workingModel.getItems()[selected]).getUuid();
            }
            // When a dialog is already tracked for this job, no second one is built or fetched.
            if (historyDialogs.displayExistingDialog (uuid)) {
					return;
				}
            Message message = context.getMessage(uuid);
				JDialog dialog = new MessageProgressDialog (
					FFWindow.getFrameForComponent (parent),
					context,
					capability,
					message,
					user);
				historyDialogs.addDialogToList (uuid, dialog);
            dialog.setVisible (true);
         } catch (java.io.IOException ioe) {
            System.out.println ("getMessage failed");
         }
      }
   }


   public class FindAction extends AbstractAction {
      public FindAction (String text) {
         super (text);
      }
      public FindAction (String text, Icon icon) {
         super (text, icon);
      }
      public void actionPerformed (ActionEvent e) {
       	findMessage (true);
      }
   }


   public class FindAgainAction extends AbstractAction {
      public FindAgainAction (String text) {
         super (text);
      }
      public FindAgainAction (String text, Icon icon) {
         super (text, icon);
      }
      public void actionPerformed (ActionEvent e) {
       	findMessage (false);
      }
   }

	protected void findMessage(boolean displayFindDialog) {
		// A find needs a selected row in either table; the search starts just after it and stays
		// in that table.
		int selected = completeTable.getSelectedRow();
		boolean working = selected < 0;
		if (working) {
			selected = workingTable.getSelectedRow();
		}
		if (selected < 0) {
			return;
		}
		if (displayFindDialog) {
			Object[] components = {
				"Search Subjects for:                                           ",
				findText,
				"",
				matchWholeSubjectCheckBox};
			JOptionPane optionPane = new JOptionPane (components, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			JDialog dialog = optionPane.createDialog (MessagesViewer.this, "Find");
			// Preselects the previous search text so typing replaces it.
			int len = findText.getText().length();
			if (len > 0) {
				findText.select (0, len);
			}
			dialog.setVisible (true);
			Object button = optionPane.getValue();
			// Cancel, closing the dialog or an empty search string ends the find; an empty string
			// also disables Find Again until new text is entered.
			if (button == null || !(button instanceof Integer) || ((Integer) button).intValue() != JOptionPane.OK_OPTION
				|| findText.getText().length() == 0) {
				if (findText.getText().length() == 0) {
					findAgain.setEnabled (false);
				}
				return;
			}
			// A confirmed Find dialog always queries the store again, even if the text is
			// unchanged.
			refreshSearchList = true;
		} else {
			if (findText.getText().length() == 0) {
				return;
			}
			// Find Again reuses the earlier results unless they were missing or empty.
			if (completeTableSearchResult == null || completeTableSearchResult.length < 1) {
				refreshSearchList = true;
			}
		}
		setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
		if (refreshSearchList) {
			completeTableSearchResult = null;
			try {
				// If the query throws, refreshSearchList stays true, so the next find tries again;
				// the result stays null and the not-found dialog is shown.
				completeTableSearchResult = context.getStoreMessagesSearchList(user.getUserName(), findText.getText(), matchWholeSubjectCheckBox.isSelected());
				refreshSearchList = false;
			} catch (java.io.IOException ioe) {
				System.out.println ("problem with search: " + ioe.toString());
			}
		}
		if (completeTableSearchResult == null || completeTableSearchResult.length < 1) {
			setCursor (Cursor.getDefaultCursor());
			displayNotFoundDialog();
			return;
		}
		// The search results come from the store, but matches are looked up among the rows of
		// whichever table held the selection.
		Element[] msgAry = working ? workingModel.getItems() : completeModel.getItems();
		// The walk starts one row past the selection and wraps around, so the selected row itself
		// is checked last. For example, with 5 rows and row 2 selected, it checks 3, 4, 0, 1, 2;
		// with row 4 selected it starts at 0.
		int start = selected + 1;
		if (start >= msgAry.length) {
			start = 0; // carry around to front
		}
		int i = start;
		boolean found = false;
		do {
			try {
				// A row whose uuid fails to parse is skipped. Each row is compared with every
				// search result, so the cost grows with rows times results.
				Uuid itemId = new Uuid(((Message) msgAry[i]).getUuid());
				TTable table = working ? workingTable : completeTable;
				for (int sl = 0; sl < completeTableSearchResult.length; sl++) {
					if (itemId.equals (((Message) completeTableSearchResult[sl]).getUuid())) {
						table.setRowSelectionInterval (i, i);
						table.ensureRowIsVisible (i);
						found = true;
						break;
					}
				}
			} catch (java.text.ParseException pe) {
				// bad match, goto next
			}
			if (found) {
				setCursor (Cursor.getDefaultCursor());
				return;
			}
			i++;
			if (i == msgAry.length) {
				i = 0; // carry over to front of table
			}
		} while (i != start);
		setCursor (Cursor.getDefaultCursor());
		displayNotFoundDialog();
	}
	
	protected void displayNotFoundDialog() {
		JOptionPane.showMessageDialog (MessagesViewer.this, "\""+findText.getText()+"\"\n\nNo matches found.", "Find", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Chooses the movie file to preview from all movie contents, where a lower rank is better and
	 * a tie keeps the earlier file. For example, with no preferred extension and files [duplicate
	 * a.mp4, original b.mov], a gets rank 3 and then b rank 2, so b is returned. A preferred
	 * extension of mp4 would give a rank 1 and stop both loops. Any exception yields null.
	 */
	protected File getPreviewProxy (Message message) {
		if (message == null) {
			return null;
		}
		try {
			Content [] contents = message.getParcel().getContents();
			File proxy = null;
			// The preferred extension is a user preference; with no value the extension check is
			// skipped and rank 1 can never be reached.
			String suffix = context.getPref ("/net/sylerix/ui", "preview_extension", null);
			// lower ranking is preferred: 1 preferred extension, 2 original, 3 duplicate, 4 any
			int ranking = 5;
			for (int i = 0; i < contents.length && ranking > 1; i++) {
				if (contents[i].isType ("movie")) {
					File [] files = contents[i].getFiles();
					for (int j = 0; j < files.length && ranking > 1; j++) {
						if (ranking > 1 && suffix != null) {
							String contentSuffix = files[j].getFile().getExtension();
							if (contentSuffix != null && contentSuffix.equalsIgnoreCase (suffix)) {
								proxy = files[j];
								ranking = 1;
							}
						}
						// Once a file reaches rank 1 all these tests fail, so a later file cannot
						// take its place.
						if (ranking > 2 && files[j].isOriginal()) {
							proxy = files[j];
							ranking = 2;
						} else if (ranking > 3 && files[j].isVersion ("duplicate")) {
							proxy = files[j];
							ranking = 3;
						} else if (ranking > 4) {
							proxy = files[j];
							ranking = 4;
						}
					}
				}
			}
			return proxy;
		} catch (Exception ex) {
			System.out.println ("getPreviewProxy: " + ex.toString());
			return null;
		}
	}
	
	public class PreviewAction extends AbstractAction {
      public PreviewAction (String text) {
         super (text);
      }
      public PreviewAction (String text, Icon icon) {
         super (text, icon);
      }
      public void actionPerformed (ActionEvent e) {
			try {
				// Preview only works on the complete table's selection.
				int selected = completeTable.getSelectedRow();
				if (selected < 0) {
					return;
				}
            String uuid = ((Message)completeModel.getItems()[selected]).getUuid();
				Message message = context.getMessage (uuid);
				File proxy = getPreviewProxy (message);
				if (proxy == null) {
					// A missing proxy is turned into an exception so it shares the warning shown
					// for every other failure below.
					throw new Exception();
				}
				URL url = proxy.getURL().getURL();
				// The proxy's URL is handed to the context to play in a "_blank" target.
				context.playMovie (url, "_blank");
         } catch (Exception e2) {
            JOptionPane.showMessageDialog(MessagesViewer.this.parent,"Preview is not available for this item.","Error",JOptionPane.WARNING_MESSAGE);
         }
      }
   }


   public class OpenAction extends AbstractAction {
      public OpenAction (String text) {
         super (text);
      }
      public OpenAction (String text, Icon icon) {
         super (text, icon);
      }
      public void actionPerformed (ActionEvent e) {
			// Open only works on the complete table's selection and shows the job's detail dialog,
			// with one per job.
			int selected = completeTable.getSelectedRow();
			if (selected < 0) {
				return;
			}
         try {
            String uuid = ((Message)completeModel.getItems()[selected]).getUuid();
            if (openDialogs.displayExistingDialog (uuid)) {
					return;
				}
            Message message = context.getMessage (uuid);
				JDialog dialog = new MessageDetailDialog (
					FFWindow.getFrameForComponent (parent),
					context,
					capability,
					message,
					user);
				openDialogs.addDialogToList (uuid, dialog);
            dialog.setVisible (true);
         } catch (java.io.IOException ioe) {
            System.out.println ("getMessage failed");
         }
      }
   }


   public class ResubmitAction extends AbstractAction {
      public ResubmitAction (String text) {
         super (text);
      }
      public ResubmitAction (String text, Icon icon) {
         super (text, icon);
      }
      public void actionPerformed (ActionEvent e) {
			// Resubmit also reads only the complete table and opens the forward dialog, with one
			// per job.
			int selected = completeTable.getSelectedRow();
         if (selected < 0) {
            return;
         }
         try {
            String uuid = ((Message)completeModel.getItems()[selected]).getUuid();
            if (resubmitDialogs.displayExistingDialog (uuid)) {
					return;
				}
            Message message = context.getMessage (uuid);

				TrafficForwardDialog dialog = new TrafficForwardDialog (
					FFWindow.getFrameForComponent (parent),
					context,
					capability,
					message,
					user);
				resubmitDialogs.addDialogToList (uuid, dialog);
            dialog.setVisible (true);
         } catch (java.io.IOException ioe) {
            System.out.println ("getMessage failed");
         }
      }
   }


	public class ShowHelpViewer extends AbstractAction {
   	public ShowHelpViewer (String text, Icon icon) {
      	super (text, icon);
      }

      public void actionPerformed(ActionEvent e) {
      	helpViewer.displayViewer();
      }
   }


  /**
   * Listens for changes to the table selection and updates the enabled state
   * of the actions and the tooltip of the preview button.
   */
  public void valueChanged(ListSelectionEvent lse) {
    // Skips intermediate events while a selection is still being dragged; a null event comes from
    // code in this class and is always processed.
    if (lse != null && lse.getValueIsAdjusting()) {
        return;
    }

    boolean working;
    // Counts rows in the complete table first; only when it has none are the active table's rows
    // counted.
    int selected = completeTable.getSelectedRowCount();
    if (selected == 0) {
      working = true;
      selected = workingTable.getSelectedRowCount();
    } else {
      working = false;
    }

    boolean resubmittable = false;
    boolean previewable = false;
    String previewToolTipString = previewButton.getButtonLabel();
    // Open, preview and resubmit are worked out only for exactly one selected complete job, which
    // costs a context message fetch on each such selection change.
    if (!working && selected == 1) {
			try {
				if (null == completeTable)
					return;
				int row = completeTable.getSelectedRow();
				if (completeModel.getItems().length <= row)
					return;
            String uuid = ((Message)completeModel.getItems()[row]).getUuid();
				Message mail = context.getMessage (uuid);
				// A job is previewable only when its message was found, the viewer is not readonly
				// and its status has a "complete" action. Resubmit also needs a content with a
				// resubmit source or an original instance.
				if (mail != null && !readonly && mail.getStatus().getAction("complete") != null) {
					previewable = true;
					Content [] contents = mail.getParcel().getContents();
					for (int n = 0; n < contents.length; n++) {
						if (contents[n].getResubmitSourceInstance() != null) {
							resubmittable = true;
							break;
						}
						if (contents[n].getOriginalInstance() != null) {
							resubmittable = true;
							break;
						}
					}
					// The preview URL is appended to the button's label in the tooltip; if it
					// cannot be read, the plain label is kept.
					if (previewable) {
						try {
							File file = getPreviewProxy (mail);
						 	if (file != null) {
								previewToolTipString = previewToolTipString + ": " + file.getURL().getURL().toString();
							} 
						} catch (Exception e2) {
						}
					}
				}
			} catch (java.io.IOException ioe) {
				System.out.println ("ListSelectionListener:valueChanged - getMessage failed");
			}
    }

    // Delete accepts any selection in either table, history exactly one row, and Find only a
    // selection in the complete table. Find Again also needs saved search text, while open and
    // preview share the previewable result.
    delete.setEnabled (selected > 0);
    history.setEnabled (selected == 1);
    find.setEnabled (!working && selected > 0);
    findAgain.setEnabled (!working && selected > 0 && findText.getText().length() > 0);
    open.setEnabled (previewable);
    preview.setEnabled (previewable);
    resubmit.setEnabled (resubmittable);
    previewButton.setToolTipText (previewToolTipString);
  }

	public void actionPerformed (ActionEvent event) {
		// A timer tick starts a refresh without forcing the store fetch.
		updateTablesTask (false);
	}

	/**
	 * The refresh runs on a minimum-priority background thread, so the Swing timer never blocks on
	 * the network. Each timer tick starts a new thread; a refresh waits for the one before it.
	 */
	public void updateTablesTask (final boolean getAll) {
		Thread task = new Thread() {
			public void run() {
				updateTables (getAll);
			}
		};
		// Lowest priority keeps the refresh from competing with the event thread; getAll becomes
		// updateTables' forceRefresh flag.
		task.setPriority (Thread.MIN_PRIORITY);
		task.start();
   }


	/**
	 * First the active jobs are refreshed from the cache, then the complete jobs from the store. A
	 * failure in the first step is ignored and does not stop the second. The tables are changed on
	 * the event thread.
	 */
	public synchronized void updateTables (boolean forceRefresh) {
		// Being synchronized on the viewer means only one refresh runs at a time, and
		// lastUpdateFailed is only read and written inside it.
		try {
			// this routine (as a task) gets executed from a timer.
			if (MessagesApplet.debugHttp) {
				System.out.println ("(timer) calling getCacheMessages: " + new java.util.Date());
			}
			// The network call runs on the background thread; only the model update is posted to
			// the event thread, since Swing models must be changed there.
			Element[] messages = context.getCacheMessages (user.getUserName());
			if (MessagesApplet.debugHttp) {
				System.out.println ("getCacheMessages returned: " + new java.util.Date() + "\n");
			}
			SwingUtilities.invokeLater (new Runnable() {
				public void run() {
					workingModel.setMessages (messages);
					valueChanged (null);
				}
			});
		} catch (IOException e) {
		}

		try {
			if (MessagesApplet.debugHttp) {
				System.out.println ("(timer) calling getStoreMessages: " + new java.util.Date());
			}
			// A failed earlier store read forces this one to fetch the full list.
			if (lastUpdateFailed) {
				forceRefresh = true;
			}
			// The code treats a null result as no change since the last fetch and leaves the
			// complete table as it is.
			Element [] messages = context.getStoreMessages (user.getUserName(), forceRefresh);
			// Cleared right after the call returns, so a null (no change) result also counts as
			// success.
			lastUpdateFailed = false;
			if (messages != null) {
				if (MessagesApplet.debugHttp) {
					System.out.println ("getStoreMessages returned: " + new java.util.Date() + "\n");
				}
				SwingUtilities.invokeLater (new Runnable() {
					public void run() {
						completeModel.setMessages (messages);
						// The store list changed, so any cached search results are marked stale
						// for the next find.
						refreshSearchList = true;
						valueChanged (null);
					}
				});
			} else {
				if (MessagesApplet.debugHttp) {
					System.out.println ("getStoreMessages returned (no changes): " + new java.util.Date() + "\n");
				}
			}
		} catch (IOException e) {
			if (MessagesApplet.debugHttp) {
				System.out.println ("getStoreMessages FAILED (next call will force a full refresh): " + new java.util.Date() + "\n");
			}
			lastUpdateFailed = true;
		}
   }

   
   //************************************************ 
	//
   // java.awt.FocusListener
   //************************************************ 
   
	public void focusGained (FocusEvent event) {
		// Keep a selection only in the table that gained the focus
		if (event.getSource()== workingTable) {
			// Clearing the other table keeps a selection in only one table, because the actions
			// prefer the complete table whenever it has one.
			completeTable.clearSelection();
		} else if (event.getSource() == completeTable) {
			workingTable.clearSelection();
		}
	}

	public void focusLost (FocusEvent event) {
	}
   
	//************************************************ 
	//
   // MouseListener
   //************************************************ 
   
	public void mouseClicked (MouseEvent event) {
		// A double-click opens the detail dialog when open is enabled and otherwise falls back to
		// history; the actions ignore the null event.
		if (event.getClickCount() == 2) {
			if (open.isEnabled()) {
				open.actionPerformed (null);
			} else {
				if (history.isEnabled()) {
					history.actionPerformed (null);
				}
			}
		}
	}
	
	public void mouseEntered (MouseEvent event) {
	}

	public void mouseExited (MouseEvent event) {
	}

	public void mousePressed (MouseEvent event) {
	}

	public void mouseReleased (MouseEvent event) {
	}
	

	//************************************************ 
   //
   // Inner classes
   //************************************************ 
   
   public class CompleteMessageTableModel extends UserMessageTableModel {

      /**
       * Cache of stripped job messages keyed by uuid, limited to cacheSize entries; cacheFifo
       * keeps the insertion order used for eviction.
       */
      int cacheSize;
      Hashtable cache;
      Vector cacheFifo;

      public CompleteMessageTableModel (Element[] elements, int sortColumn, boolean sortAscending) {
         super (elements, false);
      }

      /**
       * Sets up the cache with room for 100 entries, then lets the base class finish its own
       * initialisation with the given sort direction.
       */
      protected void init (boolean sortAscending) {
         cacheSize = 100;
         cache = new Hashtable (cacheSize);
         cacheFifo = new Vector (cacheSize);
         super.init (sortAscending);
      }

      /**
       * Uses the cache size, 100, as the base class's busy-message threshold.
       */
      protected int getBusyMsgThreshhold() {
         return cacheSize;
      }

      /**
       * Sorting asks the store again, with the name of the current sort column and the direction,
       * forcing a full fetch. On IOException the current rows stay in place.
       */
      protected void reload() {
         System.out.println ("sorting by: " + getColumnName (getSortColumn()) + "  " + (getSortAscending() ? "ascending" : "descending"));
         try {
            Element[] messages = context.getStoreMessages (user.getUserName(), getColumnName (getSortColumn()), getSortAscending(), true);
            completeModel.setMessages (messages);
            valueChanged (null);
         } catch (IOException e) {
         }
      }

      public void setMessages (Element[] elements) {
         // Replacing the rows empties the cache first, so stripped copies of earlier rows are
         // never served for the new list.
         emptyCache();
         super.setMessages (elements);
      }

      public void emptyCache() {
         cache.clear();
         cacheFifo.clear();
      }

      protected Message getMessage (int row) {
         try {
            // The base class supplies the row's message, and the cache swaps in a stripped copy
            // fetched by the same uuid; a null row gives null.
            Message message = super.getMessage (row);
            if (message == null) {
               return null;
            }
            String uuid = message.getUuid();
            // A cache hit does not change the entry's place in cacheFifo, so eviction follows
            // insertion order rather than recent use.
            Message m = (Message)cache.get (uuid);
            if (m == null) {
               Container c = MessagesViewer.this.getTopLevelAncestor();
               if (c != null) {
						c.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
					}
               m = context.getMessageStripped (uuid);
               // drop the oldest entry once the cache is full
               if (cacheFifo.size() == cacheSize) {
                  String flush = (String)cacheFifo.firstElement();
                  cache.remove (flush);
                  cacheFifo.removeElementAt (0);
               }
               // For example, when 100 uuids are cached, the 101st new uuid removes the first one
               // stored before it is added at the end.
               cache.put (uuid, m);
               cacheFifo.addElement (uuid);
               if (c != null) {
						c.setCursor (Cursor.getDefaultCursor());
					}
            }
            return m;
         } catch (java.io.IOException ioe) {
            System.out.println ("CompleteMessageTableModel:getMessage: " + ioe.toString());
            return null;
         }
      }
   }
} // MessagesViewer
