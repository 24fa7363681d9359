/*
 * Builds a titled, read-only panel for a fixed parameter. It shows the value and unit as a label,
 * plus a nested editor when the parameter has sub-parameters. The user parameter with the same
 * name, matched without regard to case in the optional parameter context, is passed to that nested
 * editor.
 */
package net.sylerix.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;

public class FixedParameterEditor extends JPanel
	{

	public FixedParameterEditor(ParameterEditor.Context context, Parameter parameter, ParameterContext pc) 
		{
		String       paramName     = parameter.getName();

		setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(paramName),
					BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		Parameter userParam = null;
		// With no context, userParam stays null; null entries are skipped and the first name match
		// wins.
		if (pc != null) {
		    Parameter[] pl = pc.getParameters();
		    for (int i = 0; i < pl.length; i++)
			if (pl[i] != null
			    && paramName.equalsIgnoreCase(pl[i].getName()))
			    {
				userParam = pl[i];
				break;
			    }
		}

		String    paramText     = parameter.getValue();
		JLabel    valueLabel    = null;
		
		if (paramText != null) 
			{
			String unit = parameter.getUnit();
			// The unit follows after a space, so value "25" with unit "fps" shows "25 fps".
			if (unit != null)
			    paramText += " " + unit;
			valueLabel = new JLabel(paramText);
			// This text field is never shown; it only lends its font and colour so the label looks
			// like the editable fields.
			JTextField jtf = new JTextField();
			valueLabel.setFont(jtf.getFont());
			valueLabel.setForeground(jtf.getForeground());
	
			JPanel toppane     = new JPanel();
			toppane.setLayout(new BoxLayout(toppane, 
												 BoxLayout.X_AXIS));
			toppane.add(valueLabel);
			// Glue pushes the value label to the left edge.
			toppane.add(Box.createHorizontalGlue());
			add(toppane);
			}
		if (parameter.hasParameters()) 
			{
			/* fixed parameters may contain duplicate entries;
			 * drop them before building the nested editor.
			 */
			ParameterEditor.removeDuplicates(parameter);
			JPanel pane = new JPanel();
			pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
			ParameterEditor.newEditor(pane, context,
								     parameter,
								     userParam);
			add(pane);
			}
		}
	
	public Dimension getMaximumSize() 
		{
			// Caps the height at the preferred height so a vertical BoxLayout parent does not
			// stretch this panel.
			return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
		}
		
	}
