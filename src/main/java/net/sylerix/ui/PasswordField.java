/*
 * Password field whose document refuses any insertion that would exceed a character limit or that
 * contains a space.
 */
package net.sylerix.ui;

import javax.swing.JPasswordField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class PasswordField extends JPasswordField
{

	public PasswordField(String text, int size)
	{
		super(text);
		setDocument(new PasswordDocument(size));
		// Text is set again because the new document starts empty; an initial value that is too
		// long or holds a space leaves the field empty.
		setText(text);
	}

	public class PasswordDocument extends PlainDocument
    {
		private int size;

		public PasswordDocument(int size)
		{
			this.size = size;
		}

		public int getLimit()
		{
			return size;
		}

        public void insertString(int offset, String s, AttributeSet attributeSet) throws BadLocationException
        {
            if (s == null)
                return;
            
			// Insertions are accepted or refused whole, so pasting "ab cd" adds nothing.
			if ((getLength() + s.length()) > size)
				return;

            // Characters that may not appear in a password
            String znaki = " ";
            
            for (int i = 0; i < s.length(); i++)
            {
				if (znaki.indexOf(s.charAt(i)) != -1)
					return;
			}
			
			super.insertString(offset, s, attributeSet);
		}


    }
}
