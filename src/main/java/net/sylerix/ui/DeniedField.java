package net.sylerix.ui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field that refuses denied characters and any text over a maximum length.
 */
public class DeniedField extends JTextField
{
  public DeniedField(String text, String deniedChars, int maxLength)
  {
    super(text);
    setDocument(new DeniedDocument(deniedChars, maxLength));
    // The text is set again because super(text) went into the default document, which is then
    // replaced.
    setText(text);
  }

  public class DeniedDocument extends PlainDocument
  {
    private int    limit;
    private String denied;

    public DeniedDocument(String deniedChars, int maxLength)
    {
      this.denied = deniedChars;
      this.limit = maxLength;
    }

    public void insertString(int offs, String str, AttributeSet a)
      throws BadLocationException
    {
      // This rejects the entire insertion if it would make the contents not OK.
      // For example, if it contains any of the denied chars or exceeds the limit.

      if (str == null) {
        return;
      }
      for (int idx = 0; idx < denied.length(); idx++) {
        char ch = denied.charAt(idx);
        // One denied character anywhere rejects the whole insert, including pasted text.
        if (str.indexOf(ch) >= 0) {
          return;
        }
      }
      // With limit 5 and 3 chars present, a 3-char paste is rejected outright, not truncated.
      if (getLength() + str.length() > limit) {
        return;
      }
      
      super.insertString(offs, str, a);
    }
  }
}
