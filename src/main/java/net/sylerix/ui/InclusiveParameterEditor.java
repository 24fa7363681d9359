/*
 * Builds one checkbox row for each parameter in relative whose name matches, ignoring case, the
 * name of the first given value. It checks the rows whose value already appears among the given
 * values. Checking a row adds that parameter to instance and unchecking removes it; either change
 * relayouts the window and notifies context. Rows whose parameter has nested parameters get a
 * toggle that shows or hides a nested editor built for the added parameter.
 */
package net.sylerix.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;

/**
 *	An editor for a set of same-named parameters, each of which can be selected or not.
 */
public class InclusiveParameterEditor extends JPanel
{
	/**
	 * Notified through attributeChanged with instance whenever a row's checked state really
	 * changes.
	 */
	ParameterEditor.Context context;
	/**
	 * The ParameterContext that checked rows add parameters to and unchecked rows remove them
	 * from.
	 */
	ParameterContext instance;
	
	
	/**
	 * @param context  May be null for display only.
	 * @param values   Vector<Parameter>
	 */
	public InclusiveParameterEditor(ParameterEditor.Context context, Vector values, ParameterContext instance, ParameterContext relative)
	{
		this.context  = context;
		this.instance = instance;

		// values must hold at least one Parameter; the first one's name picks the rows and titles
		// the border.
		String targetKey = ((Parameter) values.firstElement()).getName();
		
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(targetKey),
		                                             BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		Parameter[ ] keys = relative.getParameters();
		Vector available = new Vector();
		for (int i = 0; i < keys.length; i++)
		{
			if (keys[i] != null)
			{
				if (targetKey.equalsIgnoreCase(keys[i].getName()))
				{
					available.addElement(keys[i]);
				}
			}
		}
		
		for (int i = 0; i < available.size(); i++)
		{
			Parameter param = (Parameter) available.elementAt(i);
			ParameterButton button = new ParameterButton(param);
			add(button);
		
			String value = param.getValue(); // Get the user value for this Parameter
			for (int j = 0; j < values.size(); j++)
			{
				// The match ignores case, e.g. a value "ABC" checks the row for "abc"; the first
				// match wins.
				if (value != null)
				{
					Parameter v = (Parameter) values.elementAt(j);
					if (value.equalsIgnoreCase(v.getValue()))
					{
						// setSelected records the existing value first, so the checkbox event it
						// triggers finds selected already set and adds no second copy to instance.
						button.setSelected(v);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Force us not to grow.
	 */
	public Dimension getMaximumSize()
	{
		Dimension calc = super.getMaximumSize();
		// Keeps the full maximum width but caps the height at the preferred height, so a BoxLayout
		// parent will not stretch it vertically.
		return new Dimension(calc.width, super.getPreferredSize().height);
	}
	
	
	/**
	 * This embodies one Parameter, and deals with the checkbox.
	 */
	public class ParameterButton extends JPanel implements ItemListener, ActionListener
	{
		/**
		 * The parameter held in the owning context while the row is checked, null while it is
		 * unchecked.
		 */
		public Parameter selected = null;
		/**
		 * The candidate parameter from relative that this row offers.
		 */
		public Parameter parameter;
		
		private JCheckBox button;
		private JPanel editor = null;
		private JButton toggle = null;
		/**
		 * Kept across uncheck and recheck, so a rechecked row shows its new editor straight away
		 * if it was last expanded.
		 */
		private boolean nestedVisible = false;
		
		private Icon hideIcon = Resource.loadIcon("toolbarButtonGraphics/navigation/Down16.gif");
		private Icon showIcon = Resource.loadIcon("toolbarButtonGraphics/navigation/Back16.gif");
		
		public ParameterButton(Parameter param)
		{
			parameter = param;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			JPanel top = new JPanel();
			top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
			
			button = new JCheckBox(param.getValue());
			button.addItemListener(this);
			top.add(button);
			top.add(Box.createHorizontalGlue());
			
			if (param.hasParameters())
			{
				toggle = new JButton(showIcon);
				// Stays disabled until the box is checked, since the nested editor is only built
				// once a parameter is selected.
				toggle.setEnabled(false);
				toggle.addActionListener(this);
				toggle.setBorderPainted(false);
				toggle.setContentAreaFilled(false);
				toggle.setToolTipText("Show Settings");
				top.add(toggle);
			}
			
			add(top);
		}
		
		public void setSelected(Parameter param)
		{
			// Assigned before the checkbox changes, because changing it fires itemStateChanged,
			// which reads selected.
			selected = param;
			button.setSelected(selected != null);
			if (toggle != null) toggle.setEnabled(button.isSelected());
		}
		
		public void actionPerformed(ActionEvent e)
		{
			nestedVisible = !nestedVisible;
			if (nestedVisible)
			{
				// Adding or removing the nested editor changes this row's height, hence the
				// relayout below.
				add(editor);
			}
			else
			{
				remove(editor);
			}
			Icon icon = nestedVisible ? hideIcon : showIcon;
			toggle.setIcon(icon);
			toggle.setToolTipText(nestedVisible ? "Hide Settings" : "Show Settings");
			
			// Validating the top-level container lets the whole window lay out around the new
			// height; before the row is in a window, only this panel is laid out.
			Container toplevel = getTopLevelAncestor();
			if (toplevel == null)
			{
				invalidate();
				validate();
			}
			else
			{
				toplevel.invalidate();
				toplevel.validate();
			}
		}
		
		public void itemStateChanged(ItemEvent e)
		{
			// Comparing the recorded selection with the new state means context is notified only
			// on a real change, not when setSelected checks a box for an existing value.
			boolean before = selected != null;
			boolean after = e.getStateChange() == ItemEvent.SELECTED;
			
			if (toggle != null) toggle.setEnabled(button.isSelected());
			
			if (after == true)
			{
				addParameter();
			}
			else
			{
				removeParameter();
			}
			
			Container toplevel = getTopLevelAncestor();
			if (toplevel == null)
			{
				invalidate();
				validate();
			}
			else
			{
				toplevel.invalidate();
				toplevel.validate();
			}
			
			if (context != null && after != before)
			{
				context.attributeChanged(instance);
			}
		}
		
		
		/**
		 * Add the new parameter instance.
		 * Also add the editor panel if the parameter has nested parameters.
		 */
		private void addParameter()
		{
			if (selected == null)
			{
				// A new instance is only created when none was recorded, so a pre-selected row
				// reuses its existing value.
				selected = instance.addParameter(parameter);
			}
			
			if (parameter.hasParameters())
			{
				ParameterEditor.removeDuplicates(selected);
				
				editor = new JPanel();
				editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));
				// Built into a new panel on each check, so an older editor for this row is
				// replaced rather than reused.
				ParameterEditor.newEditor(editor, context, selected, parameter); // context may be null
				if (nestedVisible) add(editor);
			}
		}
		private void removeParameter()
		{
			if (editor != null) remove(editor);
			editor = null;
			// Removes the recorded parameter from the owning context, then forgets it, so a later
			// check adds a fresh copy.
			instance.removeParameter(selected);
			selected = null;
		}
	}
}
