/*
 * A text field whose document accepts only letters, digits, hyphens, underscores and dots, up to a
 * fixed total length, and whose height stays at its preferred size when laid out.
 */
package net.sylerix.ui;

import java.awt.Dimension;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DomainField extends JTextField
{
    public DomainField(String text, int limit)
    {
        super(text);
        setDocument(new DomainDocument(limit));
        // The text given to super went into the default document that setDocument just replaced,
        // so it is set again here, this time passing through the filter.
        setText(text);
    }
    
    public Dimension getMaximumSize() 
    {
        return new Dimension(super.getMaximumSize().width,super.getPreferredSize().height); 
    }
    
    public class DomainDocument extends PlainDocument 
    {
        private int limit;

        public DomainDocument(int limit)
        {
            this.limit = limit;
        }
        
        public int getLimit()
        {
            return limit;
        }
        
        public void insertString(int offset, String str, AttributeSet attributes)  throws BadLocationException
        {
            if (str == null) return;
            // An insert that would push the length past the limit is dropped whole, not truncated:
            // with limit 5 and "abc" present, inserting "def" adds nothing.
            if ((getLength() + str.length()) > limit) return;
            String validStrings = "-_.";
            for(int ii = 0;ii<str.length();ii++)
            {
                char theChar = str.charAt(ii);
                if (!Character.isLetterOrDigit(theChar) && validStrings.indexOf(theChar) == -1)
                    return;
            }
            super.insertString(offset,str,attributes);
        }
    }
}
