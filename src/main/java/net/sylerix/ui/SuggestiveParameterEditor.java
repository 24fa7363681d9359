/*
 * Edits one Parameter through an editable combo box whose choices come from a second
 * ParameterContext, keeping only suggestions with the same node name. Picking a suggestion
 * replaces the edited parameter inside its owning context and rebuilds a nested panel for that
 * suggestion's sub-parameters, while typed text only changes the value. Each change is reported to
 * the ParameterEditor.Context when one was given.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;

public class SuggestiveParameterEditor extends JPanel implements ActionListener
{
  ParameterEditor.Context context;
  /**
   * The parameter being edited; actionPerformed swaps it for what instance.replaceParameter
   * returns, so later edits reach the replacement.
   */
  Parameter selected;
  ParameterContext instance;

  JComboBox list;
  /**
   * Panel holding the chosen parameter's sub-parameters; null while the current choice has none.
   */
  JPanel editor = null;

  public SuggestiveParameterEditor(ParameterEditor.Context context, Parameter parameterInstance, ParameterContext instance, ParameterContext suggestions)
  {
    this.context = context;
    selected = parameterInstance;
    this.instance = instance;

    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(parameterInstance.getName()),
                                                 BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    Parameter[] sAry = new Parameter[0];
    if (suggestions != null) {
      sAry = suggestions.getParameters();
    }

    Vector parameters = new Vector();
    String nodeName = parameterInstance.getNodeName();
    for (int i=0; i<sAry.length; i++) {
      if (sAry[i] != null) {
        // Node names match ignoring case, so for node name "a" suggestions named "a" and "A" are
        // kept and "b" is dropped.
        if (nodeName.equalsIgnoreCase(sAry[i].getNodeName())) {
          parameters.addElement(sAry[i]);
        }
      }
    }
    list = new JComboBox(parameters);
    list.setSelectedItem(null);
    list.setEditable(true);

    // Set currently selected
    Parameter initParameter = parameterInstance;
    String value = parameterInstance.getValue();
    // The first suggestion whose value equals the current value, ignoring case, becomes the
    // initial selection and the source of the nested editor.
    for (int i=0; i<parameters.size(); i++) {
      Parameter p = (Parameter)parameters.elementAt(i);
      if (value.equalsIgnoreCase(p.getValue())) {
        list.setSelectedItem(p);
        initParameter = p;
        break;
      }
    }
    // With no matching suggestion the raw value is shown as typed text instead.
    if (list.getSelectedItem() == null) {
      list.getEditor().setItem(value);
    }

    // Add all controls to row
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
    p.add(list);
    p.add(Box.createHorizontalStrut(10));
    p.add(new JLabel(parameterInstance.getUnit()));
    add(p);

    // Editor
    if (initParameter != null && initParameter.hasParameters()) {
      ParameterEditor.removeDuplicates(parameterInstance);
      editor = new JPanel();
      editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));
      ParameterEditor.newEditor(editor, context, parameterInstance, initParameter);
      add(editor);
    }

    // Registered last so the selections made while building do not fire actionPerformed and write
    // back into the parameter.
    list.addActionListener(this);
  }

  public void actionPerformed(ActionEvent ae)
  {
    Object o = list.getSelectedItem();
    String value;
    // A chosen suggestion yields its value; anything else is the text typed into the editable
    // combo.
    if (o instanceof Parameter) {
      value = ((Parameter)o).getValue();
    } else {
      value = (String)o;
    }
    selected.setValue(value);

    // Only a chosen suggestion changes structure; typed text keeps the existing nested editor.
    if (o instanceof Parameter) {
      if (editor != null) {
        remove(editor);
      }
      editor = null;

      Parameter parameter = (Parameter)o;
      selected = instance.replaceParameter(selected, parameter);

      if (parameter != null && parameter.hasParameters()) {
        ParameterEditor.removeDuplicates(selected);
        editor = new JPanel();
        editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));
        ParameterEditor.newEditor(editor, context, selected, parameter);
        add(editor);
      }
      // Revalidating the whole window lets the added or removed nested panel resize its ancestors.
      getTopLevelAncestor().validate();
    }
    
    if (context != null) {
      context.attributeChanged(selected);
    }
  }

  public Dimension getMaximumSize()
  {
    return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
  }
}
