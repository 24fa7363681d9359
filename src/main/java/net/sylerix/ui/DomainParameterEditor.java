/*
 * Edits one domain-name parameter in a titled panel around a filtered text field. The field's text
 * is written back into the parameter, and the context is notified, after every insert or removal
 * and on Enter. The field comes from newField, so subclasses can swap in a different filter while
 * reusing the listener wiring and default handling.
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
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Parameter;

/**
 * The ParameterEditor for domain name parameters
 */
public class DomainParameterEditor extends JPanel implements ActionListener,FocusListener,DocumentListener, ParameterEditor.Defaultable
{
    ParameterEditor.Context context;
    Parameter parameter;
    JTextField field;

    public DomainParameterEditor(ParameterEditor.Context context, Parameter parameter)
    {
        this.context = context;
        this.parameter = parameter;
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(parameter.getName()),BorderFactory.createEmptyBorder(3,3,3,3)));
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

        String value = parameter.getValue();
        int length = parameter.getLength();
        // A parameter length of 0 means no length was given; the field then accepts up to 256
        // characters.
        if (length==0) length=256;
        field = newField(value,length);
        field.addActionListener(this);
        field.addFocusListener(this);
        // With this listener every keystroke, paste or deletion updates the parameter at once, so
        // nothing has to be committed when focus is lost.
        field.getDocument().addDocumentListener(this);
        add(field);
    }

    /**
     * The text field the editor holds; editors for other kinds of names give their own field.
     */
    protected JTextField newField(String value, int length)
    {
        return new DomainField(value,length);
    }

    public void actionPerformed(ActionEvent e)
    {
        String value = field.getText();
        parameter.setValue(value);
        if (context!=null) context.attributeChanged(parameter);
    }

    public void focusGained(FocusEvent e)
    {
    }

    public void focusLost(FocusEvent e)
    {
    }

    private void updateParameter()
    {
        String value = field.getText();
        parameter.setValue(value);
        if (context!=null) context.attributeChanged(parameter);
    }
    
    public Dimension getMaximumSize() 
    {
        return new Dimension(super.getMaximumSize().width,super.getPreferredSize().height); 
    }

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


    /**
     * A default counts only when the attribute exists and is non-empty.
     */
    public boolean IsDefaultable()
    {
        String defString = parameter.getAttribute("default");
        return (defString != null && defString.length()>0);
    }

    public void setToDefault()
    {
        if (IsDefaultable())
        {
            parameter.setValue(parameter.getAttribute("default"));
            // setText fires a removal and then an insert on the document, each calling
            // updateParameter, so the parameter ends up holding whatever the filter let into the
            // field rather than the raw default.
            field.setText(parameter.getValue());
            updateParameter();
        }
    }

}
