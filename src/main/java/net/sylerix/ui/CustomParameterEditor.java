/*
 * Builds the editor for a parameter whose "class" attribute names a custom component. That class
 * needs a public constructor taking a Parameter and a ParameterContext. A Window subclass gets a
 * button that builds and shows a new window on each click. Any other class is built once and
 * embedded. Failures while loading become an error label instead of an exception.
 */
package net.sylerix.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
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
import javax.swing.JPanel;

import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;

public class CustomParameterEditor
  extends JPanel
  implements ActionListener
{
  ParameterEditor.Context context;
  Parameter parameter;
  Parameter available = null;
  ParameterContext instance;
  /**
   * Set in the constructor and reused by actionPerformed to build a window per click. It stays
   * null if the class or constructor lookup failed.
   */
  Constructor constructor = null;

//----------------------------------------------------------------------------

  public CustomParameterEditor(ParameterEditor.Context context,
                               Parameter parameter,
                               ParameterContext instance,
                               ParameterContext container)
  {
    this.context = context;
    this.parameter = parameter;
    this.instance = instance;

    JPanel panel = new JPanel();
    // component starts as the fallback panel, so the button or an error label ends up inside it.
    // Only the embedded case replaces it.
    Component component = panel;
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

    try {
      Class clas = Class.forName(parameter.getAttribute("class"));
      // getConstructor needs this exact public signature. A mismatch throws NoSuchMethodException,
      // which reaches the Throwable catch and shows as an error label.
      constructor = clas.getConstructor(new Class[] { Parameter.class,
                                                      ParameterContext.class});
      // Window subclasses are opened on demand rather than embedded, because AWT refuses to add a
      // window to a container.
      if (descendantClass(clas, Window.class)) {
        String name = parameter.getName();
        setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createTitledBorder(name),
          BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JButton button = new JButton(name + "...");
        button.setAlignmentX(0.5f);
        button.addActionListener(this);
        panel.add(Box.createVerticalStrut(5));
        panel.add(button);
        panel.add(Box.createVerticalStrut(5));
      } else {
        setLayout(new BorderLayout());
        // With BorderLayout, the unconstrained add below puts the component in the center so it
        // fills the panel.
        component = (Component)constructor.newInstance(new Object[]{parameter, instance});
      }
    } catch (NoClassDefFoundError e) {
      JLabel label = new JLabel("Component missing: " + e.getMessage());
      panel.add(label);
    } catch (Throwable e) {
      JLabel label = new JLabel("Error loading dialog: " + e.toString());
      panel.add(label);
    }
    add(component);
  }

//----------------------------------------------------------------------------

  private static boolean descendantClass(Class clas, Class comp)
  {
    if (clas == null || comp == null) {
      return false;
    } else if (clas == comp) {
      return true;
    } else {
      return descendantClass(clas.getSuperclass(), comp);
    }
  }

//----------------------------------------------------------------------------

  public void actionPerformed(ActionEvent e)
  {
    // The action command defaults to the button label, so only this parameter's "name..." button
    // passes, ignoring case.
    if (!e.getActionCommand().equalsIgnoreCase(parameter.getName() +
                                               "...")) {
      return;
    }

    try {
      // Each click builds a fresh window from the same parameter and instance. siblingsChanged
      // runs once setVisible returns: for a modal dialog that is after it closes, for a non-modal
      // window it is at once.
      Window dialog = (Window)constructor.newInstance(new Object[]{parameter, instance});
      dialog.setVisible(true);
      if (context != null) {
        context.siblingsChanged();
      }
    } catch (Throwable t) {
      // Failures here are only printed to standard output and the stack trace; the user sees
      // nothing.
      System.out.println("Error invoking parameter dialog");
      t.printStackTrace();
    }
  }

//----------------------------------------------------------------------------

  public Dimension getMaximumSize()
  {
    // Keeps the panel at its preferred height inside the vertical layouts that hold it.
    return new Dimension(super.getMaximumSize().width,
                         super.getPreferredSize().height);
  }
}
