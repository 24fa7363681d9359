/*
 * Edits one numeric parameter through a slider and a text field that mirror each other, both
 * driven by a shared range model built from the parameter. Moving the slider, pressing Enter in
 * the field or leaving the field writes the model's value into the parameter and notifies the
 * optional context. Typing only notifies, without writing the value. Restoring the parameter's
 * "default" attribute pushes it through the parameter, the model and the field, in that order.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Parameter;

public class VariableParameterEditor extends JPanel 
    implements ActionListener, ChangeListener, FocusListener, DocumentListener, ParameterEditor.Defaultable
{
    /**
     * May be null, so every notification is guarded by a null check.
     */
    ParameterEditor.Context context;
    Parameter parameter;

    ParameterRangeModel model;
    JSlider    slider;
    DecimalField field;

    public VariableParameterEditor(ParameterEditor.Context ctx, Parameter parm)
    {
        super();

        this.context = ctx;
        this.parameter = parm;

        setBorder(BorderFactory.createCompoundBorder(
                      BorderFactory.createTitledBorder(parm.getName()),
                      BorderFactory.createEmptyBorder(3,3,3,3)));
        
        // The slider and the field both read their value from this model, so it is the single
        // value they stay in sync through.
        model = new ParameterRangeModel(parm);

        slider = new JSlider(model);
        slider.addChangeListener(this);
        slider.setMajorTickSpacing(model.getMajorTickSpacing());    

        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        
        // When no label attribute is set, the endpoint number is used, e.g. a minimum of 0 gives
        // the label "0".
        String minLabel = parm.getAttribute("min-label");
        if((minLabel == null) || (minLabel.length() <= 0))
        minLabel = "" + model.getMinimum();
        String maxLabel = parm.getAttribute("max-label");
        if((maxLabel == null) || (maxLabel.length() <= 0))
        maxLabel = "" + model.getMaximum();
        
        if((minLabel != null) && (minLabel.length() > 0) && (maxLabel != null) && (maxLabel.length() > 0)) {
	        //Create the label table
	        Hashtable labelTable = new Hashtable();
	        // Only the two endpoints get labels, so this table replaces the slider's own numeric
	        // labels.
	        labelTable.put(new Integer(model.getMinimum()), new JLabel(minLabel));
	        labelTable.put(new Integer(model.getMaximum()), new JLabel(maxLabel));
	        slider.setLabelTable(labelTable);
	
	        FontMetrics metrics = slider.getFontMetrics((new JLabel()).getFont());
	        // Widens the slider so both end labels fit with 10 pixels to spare, e.g. labels 30 and
	        // 40 pixels wide give 80; the default height is kept.
	        int needed = 10 + metrics.stringWidth(minLabel) + metrics.stringWidth(maxLabel);
	        slider.setPreferredSize(new Dimension(needed, slider.getPreferredSize().height));
        }
        
        NumberFormat f = NumberFormat.getNumberInstance();
        f.setMaximumFractionDigits(2);
        // With two fraction digits and no grouping, 1234.567 is shown as "1234.57".
        f.setGroupingUsed(false);
        
        field = new DecimalField(0.0, 10, f);
        // Replaces the 0.0 given to the constructor with the model's current value.
        field.setValue(model.getDoubleValue());
        field.addActionListener(this);
        field.addFocusListener(this);
        field.getDocument().addDocumentListener(this);
                            
        JPanel subpanel = new JPanel();
        subpanel.setLayout(new BoxLayout(subpanel, BoxLayout.X_AXIS));
        subpanel.add(field);
        subpanel.add(Box.createHorizontalStrut(10));
        subpanel.add(new JLabel(parm.getAttribute("unit")));

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(subpanel);
        add(slider);        
    }
    
    public void actionPerformed(ActionEvent ev)
    {
        // The parameter reads back from the model rather than the field, so it gets whatever value
        // the model holds after the update.
        model.setDoubleValue(field.getValue());
        parameter.setValue(model.getDoubleValue());
        if(context != null) context.attributeChanged(parameter);
    }
    
    public void focusGained(FocusEvent ev) 
    {
    }

    public void focusLost(FocusEvent ev)
    {
        // Commits typed text when the field loses focus, even if Enter was never pressed.
        model.setDoubleValue(field.getValue());
        parameter.setValue(model.getDoubleValue());
        if(context != null) context.attributeChanged(parameter);
    }

    public void stateChanged(ChangeEvent ev)
    {
        // Slider moves are copied into the field's text as well as into the parameter.
        field.setValue(model.getDoubleValue());
        parameter.setValue(model.getDoubleValue());        
        if(context != null) context.attributeChanged(parameter);
    }

    public Dimension getMaximumSize()
    {
        // Pins the maximum height to the preferred height so a vertical BoxLayout cannot stretch
        // the panel, while the width can still grow.
        return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
    }

    public void changedUpdate(DocumentEvent ev) 
    {
        
    }

    public void insertUpdate(DocumentEvent ev) 
    {
        // Fires on every keystroke, but the parameter's value changes only on Enter or focus loss.
        if(context != null) context.attributeChanged(parameter);
    }

    public void removeUpdate(DocumentEvent ev) 
    {
        if(context != null) context.attributeChanged(parameter);
    }


    /**
     * True only when the "default" attribute exists and is non-empty.
     */
    public boolean IsDefaultable() {
    	String tmp = parameter.getAttribute("default");
    	return((tmp != null) && (tmp.length() > 0));
    }

    public void setToDefault() {
    	if(IsDefaultable()) {
    		// The string default goes into the parameter first, then its double value goes into
    		// the model and then into the field, so all three end up agreeing.
    		parameter.setValue(parameter.getAttribute("default"));
            model.setDoubleValue(parameter.getValueAsDouble());
    		field.setValue(model.getDoubleValue());
    		if(context != null) context.attributeChanged(parameter);
    	}
    }


}
