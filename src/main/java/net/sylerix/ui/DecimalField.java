/*
 * A text field holding a double whose document refuses any edit that would leave text the
 * NumberFormat cannot parse. A lone "-" or "." is allowed, and so is empty text after a removal.
 * getValue parses the text back and falls back to 0.0. Format.parseObject only needs a parsable
 * beginning, so "12x" is accepted while "x12" is refused.
 */
package net.sylerix.ui;

import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DecimalField extends JTextField
{
  private NumberFormat format;

  public DecimalField(double value, int columns, NumberFormat format)
  {
    super(columns);
    // The document is installed before setValue so that the initial text also passes through the
    // insert check.
    setDocument(new DecimalDocument(format));
    this.format = format;
    setValue(value);
  }
  
  public double getValue()
  {
    double retVal;
    try {
      // Empty text, a lone "-" or other unparsable text throws ParseException and yields 0.0
      // rather than an error.
      retVal = format.parse(getText()).doubleValue();
    } catch (ParseException e) {
      retVal = 0.0;
    }
    return retVal;
  }
    
  public void setValue(double value)
  {
    setText(format.format(value));
  }

  public class DecimalDocument extends PlainDocument
  {
    private Format format;

    public DecimalDocument(Format format)
    {
      this.format = format;
    }

    public Format getFormat()
    {
      return format;
    }

    public void insertString(int offs, String str, AttributeSet a)
      throws BadLocationException
    {
      // This rejects the entire insertion if it would make
      // the contents not parsable.
      String proposedResult = getText(0, getLength());
      // Builds the text as it would be after the insert. For example, inserting "5" at offset 1
      // into "12" gives "152".
      String left  = proposedResult.substring(0, offs);
      String right = proposedResult.substring(offs, proposedResult.length());
      proposedResult = left + str + right;
      // Allow temporary sign '-', temporary decimal point '.'
      if (!proposedResult.equals("-") && !proposedResult.equals(".")) {
        try {
          format.parseObject(proposedResult);
        } catch (ParseException e) {
          return;
        }
      }
      // Reached only when the result parses or is a temporary "-" or "."; an early return drops
      // the whole insertion silently.
      super.insertString(offs, str, a);
    }
    
    public void remove(int offs, int length)
      throws BadLocationException
    {
      // This rejects the entire change if it would make
      // the contents not parsable.
      String proposedResult = getText(0, getLength());
      String left  = proposedResult.substring(0, offs);
      // The removed range is cut out. Deleting 1 character at offset 0 of "-5" leaves "5", which
      // parses.
      String right = proposedResult.substring(length + offs, proposedResult.length());
      proposedResult = left + right;
      // Allow empty string, temporary sign '-', temporary decimal point '.'
      if (!proposedResult.equals("-") && !proposedResult.equals(".")) {
        try {
          // Empty text skips parsing so the field can be cleared completely.
          if (proposedResult.length() != 0) {
            format.parseObject(proposedResult);
          }
        } catch (ParseException e) {
          return;
        }
      }
      super.remove(offs, length);
    }

  }
  
}
