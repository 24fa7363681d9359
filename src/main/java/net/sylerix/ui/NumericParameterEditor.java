package net.sylerix.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Parameter;

/**
 * Editor used for authorable parameter
 */
public class NumericParameterEditor extends JPanel implements ActionListener, FocusListener, DocumentListener, ParameterEditor.Defaultable {
	/** context to tell about changes */
	ParameterEditor.Context context;
	/** quick access to Parameter */
	Parameter parameter;
	/** collection of values that this parameter accepts */
	ParameterRangeModel model;
	/** widget that displays value */
	DecimalField field;
	/** initial value, used to prevent context calls when value has not changed */
	double originalValue;

	/**
	 * Construct a numeric parameter editor
	 * @param context
	 * @param parameter The MDML parameter that we will be activated on
	 */
	public NumericParameterEditor(ParameterEditor.Context context, Parameter parameter) {
		this.context = context;
		this.parameter = parameter;

		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(parameter.getName()),
					     BorderFactory.createEmptyBorder(3, 3, 3, 3)));

		//
		// create a model containing all legal values for this parameter
		//

		model = new ParameterRangeModel(parameter);
		// Bounds widened to the full int range; out-of-range values are still replaced by the
		// model's fallback.
		model.setMaximum(Integer.MAX_VALUE);
		model.setMinimum(Integer.MIN_VALUE);

		//
		// Create a TextField without a default for the value.  This will be set later
		//

		NumberFormat numberFormat = NumberFormat.getNumberInstance();

		// A length of zero or less leaves the integer digit count unlimited.
		int digits =  parameter.getLength();
		if(digits > 0)
			numberFormat.setMaximumIntegerDigits(digits);
		numberFormat.setMaximumFractionDigits(parameter.getPrecision());
		// Grouping off so values like 1000 are not shown as "1,000", which would not parse back.
		numberFormat.setGroupingUsed(false);

		field = new DecimalField(0.0, 10, numberFormat);
		// Field starts at the model's value, not the 0.0 passed above.
		field.setValue(model.getDoubleValue());
		field.addActionListener(this);
		field.addFocusListener(this);
		field.getDocument().addDocumentListener(this);

		//
		// Add the text field and label to a panel
		//

		JPanel lineOfText = new JPanel();
		lineOfText.setLayout(new BoxLayout(lineOfText, BoxLayout.X_AXIS));
		lineOfText.add(field);
		lineOfText.add(Box.createHorizontalStrut(10));
		lineOfText.add(new JLabel(parameter.getAttribute("unit")));

		//
		// Set the panel's layout
		//

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(lineOfText);

		// Add some instructions to it, if provided
		String instructions = parameter.getAttribute("instructions");
		if(instructions != null) {
			JLabel instructionsPrompt = new JLabel(instructions);
			JPanel lineOfInstructions = new JPanel();
			lineOfInstructions.setLayout(new BorderLayout());
			lineOfInstructions.add(instructionsPrompt, BorderLayout.WEST);
			add(lineOfInstructions);
		}

		//
		// if we are currently at our default, remember that so we
		// will not cause context calls until the value changes
		//

		originalValue = field.getValue();
	}

	//
	// ActionListener
	//

	/**
	 * Callback for an ActionEvent from the text field.
	 */
	public void actionPerformed(ActionEvent e) {
		processValue();
	}

	/**
	 * Callback when the text field gains focus.
	 */
	public void focusGained(FocusEvent e) {
	}

	/**
	 * Callback when the text field loses focus.
	 */
	public void focusLost(FocusEvent e) {
		processValue();
	}

	/**
	 * Apply the text field's value to the parameter.
	 */
	protected void processValue() {
		// The listener is detached while the field is rewritten so the reformatting does not fire
		// change notifications.
		field.getDocument().removeDocumentListener(this);
		model.setDoubleValue(field.getValue());
		// Writes back the model's value, which may differ from the typed one if clamped.
		field.setValue(model.getDoubleValue());

		// set the parametervia the model, so we get the fallback
		// values if the user went out of range.
		parameter.setValue(model.getDoubleValue());

		field.getDocument().addDocumentListener(this);

		// make sure the value has actually changed
		if(field.getValue() == originalValue)
			return;

		// now report the change
		if(context != null)
			context.attributeChanged(parameter);
	}

	/////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	/////////////////////////////////////////////////////////////////////

	/**
	 * Callback in response to request for the maximum size for this panel.
	 */
	public Dimension getMaximumSize() {
		// Height fixed at the preferred height so vertical BoxLayout does not stretch the editor.
		return new Dimension(super.getMaximumSize().width,
			super.getPreferredSize().height);
	}

	//
	// DocumentListener
	//

	/**
	 * sent when a document attribute changes.
	 */
	public void changedUpdate(DocumentEvent e) {
	}

	/**
	 * sent when a document element is changed.
	 */
	public void insertUpdate(DocumentEvent e) {
		// Every keystroke reports a change before the value is committed.
		if(context != null)
			context.attributeChanged(parameter);
	}

	/**
	 * sent when a document element is removed.
	 */
	public void removeUpdate(DocumentEvent e) {
		if(context != null)
			context.attributeChanged(parameter);
	}

	//
	// Defaultable
	//

	public boolean IsDefaultable() {
		String dflt = parameter.getAttribute("default");
		// Empty default strings count as no default.
		return (dflt != null && dflt.length() > 0);
	}

	public void setToDefault() {
		if (IsDefaultable()) {
			parameter.setValue(parameter.getAttribute("default"));
			// Model and field are reloaded from the parameter so they show the applied default.
			model.setDoubleValue(parameter.getValueAsDouble());
			field.setValue(model.getDoubleValue());
			if (context != null)
				context.attributeChanged(parameter);
		}
	}
}
