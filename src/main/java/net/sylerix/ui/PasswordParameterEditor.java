/*
 * Edits a password parameter in a titled panel. It writes the field's text into the parameter and
 * notifies the context on every insertion and removal, and when Enter is pressed.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Parameter;

public class PasswordParameterEditor extends JPanel implements ActionListener, FocusListener, DocumentListener
{
	ParameterEditor.Context context;
	Parameter parameter;
	PasswordField field;

	public PasswordParameterEditor(ParameterEditor.Context context, Parameter parameter)
	{
		this.context = context;
		this.parameter = parameter;
		
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(parameter.getName()),
											BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		String value = parameter.getValue();
		int size = parameter.getLength();
		// A length of 0 is replaced by a 256-character limit.
		if (size == 0)
			size = 256;
		field = new PasswordField(value, size);
		field.addActionListener(this);
		field.addFocusListener(this);
		// Listeners are attached after PasswordField has already set its initial text, so building
		// the editor neither writes the value back nor notifies the context.
		field.getDocument().addDocumentListener(this);
		add(field);
	}

	public void actionPerformed(ActionEvent actionEvent)
	{
		String password = new String(field.getPassword());
		parameter.setValue(password);
		if (context != null)
			context.attributeChanged(parameter);
	}

	public void focusGained(FocusEvent focusEvent)
	{
	}

	public void focusLost(FocusEvent focusEvent)
	{
	}

	private void updateParameter()
	{
		String password = new String(field.getPassword());
		parameter.setValue(password);
		if (context != null)
			context.attributeChanged(parameter);
	}
	
	public Dimension getMaximumSize()
	{
		// Height is pinned to the preferred height so a layout that honours maximum sizes does not
		// stretch the panel vertically; the width may still grow.
		return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
	}

	
	//DocumentListener
	public void changedUpdate(DocumentEvent e)
	{
	}
	
	public void insertUpdate(DocumentEvent e)
	{
		updateParameter();
	}

	public void removeUpdate(DocumentEvent e)
	{
		updateParameter();
	}	
}
