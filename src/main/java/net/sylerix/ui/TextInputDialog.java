/*
 * Shows a modal OK/Cancel question dialog holding a message and a caller-supplied text field. It
 * returns the field's text only when OK is pressed; Cancel or closing the window gives null.
 */
package net.sylerix.ui;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class TextInputDialog
{
  public static String showInputDialog(Component parentComponent,
                                       String message, String title,
                                       int messageType, JTextField textField)
  {
    final Object[] array = { message, textField };
    final JOptionPane optionPane = new JOptionPane(array,
                                                   JOptionPane.QUESTION_MESSAGE,
                                                   JOptionPane.OK_CANCEL_OPTION);
    final JDialog dialog = optionPane.createDialog(parentComponent, title);

    // Blocks until the dialog closes, because JOptionPane.createDialog builds a modal dialog.
    dialog.setVisible(true);

    Object selectedValue = optionPane.getValue();
    if(selectedValue != null && selectedValue instanceof Integer &&
       ((Integer)selectedValue).intValue() == JOptionPane.OK_OPTION)
    {
      return textField.getText();
    }        
    else
    {
      return null;
    }
  }
}
