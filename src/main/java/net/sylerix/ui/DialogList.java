package net.sylerix.ui;

import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JDialog;

/**
 * Stores the references to the dialogs for easy access, only one occurrence
 * of the same dialog is allowed the dialogs are identified by a key string
 */
public class DialogList
{
  /**
   * Maps a key to its dialog; a new add with the same key replaces the old entry without disposing
   * it.
   */
  private Hashtable dialogList = new Hashtable();

  public DialogList()
  {
    super();
  }

  public void addDialogToList(String key, JDialog dialog)
  {
    dialogList.put(key, dialog);
  }

  /**
   * True only if a live dialog exists for the key, which is then raised; dead entries are purged
   * first.
   */
  public boolean displayExistingDialog(String key)
  {
    // clean dialog list to remove items that were disposed
    cleanDialogList();
    JDialog existingDialog = (JDialog) dialogList.get(key);

    if (existingDialog != null && existingDialog.isDisplayable()) {
      // dialog is identified by a key string
      existingDialog.toFront();
      return true;
    }
    return false;
  }

  public boolean closeDialog(String key)
  {
    JDialog dialog = (JDialog) dialogList.get(key);
    // A dialog that is already disposed is left in the map and false is returned.
    if (dialog != null && dialog.isDisplayable()) {
      dialogList.remove(key);
      dialog.dispose();
      return true;
    }
    return false;
  }
  
  public void closeDialogs()
  {
    // Removal goes through the iterator so the map is not changed under the loop.
    Iterator iter = dialogList.keySet().iterator();

    while (iter.hasNext()) {
      String key = (String)iter.next();
      JDialog dialog = (JDialog) dialogList.get(key);

      if (dialog.isDisplayable()) {
        dialog.dispose();
      }
      iter.remove();
    }
    dialogList.clear();
  }

  private void cleanDialogList()
  {
    Iterator iter = dialogList.keySet().iterator();

    while (iter.hasNext()) {
      String key = (String)iter.next();
      JDialog dialog = (JDialog) dialogList.get(key);

      if (!dialog.isDisplayable()) {
        iter.remove();
      }
    }
  }
}
