/*
 * Provides a compact time-of-day editor built from an hour field, a minute field and, in 12-hour
 * mode, an AM/PM field, laid out side by side so they look like one text field. It picks 12- or
 * 24-hour mode once, from whether the default locale's date pattern contains 'H'. setTime formats
 * a Date with the chosen pattern and splits the text across the subfields. getText joins the
 * subfields back into a string, and getTime parses that string. Document filters keep each
 * subfield's text valid, a shared key handler moves focus and steps values, and every edit in a
 * subfield fires an action event to the panel's listeners.
 */
package net.sylerix.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class TimeOfDayField extends JPanel implements FocusListener, DocumentListener {
	
	// Class Attributes
	public static final int width = 90;
	
	// Fields
	protected String AM;
	/**
	 * These hold the locale's AM/PM strings; their first characters are also matched against
	 * single typed letters.
	 */
	protected String PM;
	/**
	 * The same pattern is used both to format in setTime and to parse in getTime, so the two
	 * always agree.
	 */
	protected String format = "h:mm a";
	protected boolean military = false;
	protected NumberField hourField = null;
	protected Separator separator1 = null;
	protected NumberField minField = null;
	protected Separator separator2 = null;
	protected AmPmField amPmField = null;
	
	// Constructors
	public TimeOfDayField() {
		this(null);
	}
	public TimeOfDayField(Date initialTime) {
		super();
		// Index 0 holds the AM string and index 1 the PM string.
		String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();
		AM = amPmStrings[0];
		PM = amPmStrings[1];
		String localPattern = new SimpleDateFormat().toLocalizedPattern(); 
		// A localized pattern containing 'H' means the locale shows hours 0-23, so no AM/PM field
		// is built.
		military = localPattern.indexOf('H') != -1;
		if(military) {
			format = "H:mm";
		}

		// Layout
		setBorder(new JTextField().getBorder());
		setOpaque(true);
		setBackground(Color.white);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Hours run 1-12 in 12-hour mode and 0-23 in 24-hour mode.
		hourField = new NumberField(military ? 0 : 1, military ? 23 : 12);
		add(hourField);
		separator1 = new Separator(" :");
		add(separator1);
		minField = new NumberField(0, 59);
		add(minField);
		separator2 = new Separator(" ");
		add(separator2);
		if(!military) {
			amPmField = new AmPmField();
			add(amPmField);
		}
		// This runs before the document listeners are attached, so the initial fill fires no
		// action events.
		setTime(initialTime);
		
		// Listeners
		hourField.getDocument().addDocumentListener(this);
		minField.getDocument().addDocumentListener(this);
		if(amPmField != null) {
			amPmField.getDocument().addDocumentListener(this);
		}
	}
	
	// Instance Methods
	public void setTime(Date newTime) {
		// A null time means the current time.
		Date time = newTime != null ? newTime : new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// For example, 9:05 PM in 12-hour mode gives "9:05 PM", which setText then splits.
		String text = sdf.format(time);
		setText(text);
	}
	public Date getTime() {
		Date result = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// Only hour, minute and AM/PM are parsed, so the date part of the result is
			// SimpleDateFormat's default; unparseable text yields null.
			result = sdf.parse(getText());
		} catch (ParseException e) {
			result = null;
		}
		return result;
	}
	protected void setText(String time) {
		// Splitting on ':' and space turns "9:05 PM" into "9", "05" and "PM". Fewer tokens than
		// the mode needs makes nextToken throw.
		StringTokenizer st = new StringTokenizer(time, ": ");
		hourField.setText(stripLeadZeros(st.nextToken()));
		minField.setText(st.nextToken());
		if(!military) {
			amPmField.setText(st.nextToken());
		}
	}
	public String getText() {
		String time = hourField.getText();
		time += ":";
		// A one-digit minute is padded, so "9:5" becomes "9:05" before parsing.
		time += addLeadZeros(minField.getText());
		if(!military) {
			time += " ";
			time += amPmField.getText();
		}
		return time;
	}
	/**
	 * For example, "07" becomes "7"; text that is not a number becomes "0".
	 */
	protected String stripLeadZeros(String num) {
		int val = 0;
		try {
			val = Integer.parseInt(num);
		} catch (NumberFormatException e) {
		}
		return val + "";
	}	
	
	/**
	 * For example, "" becomes "00" and "5" becomes "05"; longer text is returned unchanged.
	 */
	public String addLeadZeros(String num) {
    	int len = num.length();
    	if(len == 0) {
    		return "00";
    	} else if(len == 1) {
    		return "0" + num;
    	} else {
    		return num;
    	}
	}	
	
	// Sub-classes
	class NumberField extends JTextField {
		protected int minNum;
		protected int maxNum;
		/**
		 * When autoTab is set, focus moves to the next component as soon as the field holds
		 * maxDigits characters.
		 */
		protected int maxDigits = 2;
		protected boolean autoTab = true;
		public NumberField(int minNum, int maxNum) {
			this.minNum = minNum;
			this.maxNum = maxNum;
			// A fixed 18-pixel width fits two digits; setting the maximum too keeps BoxLayout from
			// stretching the field.
			Dimension d = new Dimension(18, (int)getPreferredSize().getHeight());
			setPreferredSize(d);
			setMaximumSize(d);
			setHorizontalAlignment(JTextField.RIGHT);
			setBorder(null);
			addKeyListener(new KeyHandler());
			// The outer focusGained selects all of the text, so typing replaces the value.
			addFocusListener(TimeOfDayField.this);
			DocumentFilter filter = new DocumentFilter() {
				// This rejects, with a beep, text longer than maxDigits, text that is not an
				// integer (including empty text) and values outside minNum..maxNum. For example,
				// in 12-hour mode "13" and "0" are both refused for the hour.
				protected boolean isValid(String text) {
					if(text.length() > maxDigits) {
						Toolkit.getDefaultToolkit().beep();
						return false;
					}
					try {
						int val = Integer.parseInt(text);
						if(val >= minNum && val <= maxNum) {
							return true;
						} else {
							Toolkit.getDefaultToolkit().beep();
							return false;
						}
					} catch (NumberFormatException e) {
						Toolkit.getDefaultToolkit().beep();
						return false;
					}
				}
				// These characters are dropped silently, without a beep; KeyHandler acts on the
				// matching keys instead.
				protected boolean ignoreIt(String str) {
					if(str.equalsIgnoreCase(AM.charAt(0) + "")) {
						return true;
					}
					if(str.equalsIgnoreCase(PM.charAt(0) + "")) {
						return true;
					}
					if(str.equals(":")) {
						return true;
					}
					if(str.equals("+")) {
						return true;
					}
					if(str.equals("-")) {
						return true;
					}
					return false;
				}
				public void insertString(FilterBypass fb, 
		  								 int offset, 
								 		 String str, 
								 		 AttributeSet attrs) throws BadLocationException {
					if(ignoreIt(str))
						return;
					// The filter builds the text as it would look after the edit and validates
					// that before committing it.
					StringBuffer sb = new StringBuffer(fb.getDocument().getText(0, fb.getDocument().getLength()));
					sb.insert(offset, str);
					if(isValid(sb.toString())) {
						super.insertString(fb, offset, str, attrs);
					    // For example, typing "1" then "1" in the hour field commits "11" and
					    // moves focus on to the minutes.
					    if(autoTab && fb.getDocument().getLength() == maxDigits) {
				        	transferFocus();
					    }
					}
			    }
				public void replace(FilterBypass fb, 
									int offset, 
									int length, 
									String str, 
									AttributeSet attrs) throws BadLocationException{
					if(ignoreIt(str))
						return;
					StringBuffer sb = new StringBuffer(fb.getDocument().getText(0, fb.getDocument().getLength()));
					sb.replace(offset, offset + length, str);
	   				if(isValid(sb.toString())) {
						super.replace(fb, offset, length, str, attrs); 
						if(autoTab && fb.getDocument().getLength() == maxDigits  ) {
				        	transferFocus();
						}
	   				}
			    }
			};
			((AbstractDocument)getDocument()).setDocumentFilter(filter);
		}
		public void increment(){
			delta(1);
		}
		public void decrement(){
			delta(-1);
		}
		/**
		 * Values wrap around at the ends: minute 59 plus 1 gives "00", and hour 1 minus 1 in
		 * 12-hour mode gives 12. Auto-tab is turned off during setText so a two-digit result does
		 * not move focus. Non-numeric or empty text leaves the field unchanged.
		 */
		protected void delta(int delta) {
			try {
				int num = Integer.parseInt(getText());
				num += delta;
				if(num > maxNum) {
					num = minNum;
				} else if (num < minNum) {
					num = maxNum;
				}
				boolean isAutoTabing = getAutoTab();
				setAutoTab(false);
				String text = num + "";
				// Only the minute field is padded; hours are shown without a leading zero.
				if(this == minField) {
					text = addLeadZeros(text);
				}
				setText(text);
				setAutoTab(isAutoTabing);
			} catch(NumberFormatException e){
			}
		}		
		public void setAutoTab(boolean autoTab) {
			this.autoTab = autoTab;
		}
		public boolean getAutoTab() {
			return autoTab;
		}
		/**
		 * This runs when Enter is pressed in the subfield. It first normalizes the field, then
		 * notifies listeners registered on this subfield, using the outer panel as the source and
		 * the full time text as the command.
		 */
		protected void fireActionPerformed() {
        	validateField(this);
            Object[] listeners = listenerList.getListenerList();
            int modifiers = 0;
            AWTEvent currentEvent = EventQueue.getCurrentEvent();
            if (currentEvent instanceof InputEvent) {
                modifiers = ((InputEvent)currentEvent).getModifiers();
            } else if (currentEvent instanceof ActionEvent) {
                modifiers = ((ActionEvent)currentEvent).getModifiers();
            }
            ActionEvent e = new ActionEvent(TimeOfDayField.this,
                                            ActionEvent.ACTION_PERFORMED,
                                            TimeOfDayField.this.getText(),
                                            EventQueue.getMostRecentEventTime(),
                                            modifiers);
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==ActionListener.class) {
                    ((ActionListener)listeners[i+1]).actionPerformed(e);
                }
            }        
		}		
	}
	class AmPmField extends JTextField {
		public AmPmField() {
			// The field is narrower when the locale's AM string is exactly "AM".
			int w = AM.equals("AM") ? 21 : 25;
			Dimension d = new Dimension(w, (int)getPreferredSize().getHeight());
			setPreferredSize(d);
			setMaximumSize(d);
			setHorizontalAlignment(JTextField.CENTER);
			setBorder(null);
			addKeyListener(new KeyHandler());
			addFocusListener(TimeOfDayField.this);
			DocumentFilter filter = new DocumentFilter() {
				// Deletions are ignored, so the text can be replaced but not cleared by the user.
				public void remove(FilterBypass fb, int o, int l) throws BadLocationException{
			    }
				// Any insertion goes through replace over the whole content, so the field holds
				// one AM/PM value at a time.
				public void insertString(FilterBypass fb, int o, String str, AttributeSet a) throws BadLocationException{
	   				replace(fb, 0, fb.getDocument().getLength(), str, a);
			    }
				public void replace(FilterBypass fb, int offset, int length, String str, AttributeSet a) throws BadLocationException{
					if(str.equals(":")) {
						return;
					} else if(str.equals("+")) {
						return;
					} else if(str.equals("-")) {
						return;
					}
	   				// A whole-string match is tried first, then a match on the first letter, so
	   				// typing "p" selects PM. Only the typed character is uppercased. Anything else
	   				// beeps and changes nothing.
	   				if(str.equalsIgnoreCase(AM)) {
	   					super.replace(fb, 0, fb.getDocument().getLength(), AM, a);
		   				return;
	   				}
	   				if(str.equalsIgnoreCase(PM)) {
	   					super.replace(fb, 0, fb.getDocument().getLength(), PM, a);
		   				return;
	   				}
	   				if(Character.toUpperCase(str.charAt(0)) == AM.charAt(0)) {
	   					super.replace(fb, 0, fb.getDocument().getLength(), AM, a);
		   				return;
	   				}
	   				if(Character.toUpperCase(str.charAt(0)) == PM.charAt(0)) {
	   					super.replace(fb, 0, fb.getDocument().getLength(), PM, a);
		   				return;
	   				}
	   				Toolkit.getDefaultToolkit().beep();
			    }
			};
			((AbstractDocument)getDocument()).setDocumentFilter(filter);
		}
		/**
		 * Any text other than the AM string, including empty text, becomes AM.
		 */
		public void toggle() {
			if(getText().equals(AM)) {
				setText(PM);
			} else {
				setText(AM);
			}
		}		
	}	
	class Separator extends JLabel {
		 public Separator(String text) {
			super(text);		 	 
			// Opaque white lets the separator blend with the panel's background.
			setOpaque(true);
			setBackground(Color.white);
		 }
	}
	class KeyHandler extends KeyAdapter {
		/**
		 * Consuming the up and down arrows stops the text field's own bindings for those keys from
		 * also acting.
		 */
		private void consume(KeyEvent e) {
			switch (e.getKeyCode()) {
				case KeyEvent.VK_UP:
				case KeyEvent.VK_DOWN:
					e.consume();
					break;
			}
		}
		public void keyReleased(KeyEvent e) {
			consume(e);
		}
		public void keyPressed(KeyEvent e) {
			consume(e);
			JTextField field = (JTextField)e.getSource();
			switch(e.getKeyCode()) {
				// ':' is typed with the semicolon key on common layouts, so it advances focus
				// around the hour, minute and AM/PM cycle.
				case KeyEvent.VK_SEMICOLON:
					if(field == hourField) {
						// In 24-hour mode there is no AM/PM field, so focus wraps to the hour field.
						minField.requestFocus();
					}
					if(field == minField) {
						(amPmField != null ? (JTextField)amPmField : hourField).requestFocus();
					}
					if(field == amPmField) {
						hourField.requestFocus();
					}
					break;
				// Backspace or left at caret 0 moves to the previous field, wrapping from the hour
				// field to the last field.
				case KeyEvent.VK_BACK_SPACE:
				case KeyEvent.VK_LEFT:
					if(field == amPmField) {
						minField.requestFocus();
					} else if(field.getCaretPosition() == 0) {
						if(field == hourField) { (amPmField != null ? (JTextField)amPmField : minField).requestFocus(); }
						if(field == minField) { hourField.requestFocus(); }
					}
					break;
				case KeyEvent.VK_RIGHT:
					if(field == amPmField) {
						hourField.requestFocus();
					} else if(field.getCaretPosition() == field.getDocument().getLength()) {
						if(field == hourField) { minField.requestFocus(); }
						if(field == minField) { (amPmField != null ? (JTextField)amPmField : hourField).requestFocus(); }
					}
					break;
				case KeyEvent.VK_EQUALS:
					// Shift+'=' is '+'; otherwise fall through only when shifted
					if(!e.isShiftDown()) {
						break;
					}
				case KeyEvent.VK_UP:
				case KeyEvent.VK_ADD:
					if(field instanceof NumberField) {
						((NumberField)field).increment();
					} else if(field instanceof AmPmField) {
						((AmPmField)field).toggle();
					}					
					break;
				case KeyEvent.VK_SUBTRACT:
				case KeyEvent.VK_MINUS:
				case KeyEvent.VK_DOWN:
					if(field instanceof NumberField) {
						((NumberField)field).decrement();
					} else if(field instanceof AmPmField) {
						((AmPmField)field).toggle();
					}					
					break;		
				// In 12-hour mode, pressing A or P in any subfield sets AM or PM; the number-field
				// filter drops the letter itself.
				case KeyEvent.VK_A:
					if(amPmField != null) {
						amPmField.setText(AM);
					}
					break;
				case KeyEvent.VK_P:
					if(amPmField != null) {
						amPmField.setText(PM);
					}
					break;
			}
		}	
	}
	
	// FocusListener
	public void focusGained(FocusEvent e) {
		Object source = e.getSource();
		if(source instanceof JTextField) {
			((JTextField)source).selectAll();
		}
	} 
	/**
	 * Leaving a subfield fills in or pads its value through validateField.
	 */
	public void focusLost(FocusEvent e){
		validateField(e.getSource());
	} 
	/**
	 * An empty hour becomes "12" and an empty minute becomes "00", with auto-tab suspended so
	 * filling does not move focus. A one-digit minute is padded, for example "7" becomes "07".
	 */
	protected void validateField(Object source) {
		if(source instanceof NumberField) {
			NumberField field = (NumberField)source;
			int len = field.getDocument().getLength();
			if(len == 0) {
				boolean isAutoTabing = field.getAutoTab(); 
	        	field.setAutoTab(false);
				if(field == hourField) {
					field.setText("12");
				} else if (field == minField) {
					field.setText("00");
				}
				field.setAutoTab(isAutoTabing);
			} else if(len == 1) {
				if (field == minField) {
					String min = field.getText();
					min = addLeadZeros(min);
					field.setText(min);
				}
			}
		}
	}	
	
	// DocumentListener
	public void changedUpdate(DocumentEvent e) {
	}
	/**
	 * Any insertion or removal in any subfield notifies the panel's action listeners.
	 */
	public void insertUpdate(DocumentEvent e) {
		fireActionPerformed();
	}
	public void removeUpdate(DocumentEvent e) {
		fireActionPerformed();
	}

	// ActionListener Dispatch
	public synchronized void addActionListener(ActionListener l) {
		// These listeners live on the panel's own list and are reached by the panel's
		// fireActionPerformed, not by a subfield's Enter handling.
		listenerList.add(ActionListener.class, l);
	}
    protected void fireActionPerformed() {
        Object[] listeners = listenerList.getListenerList();
        int modifiers = 0;
        AWTEvent currentEvent = EventQueue.getCurrentEvent();
        if (currentEvent instanceof InputEvent) {
            modifiers = ((InputEvent)currentEvent).getModifiers();
        } else if (currentEvent instanceof ActionEvent) {
            modifiers = ((ActionEvent)currentEvent).getModifiers();
        }
        // Unlike the Enter path in a subfield, the command string here is null.
        ActionEvent e = new ActionEvent(TimeOfDayField.this,
                                        ActionEvent.ACTION_PERFORMED,
                                        null,
                                        EventQueue.getMostRecentEventTime(),
                                        modifiers);
        // The listener list stores class/listener pairs, so the loop steps by two from the end,
        // calling the most recently added listener first.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ActionListener.class) {
                ((ActionListener)listeners[i+1]).actionPerformed(e);
            }
        }        
    }	
	
	// Overrides
	public synchronized void addFocusListener(FocusListener l) {
		// Focus listeners are forwarded to the subfields and not registered on the panel itself; a
		// call made before the subfields exist registers nothing.
		if(hourField != null) {
			hourField.addFocusListener(l);
		}	
		if(minField != null) {
			minField.addFocusListener(l);
		}	
		if(amPmField != null) {
			amPmField.addFocusListener(l);
		}
	}
	public void setEnabled(boolean enabled) {
		// Only the parts are enabled or disabled; the panel's own enabled state is not changed.
		if(hourField != null) {
			hourField.setEnabled(enabled);
		}			
		if(separator1 != null) {
			separator1.setEnabled(enabled);
		}			
		if(minField != null) {
			minField.setEnabled(enabled);
		}			
		if(separator2 != null) {
			separator2.setEnabled(enabled);
		}			
		if(amPmField != null) {
			amPmField.setEnabled(enabled);
		}
	}
	public void setFont(Font font) {
		// The null checks are needed because setFont can run during JPanel construction, before
		// the subfields exist.
		if(hourField != null) {
			hourField.setFont(font);
		}
		if(separator1 != null) {
			separator1.setFont(font);
		}
		if(minField != null) {
			minField.setFont(font);
		}
		if(separator2 != null) {
			separator2.setFont(font);
		}
		if(amPmField != null) {
			amPmField.setFont(font);
		}
	}	
}
