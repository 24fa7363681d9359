/*
 * File chooser that runs its own modal dialog so that a ProtocolFileSystemView reporting a failed
 * HTTP response is turned away before any dialog opens. showDialog builds a fresh modal JDialog
 * around the chooser and blocks in setVisible; approveSelection or cancelSelection record the
 * result and hide the dialog, which lets showDialog return that result. The dialog title is kept
 * in its own field and pushed to any dialog already built.
 */
package net.sylerix.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.HttpURLConnection;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

public class ProtocolFileChooser extends JFileChooser {
//====================================================================
//  Variables
//====================================================================
  protected JDialog chooserDialog = null;
  protected String chooserDialogTitle = null;
  protected int chooserReturnValue = JFileChooser.ERROR_OPTION;
  ProtocolFileSystemView pfsv = null;
//====================================================================
//  Methods
//====================================================================  
  public ProtocolFileChooser(FileSystemView fsv){
    super(fsv);
    // A view whose response code is not HTTP_OK is kept in pfsv but never told about this chooser;
    // showDialog later refuses to open for it.
    if (fsv instanceof ProtocolFileSystemView) {
      pfsv = (ProtocolFileSystemView)fsv;
      if (pfsv.getResponseCode() != HttpURLConnection.HTTP_OK) return;
    }
    if (fsv instanceof ProtocolFileSystemView) {
      ((ProtocolFileSystemView)fsv).setFileChooser(this);
    }
  }
  
  public JDialog getDialog() {
    return chooserDialog;
  }
  
  public int showDialog(Component parent, String approveButtonText) {
    // Each call starts from ERROR_OPTION, so an earlier call's result is never returned. A failed
    // view shows its message and returns it without opening a dialog.
    chooserReturnValue = JFileChooser.ERROR_OPTION;
    if (pfsv != null && pfsv.getResponseCode() != HttpURLConnection.HTTP_OK) {
      JOptionPane.showMessageDialog (getDialog(), pfsv.getResponseMessage(), "I/O Error", JOptionPane.ERROR_MESSAGE);
      return chooserReturnValue;
    }
    
    // Non-null approve text switches to a custom dialog type so that text is shown.
    if(approveButtonText != null) {
      setApproveButtonText(approveButtonText);
      setDialogType(CUSTOM_DIALOG);
    }
    Frame frame;
    if (parent instanceof Frame) {
      frame = (Frame)parent;
    }
    else {
      // Frame stays null when parent has no Frame ancestor; JDialog then uses Swing's shared
      // hidden owner.
      frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
    }
        
    JDialog oldDialog = null;
    String dialogTitle;
    if (chooserDialogTitle != null) {
      dialogTitle = chooserDialogTitle;
    } 
    else {
      dialogTitle = getUI().getDialogTitle(this);
    }  
    
    chooserDialog = new JDialog(frame, dialogTitle, true);
    Container contentPane = chooserDialog.getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(this, BorderLayout.CENTER);
    chooserDialog.pack();
    chooserDialog.setLocationRelativeTo(parent);
    // The dialog is modal, so this blocks until approveSelection or cancelSelection hides it;
    // closing the window any other way leaves ERROR_OPTION.
    chooserDialog.setVisible(true);
    
    return chooserReturnValue;
  }

  public void setDialogTitle(String dialogTitle) {
    String oldValue = chooserDialogTitle;
    chooserDialogTitle = dialogTitle;
    if (chooserDialog != null) {
      chooserDialog.setTitle(chooserDialogTitle);
    }    
    firePropertyChange(DIALOG_TITLE_CHANGED_PROPERTY, oldValue, chooserDialogTitle);
  }

  public void approveSelection() {
    // Set before hiding, because hiding releases the blocked showDialog, which then reads this
    // value.
    chooserReturnValue = JFileChooser.APPROVE_OPTION;
    if(chooserDialog != null) {
      chooserDialog.setVisible(false);
    }
    fireActionPerformed(APPROVE_SELECTION);
  }

  public void cancelSelection() {
    // Set before hiding for the same reason as in approveSelection.
    chooserReturnValue = JFileChooser.CANCEL_OPTION;
    if(chooserDialog != null) {
      chooserDialog.setVisible(false);
    }
    fireActionPerformed(CANCEL_SELECTION);
  }  
}
