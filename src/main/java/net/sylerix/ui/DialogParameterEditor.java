/*
 * Builds the editor for a parameter whose "class" attribute names a JDialog subclass. Nested
 * editors for the parameter's own sub-parameters, if it has any, sit above a button. Each click
 * loads the class and constructs a dialog owned by the nearest Frame or Dialog around the
 * container component. A PipelineDialog receives this editor and the button is disabled, and
 * enableButton turns it back on. After the dialog is shown, the context is told that siblings
 * changed.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;

public class DialogParameterEditor
  extends JPanel
  implements ActionListener
{
  Window owner;
  JPanel editor, viewer;
  Component container;
  ParameterEditor.Context context;
  Parameter parameter;
  /**
   * The sibling parameter whose name matches ignoring case, or null; it is handed to the nested
   * editors.
   */
  Parameter available = null;
  ParameterContext instance;
  Constructor constructor = null;
  JButton button;

//----------------------------------------------------------------------------

  public DialogParameterEditor(Component container,
                               ParameterEditor.Context context,
                               Parameter parameter, ParameterContext instance,
                               ParameterContext siblings)
  {
    this.container = container;
    this.context = context;
    this.parameter = parameter;
    this.instance = instance;

    String name = parameter.getName();
    setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(name),
      BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    // The first match wins, and null entries are skipped.
    if (siblings != null) {
      Parameter[] params = siblings.getParameters();
      for (int i = 0; i < params.length; i++) {
        Parameter par = params[i];
        if (par != null && name.equalsIgnoreCase(par.getName())) {
          available = par;
          break;
        }
      }
    }

    // editor exists only for parameters with sub-parameters; duplicates are removed before their
    // editors are built.
    if (this.parameter.hasParameters()) {
      ParameterEditor.removeDuplicates(this.parameter);
      editor = new JPanel();
      editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));
      addParameterEditors();
      add(editor);
    }

    viewer = new JPanel();
    viewer.setLayout(new BoxLayout(viewer, BoxLayout.X_AXIS));

    try {
      button = new JButton(name + "...");
      button.setAlignmentX(0.5f);
      button.addActionListener(this);
      viewer.add(Box.createVerticalStrut(5));
      viewer.add(button);
      viewer.add(Box.createVerticalStrut(5));
    } catch (Throwable e) {
      JLabel label = new JLabel("Error loading dialog: " + e.toString());
      viewer.add(label);
    }

    add(viewer);
  }

//----------------------------------------------------------------------------

  public void addParameterEditors()
  {
    // Valid only after the constructor has created editor, that is, when the parameter has
    // sub-parameters; otherwise editor is null.
    ParameterEditor.newEditor(editor, context, parameter, available);
  }

//----------------------------------------------------------------------------

  public void actionPerformed(ActionEvent e)
  {
    if (!e.getActionCommand().equalsIgnoreCase(parameter.getName() +
                                               "...")) {
      return;
    }

    try {
      // Found at click time, so the owner is whichever window holds container when the button is
      // pressed.
      Window window = getWindowForComponent(container);
      Class clas = Class.forName(parameter.getAttribute("class"));
      Class[] parameters;
      Object[] arguments;
      // The dialog class needs a public constructor whose first argument matches the owner type.
      // For example, inside a JDialog, a class offering only the Frame form fails with
      // NoSuchMethodException and an error message.
      if (window instanceof Frame) {
        parameters = new Class[] {Frame.class,
                                  ParameterEditor.Context.class,
                                  Parameter.class,
                                  ParameterContext.class};
        arguments = new Object[] {(Frame) window,
                                  context,
                                  parameter,
                                  instance};
      } else if (window instanceof Dialog) {
        parameters = new Class[] {Dialog.class,
                                  ParameterEditor.Context.class,
                                  Parameter.class,
                                  ParameterContext.class};
        arguments = new Object[] {(Dialog) window,
                                  context,
                                  parameter,
                                  instance};
      } else {
        // With no Frame or Dialog ancestor, the Frame form is used with a null owner.
        parameters = new Class[] {Frame.class, 
                                  ParameterEditor.Context.class,
                                  Parameter.class,
                                  ParameterContext.class};
        arguments = new Object[] {(Frame) null,
                                  context,
                                  parameter,
                                  instance};
      }
      // A result that is not a JDialog throws ClassCastException, which the general catch only
      // prints.
      JDialog dialog = (JDialog) clas.getConstructor(parameters).newInstance(arguments);
      // The disabled button stops a second dialog from opening from this editor while the dialog
      // holds this editor, which offers enableButton.
      if (dialog instanceof PipelineDialog) {
        button.setEnabled(false);
        ((PipelineDialog)dialog).setParameterEditor(this);
      }
      // For a modal dialog this blocks until it closes, so siblingsChanged sees the finished
      // edits; a non-modal dialog returns at once.
      dialog.setVisible(true);

      if (context != null) {
        context.siblingsChanged();
      }
    } catch (NoSuchMethodException nsme) {
      // A missing constructor or missing class is shown in a dialog; any other failure is only
      // printed.
      JOptionPane.showMessageDialog(this, "Error invoking parameter dialog: " + 
                                    nsme.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    } catch (java.lang.NoClassDefFoundError cdfe) {
      JOptionPane.showMessageDialog(this, "Error invoking parameter dialog, Component missing: " +
                                    cdfe.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    } catch (Throwable t) {
      System.out.println("Error invoking parameter dialog");
      t.printStackTrace();
    }
  }

  public void enableButton(){
    button.setEnabled(true);
  }

  public void disableButton(){
    button.setEnabled(false);
  }

//----------------------------------------------------------------------------

  public Dimension getMaximumSize()
  {
    // Limits the height to the preferred height so the panel keeps its size in vertical layouts.
    return new Dimension(super.getMaximumSize().width,
                         super.getPreferredSize().height);
  }
  
  /**
   * Get the window (dialog or frame based) that this component belongs to
   * @param component The component that belongs to the window
   * @return The parent window, otherwise null if no window found
   */
  static Window getWindowForComponent( Component component )
  {
    // Climbs parent links until a Frame or Dialog. A button in a panel inside a JDialog returns
    // that JDialog, and a component outside any such window returns null.
    if ( component == null )
      return null;
    if (component instanceof Frame || component instanceof Dialog)
       return (Window) component;
    return getWindowForComponent( component.getParent() );
  }


}
