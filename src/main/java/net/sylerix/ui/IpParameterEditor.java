/*
 * Edits one parameter's value as an address through an IpField. The joined text is written back to
 * the parameter, and context is notified, on every insert or removal in any of the four fields and
 * on Enter. Listeners are added after IpField fills in the initial value, so construction neither
 * writes nor notifies.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Parameter;

/**
 * Edit an ip string.
 */
public class IpParameterEditor extends JPanel implements ActionListener, FocusListener, DocumentListener
{
	ParameterEditor.Context context;
	Parameter parameter;
	IpField field;

	
	public IpParameterEditor(ParameterEditor.Context context, Parameter param)
	{
		this.context = context;
		parameter = param;
		
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(param.getName()),
		                                             BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		String text = param.getValue();
		// A null value leaves all four fields empty.
		field = new IpField(text);
		field.addActionListener(this);
		field.addFocusListener(this);
		field.addDocumentListener(this);
		
		add(field);
		add(Box.createHorizontalGlue());
	}

	public void actionPerformed(ActionEvent e)
	{
		String text = field.getText();
		parameter.setValue(text);
		// Enter repeats the write done on each edit and notifies context again.
		if (context != null) context.attributeChanged(parameter);
	}
	
	// Focus changes need no handling; document events keep the parameter current.
	public void focusGained(FocusEvent e) {}
	public void focusLost(FocusEvent e) {}
	
	/**
	 * Write the contents of the field to the document.
	 */
	private void updateParameter()
	{
		// Also runs for the "0" that IpField inserts when an empty field loses focus, since that
		// insert reaches insertUpdate.
		String text = field.getText();
		parameter.setValue(text);
		if (context != null) context.attributeChanged(parameter);
	}
	
	/**
	 * Force us not to grow.
	 */
	public Dimension getMaximumSize()
	{
		// Keeps the full width but caps the height at the preferred height, so a BoxLayout parent
		// does not stretch it vertically.
		Dimension calc = super.getMaximumSize();
		return new Dimension(calc.width, super.getPreferredSize().height);	}
	
	/**
	 * Attribute changes do not alter the text, so only inserts and removals write the parameter.
	 */
	public void changedUpdate(DocumentEvent e) {}
	public void insertUpdate(DocumentEvent e)  { updateParameter(); }
	public void removeUpdate(DocumentEvent e)  { updateParameter(); }
}
