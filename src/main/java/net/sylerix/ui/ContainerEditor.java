/*
 * Builds a titled panel for a container that shows its manual in a scrolling ManViewerPane,
 * passing "No manual available" as the alternative text.
 */
package net.sylerix.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.sylerix.mdml.Container;
import net.sylerix.mdml.Manual;

public class ContainerEditor
  extends JPanel
{
  public ContainerEditor(ParameterEditor.Context context,
                         Container container)
  {
    String name = container.getName();
    setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(name),
      BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    String missing = "No manual available";
    Manual manual = container.getManual();
    ManViewerPane dummy = new ManViewerPane(manual, missing);
    JScrollPane scroll = new JScrollPane(dummy);
    // The fixed 400x200 preferred size makes layout use this size rather than the size of the
    // whole manual view.
    scroll.setPreferredSize(new Dimension(400, 200));
    add(scroll);
  }
}
