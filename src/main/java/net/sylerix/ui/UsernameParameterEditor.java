/*
 * Login-name parameters reuse the DomainParameterEditor behaviour and only swap the text field, so
 * each edit passes through UsernameField's character and length filter.
 */
package net.sylerix.ui;

import javax.swing.JTextField;

import net.sylerix.mdml.Parameter;

/**
 * The ParameterEditor for account login name parameters
 */
public class UsernameParameterEditor extends DomainParameterEditor
{
    public UsernameParameterEditor(ParameterEditor.Context context, Parameter parameter)
    {
        super(context, parameter);
    }

    /**
     * Column count 0 leaves the field's width to its text; length becomes the field's maximum
     * number of characters.
     */
    protected JTextField newField(String value, int length)
    {
        return new UsernameField(value,length,0);
    }
}
