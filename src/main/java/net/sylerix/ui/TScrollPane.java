/*
 * Scroll pane for a panel that moves 10 pixels per unit step on both scroll bars.
 */
package net.sylerix.ui;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TScrollPane extends JScrollPane
{
  public TScrollPane(JPanel panel)
  {
    super(panel);
    getVerticalScrollBar().setUnitIncrement(10);
    getHorizontalScrollBar().setUnitIncrement(10);
  }
}
