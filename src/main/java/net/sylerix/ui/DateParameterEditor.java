/*
 * Edits a date parameter in a text field and stores it as MM/dd/yyyy. Pressing Enter or leaving
 * the field runs processDate. It either normalizes the text into both the field and the parameter,
 * or restores the old value and shows an error. Every insertion or removal in the text also
 * reports a change to the context, although the parameter value itself changes only in
 * processDate.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Parameter;

public class DateParameterEditor
  extends JPanel
  implements ActionListener, FocusListener, DocumentListener
{
  ParameterEditor.Context context;
  Parameter parameter;
  JTextField field;

//----------------------------------------------------------------------------

  public DateParameterEditor(ParameterEditor.Context context,
                             Parameter parameter)
  {
    this.context = context;
    this.parameter = parameter;

    String name = parameter.getName();
    setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(name),
      BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    String value = parameter.getValue();
    field = new JTextField(value);
    field.addActionListener(this);
    field.addFocusListener(this);
    field.getDocument().addDocumentListener(this);

    add(field);
  }

//----------------------------------------------------------------------------

  // ActionListener

  public void actionPerformed(ActionEvent e)
  {
    processDate();
  }

//----------------------------------------------------------------------------

  // FocusListener

  public void focusGained(FocusEvent e)
  {
    // Nothing happens on gaining focus; validation waits until focus is lost.
    ;
  }

//----------------------------------------------------------------------------

  public void focusLost(FocusEvent e)
  {
    processDate();
  }

//----------------------------------------------------------------------------

  protected void processDate()
  {
    // Text still equal to the stored value is read in the stored MM/dd/yyyy format; otherwise
    // tries the locale's SHORT format first, then LONG. Parsing from position 0 accepts trailing
    // text after a valid date.
    Date date = null;
    if (field.getText().equals(parameter.getValue())) {
      date = new SimpleDateFormat("MM/dd/yyyy").parse(field.getText(),
        new ParsePosition(0));
    }
    if (date == null) {
      date =
        DateFormat.getDateInstance(DateFormat.SHORT).parse(field.getText(),
          new ParsePosition(0));
    }
    if (date == null) {
      date =
        DateFormat.getDateInstance(DateFormat.LONG).parse(field.getText(),
          new ParsePosition(0));
    }
    // No format matched, for example for "abc". The field reverts to the stored value, and that
    // setText itself fires the document listeners below, before the error dialog names the
    // rejected text.
    if (date == null) {
      String incorrect = field.getText();
      field.setText(parameter.getValue());
      JOptionPane.showMessageDialog(this,
        "Invalid date entered!\n\n" + "\"" + incorrect + "\"",
        "Error", JOptionPane.ERROR_MESSAGE);
    } else {
      // Output is always rewritten as MM/dd/yyyy, so "March 5, 2020" typed under a US English LONG
      // format becomes "03/05/2020". Since the field then equals the stored value, the next check
      // reads it with MM/dd/yyyy first.
      String correct = new SimpleDateFormat("MM/dd/yyyy").format(date);
      field.setText(correct);
      parameter.setValue(correct);
      if (context != null) {
        context.attributeChanged(parameter);
      }
    }
  }

//----------------------------------------------------------------------------

  public Dimension getMaximumSize()
  {
    // Height is pinned to the preferred height so the field does not grow vertically in the
    // BoxLayout.
    return new Dimension(super.getMaximumSize().width,
                         super.getPreferredSize().height);
  }

//----------------------------------------------------------------------------

  // DocumentListener

  public void changedUpdate(DocumentEvent e) { ; }
  
  /**
   * Fires for typing and also for the setText calls in processDate. The context therefore hears of
   * edits before the parameter holds the new value.
   */
  public void insertUpdate(DocumentEvent e) {
    if (context != null) {
      context.attributeChanged(parameter);
    }
  }

  /**
   * Same as insertUpdate for deletions, including the removal step of each setText.
   */
  public void removeUpdate(DocumentEvent e) {
    if (context != null) {
      context.attributeChanged(parameter);
    }
  }

}
