/*
 * Shows a color chooser for one parameter whose value is kept as a hex RGB string without a
 * prefix. Each selection change is written back to the parameter before the optional context hears
 * of it.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.sylerix.mdml.Parameter;

public class ColorParameterEditor
  extends JPanel
  implements ChangeListener
{
  ParameterEditor.Context context;

  Parameter parameter;

  JColorChooser chooser;

//----------------------------------------------------------------------------

  public ColorParameterEditor(ParameterEditor.Context context,
                              Parameter parameter)
  {
    this.context = context;
    this.parameter = parameter;

    String name = parameter.getName();
    setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(name),
      BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    // The stored value is read as hex by prefixing "0x". Text that Color.decode cannot read throws
    // NumberFormatException, so no editor is built.
    Color color = Color.decode("0x" + parameter.getValue());
    chooser = new JColorChooser(color);
    // An empty panel replaces the chooser's default preview area.
    chooser.setPreviewPanel(new JPanel());
    chooser.getSelectionModel().addChangeListener(this);
    add(chooser);
  }

//----------------------------------------------------------------------------

  public void stateChanged(ChangeEvent e)
  {
    Color color = chooser.getColor();
    // The mask drops the alpha byte, leaving only RGB. toHexString omits leading zeros, so pure
    // blue 0x0000ff is stored as "ff", which "0xff" decodes back to the same blue.
    int rgb = color.getRGB() & 0x00ffffff;
    parameter.setValue(Integer.toHexString(rgb));
    if (context != null) {
      context.attributeChanged(parameter);
    }
  }

//----------------------------------------------------------------------------

  public Dimension getMaximumSize()
  {
    // Height is capped at the preferred height so a vertical BoxLayout cannot stretch the panel,
    // while width may still grow.
    return new Dimension(super.getMaximumSize().width,
                         super.getPreferredSize().height);
  }
}
