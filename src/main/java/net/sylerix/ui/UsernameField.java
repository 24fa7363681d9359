package net.sylerix.ui;

import java.awt.Dimension;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field for an account's login name: letters, digits and "-_." only, up to a maximum length.
 * The name ends up in file names and request parameters, so nothing else is let in.
 */
public class UsernameField extends JTextField
{
    /**
     * @param columns The field's width in columns; 0 leaves the width to the text.
     */
    public UsernameField(String text, int limit, int columns)
    {
        super(text, columns);
        // The superclass constructor's text went into the default document; replacing the document
        // drops it, so the text is set again and now passes the limit and character checks.
        setDocument(new UsernameDocument(limit));
        setText(text);
    }
    
    public Dimension getMaximumSize() 
    {
        // The maximum height is pinned to the preferred height so a stretching layout cannot make
        // the field taller, while the width can still grow.
        return new Dimension(super.getMaximumSize().width,super.getPreferredSize().height); 
    }
    
    public class UsernameDocument extends PlainDocument 
    {
        private int limit;

        public UsernameDocument(int limit)
        {
            this.limit = limit;
        }
        
        public void insertString(int offset, String str, AttributeSet attributes)  throws BadLocationException
        {
            // A null insert is ignored rather than failing.
            if (str == null) return;
            // Like the other limited fields, an insert that would pass the limit or holds one
            // refused character is dropped whole.
            if ((getLength() + str.length()) > limit) return;
            String validStrings = "-_.";
            for(int ii = 0;ii<str.length();ii++)
            {
                char theChar = str.charAt(ii);
                // isLetterOrDigit accepts letters and digits of any script, such as "é", not just
                // ASCII.
                if (!Character.isLetterOrDigit(theChar) && validStrings.indexOf(theChar) == -1)
                    return;
            }
            super.insertString(offset,str,attributes);
        }
    }
}
