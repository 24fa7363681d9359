/*
 * A domain-style editor like its base class, except that the field it builds for the value is an
 * EmailAddressField of the given length.
 */
package net.sylerix.ui;

import javax.swing.JTextField;

import net.sylerix.mdml.Parameter;

/**
 * The ParameterEditor for e-mail address parameters
 */
public class EmailParameterEditor extends DomainParameterEditor
{
    public EmailParameterEditor(ParameterEditor.Context context, Parameter parameter)
    {
        super(context, parameter);
    }

    protected JTextField newField(String value, int length)
    {
        return new EmailAddressField(value,length);
    }
}
