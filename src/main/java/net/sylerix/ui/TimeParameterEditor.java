/*
 * Edits a time parameter through a TimeField next to a frame-rate combo box whose first entry,
 * "Time", means rate 0 (plain time). The parameter's stored text becomes a TimeValue, which is
 * shown as timecode, or as plain time when the stored value is fractional. Enter, loss of focus
 * and rate changes write the value back to the parameter and notify the context. Changing the rate
 * converts the current text from the previous rate (oldRate) and swaps in a new field.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.TimeValue;

@SuppressWarnings({ "serial", "deprecation" })
public class TimeParameterEditor extends JPanel implements ActionListener, FocusListener, ItemListener, DocumentListener
{
	static String[] rates = { "Time", "1", "3", "5", "10", "15", "20", "23.976", "24", "25", "29.97", "30", "50", "59.94", "60.00" };

	ParameterEditor.Context context;
	Parameter               parameter;
	JPanel                  panel      = new JPanel();
	TimeField               field;
	JComboBox               rateCombo;
	// This is the rate the current field text was entered at; itemStateChanged uses it to read the
	// text before converting.
	double                  oldRate;
	TimeValue               timeValue;

	public TimeParameterEditor(ParameterEditor.Context context, Parameter parameter)
	{
		this(context, parameter, false);
	}

	public TimeParameterEditor(ParameterEditor.Context context, Parameter parameter, boolean hideRate)
	{
		this.context = context;
		this.parameter = parameter;
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(parameter.getName()), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		String value = parameter.getValue();
		timeValue = new TimeValue(value);
		double rate = timeValue.getRate();
		boolean timeCodeMode = true;
		// For example, a stored value such as "12.5" has a '.' and no '@', so it is shown as plain
		// time with rate 0.
		if(fractionalMode()) {
			timeCodeMode = false;
			rate = 0.0;
		}
		String timeString = (timeCodeMode ? timeValue.toTimeCode() : timeValue.toString());
		field = createField(timeString, rate);
		panel.add(field);
		panel.add(Box.createRigidArea(new Dimension(5, 0)));
		rateCombo = new JComboBox(rates)
		{
			public Dimension getPreferredSize()
			{
				// The combo is given a fixed width that differs on Mac, and its maximum equals its
				// preferred size so BoxLayout does not stretch it.
				int w = Utils.isMac() ? 68 : 63;
				return new Dimension(w,super.getPreferredSize().height);
			}
			public Dimension getMaximumSize()
			{
				return getPreferredSize();
			}
		};
		// The rate is selected before the item listener is attached, so the initial selection does
		// not rebuild the field.
		setRate(rate);
		rateCombo.addItemListener(this);
		// With hideRate the combo is still built and kept in sync; it is just not added to the
		// panel.
		if(!hideRate){
			panel.add(rateCombo);
			panel.add(Box.createRigidArea(new Dimension(2, 0)));
			panel.add(new JLabel("fps"));
			panel.add(Box.createRigidArea(new Dimension(5, 0)));
		}
		panel.add(Box.createHorizontalGlue());
		add(panel);
    }
	
	// Each field, including the replacements made in itemStateChanged, is wired to this editor's
	// listeners.
	private TimeField createField(String value, double rate) {
		TimeField result = new TimeField(value, rate);
		result.addActionListener(this);
		result.addFocusListener(this);
		result.addDocumentListener(this);
		return result;
	}

	public TimeField getTimeField()
	{
		return field;
	}

	public JComboBox getRateCombo()
	{
		return rateCombo;
	}

	public TimeValue getValue()
	{
		return timeValue;
	}

	public boolean fractionalMode()
	{
		// Fractional values contain a '.' and no '@'
		String s = parameter.getValue();
		if(s == null) {
			return false;
		}
		return (s.indexOf('@') == -1) && (s.indexOf('.') != -1);
	}

	public void setValue(TimeValue tv)
	{
		timeValue = tv;
		double rate = tv.getRate();
		// Rate 0 stores plain time; any other rate stores timecode with its rate.
		String text = rate == 0.0 ? timeValue.toString() : timeValue.toTimeCode();
		field.setRate(rate);
		field.setText(text);
		parameter.setValue(rate == 0.0 ? timeValue.toString() : timeValue.toTimeCodeRate());
		setRate(rate);
	}

	public Parameter getParameter()
	{
		return parameter;
	}

	public void setRate(double rate)
	{
		setRate(rate, rate);
	}

	public void setRate(double rate, double oldRate)
	{
		// oldRate is set before the selection changes, so itemStateChanged reads the current text
		// at this rate.
		this.oldRate = oldRate;
		if(rate > 0.0) {
			for(int i = 1; i < rates.length; i++) {
				// This is an exact double match, so 29.97 selects "29.97", but a rate missing from
				// the list leaves the selection unchanged.
				if(new Double(rates[i]).doubleValue() == rate) {
					rateCombo.setSelectedIndex(i);
					return;
				}
			}
		} else {
			rateCombo.setSelectedIndex(0);
		}
	}

	public double getRate()
	{
		String rateString = (String)rateCombo.getSelectedItem();
		double result;
		try {
			// The "Time" entry is not a number, so it reads as 0.0.
			result = new Double(rateString).doubleValue();
		} catch(NumberFormatException e) {
			result = 0.0;
		}
		return result;
	}

	public void actionPerformed(ActionEvent e)
	{
		double rate = getRate();
		String fieldText = field.getText();

		// For example, "01:00:00;00" at rate 30 rounds to 30 and switches to 29.97. At 60 it
		// switches to 59.94, at 24 to 23.976, and any other rate switches to 29.97.
		if(fieldText.indexOf(";") != -1 && rate != 29.97 && rate != 59.94 && rate != 23.976) {
			// A drop-frame timecode was entered at a rate without
			// drop-frame; switch to the matching drop-frame rate.
			int r = (int)Math.round(rate);
			if(r == 60){
				rate = 59.94;
			}else if(r == 24){
				rate = 23.976;
			}else{
				rate = 29.97;
			}
			// Changing the selection fires itemStateChanged, which rebuilds the field and saves
			// the parameter, so nothing more is done here.
			setRate(rate);
			return;
		}

		String normalizedTimeString = TimeUtils.normalizeTimeString(fieldText, rate);
		try {
			timeValue = new TimeValue(normalizedTimeString, rate);
			parameter.setValue(rate == 0.0 ? timeValue.toString() : timeValue.toTimeCodeRate());
		} catch(NumberFormatException exception) {
			// The field is reset to "0" and committed again, so the parameter holds a parsable
			// value before the error dialog appears.
			field.setText("0");
			actionPerformed(null);
			JOptionPane.showMessageDialog(this, "Invalid time entered!", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if(context != null) {
			context.attributeChanged(parameter);
		}
	}

	public void focusGained(FocusEvent e)
	{
	}

	public void focusLost(FocusEvent e)
	{
		actionPerformed(null);
	}

	public void itemStateChanged(ItemEvent e)
	{
		if(e.getStateChange() == ItemEvent.SELECTED) {
			// Convert the existing time using the previous rate
			String normalizedTimeString = TimeUtils.normalizeTimeString(field.getText(), oldRate);
			// The time is read at the old rate and then re-expressed at the new rate, keeping a
			// drop-frame marker if the text had one.
			long time = new TimeValue(normalizedTimeString, oldRate).getTime();

			// Construct a new time value object
			double rate = getRate();
			boolean dropFrame = normalizedTimeString.indexOf(";") != -1;
			timeValue = new TimeValue(time, rate, dropFrame);
			boolean timeMode = rate == 0.0;

			// Replace the current field
			panel.remove(field);
			// The field is replaced rather than reconfigured and inserted at index 0, so it stays
			// to the left of the combo.
			field = createField((timeMode ? timeValue.toString() : timeValue.toTimeCode()), rate);
			panel.add(field, 0);
			parameter.setValue(timeMode ? timeValue.toString() : timeValue.toTimeCodeRate());
			oldRate = rate;
			// validate re-lays out the panel after the component swap.
			validate();
			if(context != null) {
				context.attributeChanged(parameter);
			}
		}
	}

	@Override
	public Dimension getMaximumSize(){
		// The height is capped at the preferred height so a vertical BoxLayout does not stretch
		// the editor.
		return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
	}

	public void changedUpdate(DocumentEvent e){}
	
	public void insertUpdate(DocumentEvent e) {
		// Each keystroke notifies the context, but the parameter itself is updated only in
		// actionPerformed and itemStateChanged.
		if(context != null) {
			context.attributeChanged(parameter);
		}
	}
	
	public void removeUpdate(DocumentEvent e) {
		if(context != null) {
			context.attributeChanged(parameter);
		}
	}
}
