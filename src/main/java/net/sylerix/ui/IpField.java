/*
 * Edits a dotted address as four narrow number fields separated by dot labels, inside a panel
 * styled like one text field. Each field's document filter accepts only text that forms a number
 * from 0 to 255 in at most three characters; it beeps on anything else and moves focus on once
 * three characters are present. Key handling moves between fields on the period key and at the
 * left and right edges, wrapping from the last field to the first and back. getText joins the four
 * fields with dots, and setText splits a dotted string across them.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * IpField is used to edit ip addresses.  It uses 4 small integer fields with ".",
 * to restrict user to appropriate ip address.  Inner class IpNumTextField restricts
 * input to a valid number from 0-255.
 */
public class IpField extends JPanel implements FocusListener
{
	public static final int width = 120; // Todo: get this via GUI preview.
	
	/**
	 * The null checks in the forwarding methods below cover the time when these are still unset,
	 * since the JPanel constructor can call overridden methods such as setFont.
	 */
	protected JTextField field1 = null;
	protected JTextField field2 = null;
	protected JTextField field3 = null;
	protected JTextField field4 = null;

	class IpNumTextField extends JTextField
	{
		public IpNumTextField()
		{
			// A width of 26 pixels fits about three digits, at the height the look and feel
			// prefers.
			Dimension size = new Dimension(26, (int) getPreferredSize( ).getHeight( ));
			setPreferredSize(size);
			setMaximumSize(size);
			setHorizontalAlignment(JTextField.CENTER);
			// No border, so the four fields and dots look like one field inside the panel's
			// border.
			setBorder(null);
			addKeyListener(new KeyHandler());
			addFocusListener(IpField.this);
			
			DocumentFilter filter = new DocumentFilter()
			{
				final int maxNum = 255;
				
				protected boolean isValid(String s)
				{
					// More than three characters is rejected before parsing, e.g. "0255".
					if (s.length()>3)
					{
						Toolkit.getDefaultToolkit().beep();
						return false;
					}
					try
					{
						// The leading-digit test rejects signed text such as "-1" or "+7" that
						// parseInt would accept; empty text fails parseInt and is rejected too.
						if (Integer.parseInt(s)<=maxNum && Character.isDigit(s.charAt(0)))
						{
							return true;
						}
						else
						{
							Toolkit.getDefaultToolkit().beep();
							return false;
						}
					}
					catch (NumberFormatException nfe)
					{
						Toolkit.getDefaultToolkit().beep();
						return false;
					}
				}			

				public void insertString(FilterBypass filterBypass, int offset, String text, AttributeSet attr)
				throws BadLocationException
				{
					// A typed period is dropped here; KeyHandler uses the period key to move to
					// the next field instead.
					if (text.equals("."))
					{
						return;
					}
					StringBuffer tmpStr =
							new StringBuffer(filterBypass.getDocument().getText(0, filterBypass.getDocument().getLength()));
					// Checks the text as it would be after the insert, e.g. inserting "5" at
					// offset 2 of "19" tests "195".
					tmpStr.insert(offset,text);
					if (isValid(tmpStr.toString()))
					{
						super.insertString(filterBypass, offset, text, attr);
						// Reaching three characters, e.g. "192", moves focus to the next component
						// so typing can continue.
						if (filterBypass.getDocument().getLength() == 3) IpNumTextField.this.transferFocus();
					}
				}

				public void replace(FilterBypass filterBypass, int offset, int length, String text, AttributeSet attr)
				throws BadLocationException
				{
					if (text.equals("."))
					{
						return;
					}
					
					StringBuffer tmpStr =
							new StringBuffer(filterBypass.getDocument().getText(0, filterBypass.getDocument().getLength()));					
					// Covers typing over a selection, e.g. typing "7" over a selected "255" tests
					// "7".
					tmpStr.replace(offset,offset+length,text);
					if (isValid(tmpStr.toString()))
					{
						super.replace(filterBypass, offset, length, text, attr);
						if (filterBypass.getDocument().getLength() == 3) IpNumTextField.this.transferFocus();
					}
				}			
			};
			AbstractDocument document = ((AbstractDocument) getDocument());
			document.setDocumentFilter(filter);

		}
	}

	class Dot extends JLabel
	{
		public Dot()
		{
			super(".");
			setOpaque(true);
			setBackground(Color.white);
		}
	}
	
	public IpField(String text)
	{
		field1 = new IpNumTextField();
		field2 = new IpNumTextField();
		field3 = new IpNumTextField();
		field4 = new IpNumTextField();

		// Borrows a plain text field's border and uses a white background so the group looks like
		// one input.
		setBorder(new JTextField().getBorder());
		setOpaque(true);
		setBackground(Color.white);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(field1);
		add(new Dot());
		add(field2);
		add(new Dot());
		add(field3);
		add(new Dot());
		add(field4);
		if (text != null) setText(text);
	}

	public void setText(String text)
	// Expects a dotted address with four parts.
	{
		StringTokenizer tok = new StringTokenizer(text, ".", false);
		// Parts beyond the fourth are ignored; a part over 255 is refused by the field's filter,
		// which leaves that field as it was.
		field1.setText(stripLeadZeros(tok.nextToken()));
		field2.setText(stripLeadZeros(tok.nextToken()));
		field3.setText(stripLeadZeros(tok.nextToken()));
		field4.setText(stripLeadZeros(tok.nextToken()));
	}
	
	protected String stripLeadZeros(String subStr)
	{
		int num = 0;
		try
		{
			// For example, "010" becomes "10", and text that is not a number becomes "0".
			num = Integer.parseInt(subStr);
		}
		catch (NumberFormatException ex) {}
		return "" + num;
	}
	
	
	public String getText()
	{
		String bf1 = field1.getText();
		String bf2 = field2.getText();
		String bf3 = field3.getText();
		String bf4 = field4.getText();
		// The fields are joined as they are, so an empty field gives text such as "10..0.1".
		return bf1 + "." + bf2 + "." + bf3 + "." + bf4;
	}

	public synchronized void addActionListener(ActionListener l)
	{
		if(field1 != null) field1.addActionListener(l);
		if(field2 != null) field2.addActionListener(l);
		if(field3 != null) field3.addActionListener(l);
		if(field4 != null) field4.addActionListener(l);
	}

	public synchronized void addFocusListener(FocusListener l)
	{
		if(field1 != null) field1.addFocusListener(l);
		if(field2 != null) field2.addFocusListener(l);
		if(field3 != null) field3.addFocusListener(l);
		if(field4 != null) field4.addFocusListener(l);
	}

	public void addDocumentListener(DocumentListener l)
	{
		if(field1 != null) field1.getDocument().addDocumentListener(l);
		if(field2 != null) field2.getDocument().addDocumentListener(l);
		if(field3 != null) field3.getDocument().addDocumentListener(l);
		if(field4 != null) field4.getDocument().addDocumentListener(l);
	}
	
	
	public void setEnabled(boolean key)
	{
		if(field1 != null) field1.setEnabled(key);
		if(field2 != null) field2.setEnabled(key);
		if(field3 != null) field3.setEnabled(key);
		if(field4 != null) field4.setEnabled(key);
	}

	/**
	 *  Sets the font to be used.  Enforces consistent usage in private JTextFields.
	 */
	public void setFont( Font font )
	{
		if( field1 != null ) field1.setFont(font);
		if( field2 != null ) field2.setFont(font);
		if( field3 != null ) field3.setFont(font);
		if( field4 != null ) field4.setFont(font);
	}

	
	public void focusGained(FocusEvent e)
	{
		if (e.getSource() instanceof IpNumTextField)
		{
			IpNumTextField t = (IpNumTextField) e.getSource();
			// Selecting all on entry lets new digits replace the old number through the filter's
			// replace.
			t.selectAll();
		}
	}

	public void focusLost(FocusEvent e)
	{
		if (e.getSource() instanceof IpNumTextField)
		{
			IpNumTextField t = (IpNumTextField) e.getSource();
			int len = t.getDocument().getLength();
			// An empty field is filled with "0" when focus leaves it, so that field reads as a
			// number in getText.
			if (len == 0) t.setText("0");
		}
	}	



	class KeyHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent e)
		{
			JTextField txt = (JTextField) e.getSource();
			int key = e.getKeyCode();
			switch (key)
			{
				case KeyEvent.VK_PERIOD :
				case KeyEvent.VK_DECIMAL :
					// Only one of these tests can match; the last field wraps to the first.
					if (txt == field1) field2.requestFocus();
					if (txt == field2) field3.requestFocus();
					if (txt == field3) field4.requestFocus();
					if (txt == field4) field1.requestFocus();
					break;
				case KeyEvent.VK_BACK_SPACE :
				case KeyEvent.VK_LEFT :
					// Left and Backspace move back only from the start of the text, so within a
					// number they act normally; the first field wraps to the last.
					if (txt.getCaretPosition() == 0)
					{
						if (txt == field1) field4.requestFocus();
						if (txt == field2) field1.requestFocus();
						if (txt == field3) field2.requestFocus();
						if (txt == field4) field3.requestFocus();
					}
					break;
				case KeyEvent.VK_RIGHT :
					// Right moves on only when the caret is after the last character.
					if (txt.getCaretPosition() == txt.getDocument().getLength())
					{
						if (txt == field1) field2.requestFocus();
						if (txt == field2) field3.requestFocus();
						if (txt == field3) field4.requestFocus();
						if (txt == field4) field1.requestFocus();
					}
					break;
			}
		}
	}
}
