/*
 * Edits a boolean parameter as a check box inside a panel titled with the parameter's name.
 * Ticking the box stores true and, when the parameter has nested parameters, builds an editor for
 * them below the box through ParameterEditor. That editor uses a same-named parameter from the
 * optional parameter context as its model. Unticking stores false and removes the nested editor,
 * and each change is reported to the editor context.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;

public class BooleanParameterEditor
    extends JPanel
    implements ItemListener, ParameterEditor.Defaultable
{

    /*
     * private data
     */
    ParameterEditor.Context context;
    Parameter parameter;
    /**
     * Model parameter found in the parameter context by a case-insensitive name match; stays null
     * when there is no context or no match, and is handed to ParameterEditor.newEditor for the
     * nested editor.
     */
    Parameter available = null;

    JCheckBox button;
    /**
     * Nested editor and the spacer above it; both are taken out before any rebuild, so repeated
     * toggling never stacks copies in the panel.
     */
    JPanel editor = null;
    Component strut = null;

    /*
     * constructor
     */
    public BooleanParameterEditor(
        ParameterEditor.Context context,
        Parameter parameter,
        ParameterContext parameterContext)
    {
        // save values
        this.context = context;
        this.parameter = parameter;

        // capture the parameter name
        String name = parameter.getName();

        // create a panel for the parameter
        setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(name),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // dig the model out of the library, if present
        if (parameterContext != null)
        {
            Parameter[] models = parameterContext.getParameters();
            for (int i = 0; i < models.length; i++)
            {
                if (models[i] != null)
                {
                    if (name.equalsIgnoreCase(models[i].getName()))
                    {
                        available = models[i];
                        // The first non-null model with a matching name wins; null entries are
                        // skipped so getName is never called on them.
                        break;
                    }
                }
            }
        }

        // check box button
        button = new JCheckBox(name);
        // The listener is attached before the initial state is set below, so a parameter that
        // starts out true fires itemStateChanged during construction and builds its nested editor
        // then; nothing is reported because the stored value already matches.
        button.addItemListener(this);

        // place the button
        JPanel Label = new JPanel();
        Label.setLayout(new BoxLayout(Label, BoxLayout.X_AXIS));
        Label.add(button);
        Label.add(Box.createHorizontalGlue());
        add(Label);

        // initial state...
        button.setSelected(parameter.getValueAsBoolean(false));
    }

    /*
     * ItemListener interface
     */
    public void itemStateChanged(ItemEvent event)
    {
        // set the last state
        boolean last = parameter.getValueAsBoolean(false);

        // what's become selected?
        if (event.getStateChange() == ItemEvent.SELECTED)
        {
            // set the result
            parameter.setValue(true);
        }
        else
        {
            // set the result
            parameter.setValue(false);
        }

        // remove any old editors
        if (editor != null)
        {
            remove(editor);
        }
        if (strut != null)
        {
            remove(strut);
        }
        editor = null;

        // add an editor
        if (parameter.getValueAsBoolean(false))
        {
            if (parameter.hasParameters())
            {
                ParameterEditor.removeDuplicates(parameter);
                editor = new JPanel();
                editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));
                ParameterEditor.newEditor(editor, context, parameter, available);
                strut = Box.createVerticalStrut(10);
                // Indexes 1 and 2 place the spacer and editor directly under the check box row,
                // which is child 0.
                add(strut, 1);
                add(editor, 2);
            }
        }

        // make sure panel is okay
        validate();
        // The top-level window is validated too, because this panel's height changes when the
        // nested editor appears or goes.
        Container topLevel = this.getTopLevelAncestor();
        if (topLevel != null)
        {
            topLevel.validate();
        }

        // tell the context we've changed something.
        if (context != null)
        {
            // do not send unless we've really changed something
            if ((event.getStateChange() == ItemEvent.SELECTED) != last)
            {
                // Sent only when the new state differs from the value held before the event, so a
                // SELECTED event with last already true is not reported.
                context.attributeChanged(parameter);
            }
        }
    }
    
    /**
     * Height is capped at the preferred height so a vertical BoxLayout parent does not stretch
     * this panel; width keeps its maximum.
     */
    public Dimension getMaximumSize() {
        Dimension s = super.getMaximumSize();
        Dimension p = super.getPreferredSize();
        s.setSize(s.width, p.height);
        return s;
    }

    /*
     * set to default implementation
     */
    public boolean IsDefaultable()
    {
        String value = parameter.getAttribute("default");
        return value != null && value.length() > 0;
    }
    public void setToDefault()
    {
        // if there is a default ...
        if (IsDefaultable())
        {
            // do it
            parameter.setValue(parameter.getAttribute("default"));

            // update the button
            button.setSelected(parameter.getValueAsBoolean(false));

            // update??
            if (context != null)
            {
                // The button update above reaches itemStateChanged only if the selection flips,
                // and that listener reads its previous value after the default is already stored,
                // so this call is what reports the reset.
                context.attributeChanged(parameter);
            }
        }
    }
}
