/*
 * A text field that accepts only digits, up to four of them. getValue parses the text with the
 * locale's number format and returns 0 when it cannot be parsed, for example when the field is
 * empty.
 */
package net.sylerix.ui;

import java.awt.Toolkit;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class YearField extends JTextField
{
    public YearField(int defaultValue)
    {
        super("" + defaultValue);
        setDocument(new YearDocument(4));
        // The text set by the superclass lives in the replaced document, so it is set again here;
        // a default longer than four digits is refused.
        setText("" + defaultValue);
    }

    public int getValue()
    {
        NumberFormat nf = NumberFormat.getNumberInstance();

        try
        {
            return nf.parse(getText()).intValue();
        }
        catch(ParseException exception)
        {
            return 0;
        }
    }

    public class YearDocument extends PlainDocument 
    {

        private int limit;

        // argument is max length
        public YearDocument(int i) 
        {
            super();
            limit = i;
        }

        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException    
        {
            if(str == null) return;
            for(int i = 0; i < str.length(); i++)
            {
                // One non-digit rejects the whole inserted string, not just that character.
                if(!Character.isDigit(str.charAt(i)))
                {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
            }

            // For example, pasting "12" into three existing digits gives 5, which exceeds the
            // limit of 4 and is refused.
            if((getLength() + str.length()) > limit) 
            {
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            super.insertString(offset, str, attr);
        }    
    }
}
