/*
 * Toolbar button that shows only its action's icon: the action's text becomes the tooltip and
 * stays readable through getButtonLabel.
 */
package net.sylerix.ui;

import javax.swing.Action;
import javax.swing.JButton;

class TToolBarButton extends JButton
{
  private String label;

  public TToolBarButton(Action a)
  {
    super(a);
    label = getText();
    setToolTipText(label);
    setText("");
  }

  public String getButtonLabel()
  {
    return label;
  }
}
