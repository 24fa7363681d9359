/*
 * Edits one Parameter as a single text field inside a titled panel. Every insertion or removal in
 * the field's document copies the whole text into the parameter and reports it to the context, so
 * the parameter follows the field keystroke by keystroke. setToDefault restores the value held in
 * the parameter's "default" attribute.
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

public class TextParameterEditor extends JPanel implements ActionListener,
                                                           FocusListener,
                                                           DocumentListener,
                                                           ParameterEditor.Defaultable
{
  ParameterEditor.Context context;
  Parameter parameter;

  LimitedField field;

  public TextParameterEditor(ParameterEditor.Context context, Parameter parameter)
  {
    this.context = context;
    
    this.parameter = parameter;

    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(parameter.getName()),
                                                 BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    String value = parameter.getValue();
    int len = parameter.getLength();
    // A parameter length of zero becomes a limit of 256 for the LimitedField.
    if (len == 0) len = 256;
    field = new LimitedField(value, len);
    field.addActionListener(this);
    field.addFocusListener(this);
    field.getDocument().addDocumentListener(this);
    
    add(field);
  }

  public void actionPerformed(ActionEvent ae)
  {
    
  }

  public void focusGained(FocusEvent fe)
  {
    
  }

  public void focusLost(FocusEvent fe)
  {
    
  }

  public void changedUpdate(DocumentEvent de)
  {
    
  }

  public void insertUpdate(DocumentEvent de)
  {
    updateParameter();
  }

  public void removeUpdate(DocumentEvent de)
  {
    updateParameter();
  }

  /**
   * Runs after each document change, so the parameter holds the field's full current text; a null
   * context skips only the notification.
   */
  private void updateParameter()
  {
    String oldValue = field.getText();
    parameter.setValue(oldValue);
    if (context != null) {
      context.attributeChanged(parameter);
    }
  }

  /**
   * Width may grow but height stays at the preferred height, so a vertical BoxLayout does not
   * stretch the field.
   */
  public Dimension getMaximumSize()
  {
    return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
  }
  
	@Override
	public boolean IsDefaultable() 
	{
		// Use the default attribute for determining whether we have a default value
		return parameter.getAttribute("default") != null;
	}

	@Override
	public void setToDefault() 
	{
		// Without a "default" attribute nothing changes.
		if (IsDefaultable() == true)
		{
			// The parameter takes the default first, then the field is made to show it, and the
			// context is told last.
			parameter.setValue(parameter.getAttribute("default"));
			
		    field.setText(parameter.getValue());
		    
		    if (context != null) 
		    {
		      context.attributeChanged(parameter);
		    }
		}
	}
	
	  
}
