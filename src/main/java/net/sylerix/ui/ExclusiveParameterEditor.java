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

/**
 * Panel with a fixed choice among the same-named parameters of the capability (one of them only),
 * plus a nested editor for the chosen parameter's sub-parameters; a choice swaps the instance
 * parameter for it.
 */
public class ExclusiveParameterEditor extends JPanel implements ActionListener
{
  ParameterEditor.Context context;
  /**
   * The instance's current parameter. Each choice replaces it with what replaceParameter returns.
   */
  Parameter selected;
  ParameterContext instance;

  JComboBox list;
  JPanel editor = null;

  /**
   * parameterInstance is the instance's current parameter and instance holds it. choices may be
   * null, which gives an empty list.
   */
  public ExclusiveParameterEditor(ParameterEditor.Context context, Parameter parameterInstance, ParameterContext instance, ParameterContext choices)
  {
    this.context = context;
    selected = parameterInstance;
    this.instance = instance;

    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(parameterInstance.getName()),
                                                 BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    // An empty array lets a null choices context produce an empty combo.
    Parameter[] cAry = new Parameter[0];
    if (choices != null) {
      cAry = choices.getParameters();
    }

    Vector parameters = new Vector();
    // The instance's node name must not be null, as it is compared against each choice.
    String nodeName = parameterInstance.getNodeName();
    for (int i=0; i<cAry.length; i++) {
      // The choices are the capability's parameters with the same node name, ignoring case.
      if (cAry[i] != null && nodeName.equalsIgnoreCase(cAry[i].getNodeName())) {
        parameters.addElement(cAry[i]);
      }
    }
    list = new JComboBox(parameters);
    // Clears the combo's automatic first-item selection, so with no choice holding the instance's
    // value nothing is shown as chosen.
    list.setSelectedItem(null);

    // Set currently selected
    Parameter initParameter = null;
    String value = parameterInstance.getValue();
    for (int i=0; i<parameters.size(); i++) {
      Parameter p = (Parameter)parameters.elementAt(i);
      // The first choice whose value matches, ignoring case, is selected; a null instance value
      // selects none.
      if (value != null && value.equalsIgnoreCase(p.getValue())) {
        list.setSelectedItem(p);
        initParameter = p;
        break;
      }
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
      // A sub-editor is built only when the matched choice has sub-parameters; it edits the
      // instance against that choice.
      ParameterEditor.removeDuplicates(parameterInstance);
      editor = new JPanel();
      editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));
      ParameterEditor.newEditor(editor, context, parameterInstance, initParameter);
      add(editor);
    }

    // Registered last, so the selections made while building do not fire actionPerformed.
    list.addActionListener(this);
  }

  public void actionPerformed(ActionEvent ae)
  {
    Parameter parameter = (Parameter)list.getSelectedItem();
    // A null selection keeps the current parameter and sub-editor as they are.
    if (parameter == null) {
      return;
    }
    // The old sub-editor is dropped before the replacement, since the new choice may have other
    // sub-parameters or none.
    if (editor != null) {
      remove(editor);
    }
    editor = null;

    // The returned parameter becomes selected, so later edits and notifications target the
    // replacement.
    selected = instance.replaceParameter(selected, parameter);

    if (parameter.hasParameters()) {
      ParameterEditor.removeDuplicates(selected);
      editor = new JPanel();
      editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));
      ParameterEditor.newEditor(editor, context, selected, parameter);
      add(editor);
    }
    // The whole window is revalidated because the sub-editor's height changed.
    if (getTopLevelAncestor() != null) {
      getTopLevelAncestor().validate();
    }

    if (context != null) {
      context.attributeChanged(selected);
    }
  }

  public Dimension getMaximumSize()
  {
    // Height is pinned to the preferred height so a vertical BoxLayout stretches it only sideways.
    return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
  }
}
