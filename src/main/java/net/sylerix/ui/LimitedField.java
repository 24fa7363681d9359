/*
 * A text field whose document refuses any insert that would push the total length past maxLength.
 */
package net.sylerix.ui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that limits permitted input length.
 */
public class LimitedField extends JTextField
{

	public LimitedField(String text, int maxLength)
	{
		super(text);
		if (text == null) text = "";
		setDocument(new LimitedDocument(maxLength));
		// The text is set again after the document swap, because super(text) put it in the
		// replaced default document; text longer than maxLength is refused whole, leaving the
		// field empty.
		setText(text);
	}
	
	
	
	public class LimitedDocument extends PlainDocument
	{
		private int limit;


		public LimitedDocument(int limit)
		{
			super( );
			this.limit = limit;
		}


		public int getLimit( )
		{
			return limit;
		}


		public void insertString(int offset, String string, AttributeSet attributeSet)
		throws BadLocationException
		{
			// The whole string is refused, not truncated; e.g. with limit 3 and "ab" present,
			// pasting "cd" inserts nothing.
			if (getLength() + string.length() > limit) return;
			super.insertString(offset,string,attributeSet);
		}
	}
}
