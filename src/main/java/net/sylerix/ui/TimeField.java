/*
 * A Swing panel that edits a timecode as four numeric text fields joined by separator labels:
 * three two-digit fields capped at 59, then a frames field or a three-digit milliseconds field.
 * Each field's document filter rejects text that is not a small enough integer and moves focus on
 * once the field is full. The panel listens for focus on every field, selecting the text on entry
 * and zero-padding it on exit, and a key handler moves between fields. setText splits a string on
 * ':', ';' or '.', and getText joins the fields again, so the last separator label carries the
 * drop-frame or fractional mode. The constructor builds all four fields before calling setRate,
 * which writes the frames field's limit.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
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

public class TimeField extends JPanel implements FocusListener  {

    /**
     * True when the last field holds milliseconds after a '.' separator; setRate then leaves that
     * field's limit at 999.
     */
    boolean frac = false;
    protected TcNumTextField field1 = null;
    protected TcNumTextField field2 = null;
    protected TcNumTextField field3 = null;
    protected TcNumTextField field4 = null;
    /**
     * Label between field3 and field4; getText reads its text, so changing it changes the produced
     * timecode.
     */
    private Separator fieldSeparator;

    /**
     * A fixed-width field whose filter admits only integer text of at most digits characters that
     * is no greater than maxNum.
     */
    class TcNumTextField extends JTextField {

        private int maxNum;
        private int digits;

        public int getDigits() {
            return digits;
        }

        public void setMaxNum(final int aMaxNum) {
            maxNum = aMaxNum;
        }

        public TcNumTextField(final int aMaxNum, final int digits) {
            this.maxNum = aMaxNum;
            this.digits = digits;
            // Width is about 8.6 pixels per digit: 2 digits gives round(17.2) = 17, and 3 digits
            // gives round(25.8) = 26.
            final int w = (int) (Math.round(digits * 8.6));
            final Dimension dim = new Dimension(w,
                    (int) getPreferredSize().getHeight());

            this.setPreferredSize(dim);
            // The same maximum size keeps the X-axis BoxLayout from stretching the field.
            this.setMaximumSize(dim);
            this.setHorizontalAlignment(CENTER);
            // No border, because the enclosing panel draws one text-field border around all four
            // fields.
            this.setBorder(null);
            addKeyListener(new KeyHandler());
            // The outer panel listens, so its focusGained and focusLost handle every field.
            addFocusListener(TimeField.this);

            final TcDocFilter filter = new TcDocFilter();
            ((AbstractDocument) (getDocument())).setDocumentFilter(filter);
        }

        class TcDocFilter extends DocumentFilter {

            /**
             * Beeps and rejects the text when it is longer than digits, fails to parse (including
             * an empty string), or exceeds maxNum. For example, with maxNum 29, typing '3' after
             * '5' gives "53", which is rejected.
             */
            protected boolean isValid(final String str) {
                if (str.length() > digits) {
                    Toolkit.getDefaultToolkit().beep();
                    return false;
                }

                try {
                    final int num = Integer.parseInt(str);
                    if (num <= maxNum) {
                        return true;
                    } else {
                        Toolkit.getDefaultToolkit().beep();
                        return false;
                    }

                } catch (NumberFormatException nfe) {
                    Toolkit.getDefaultToolkit().beep();
                    return false;
                }
            }

            @Override
            public void insertString(final FilterBypass fb,
                    final int offset,
                    final String string,
                    final AttributeSet attr)
                    throws BadLocationException {

                // Separator characters are dropped without a beep; the key handler acts on those
                // keys instead.
                if ((string.equals(":")) || (string.equals(";")) || (string.equals("."))) {
                    return;
                }

                // Validates the text as it would read after the insert, not just the inserted
                // piece.
                final StringBuffer buffer = new StringBuffer(fb.getDocument().getText(0, fb.getDocument().getLength()));
                buffer.insert(offset, string);
                if (isValid(buffer.toString())) {
                    super.insertString(fb, offset, string, attr);
                    // The isFocusOwner check means text set by program does not move focus; only
                    // typing that fills the field does.
                    if ((isFocusOwner()) && (fb.getDocument().getLength() == digits)) {
                        transferFocus();
                    }
                }
            }

            @Override
            public void replace(final FilterBypass fb,
                    final int offset,
                    final int length,
                    final String text,
                    final AttributeSet attrs)
                    throws BadLocationException {

                if ((text.equals(":")) || (text.equals(";")) || (text.equals("."))) {
                    return;
                }

                final StringBuffer buffer = new StringBuffer(fb.getDocument().getText(0, fb.getDocument().getLength()));
                // Example: with "5" fully selected, typing '7' calls replace(0, 1, "7"), giving
                // "7" to validate.
                buffer.replace(offset, offset + length, text);

                if (isValid(buffer.toString())) {
                    super.replace(fb, offset, length, text, attrs);
                    if ((isFocusOwner()) && (fb.getDocument().getLength() == digits)) {
                        transferFocus();
                    }
                }
            }
        }
    }

    class Separator extends JLabel {

        /**
         * A one-character opaque white label matching the panel background.
         */
        public Separator(final char c) {
            super("" + c);
            setOpaque(true);
            this.setBackground(Color.white);
        }
    }

    /**
     * aText may be null; ';' in it selects drop-frame and '.' selects milliseconds.
     */
    public TimeField(final String aText, double frameRate) {
        super();

        // Takes a default JTextField border so the panel looks like a single text field.
        this.setBorder(( (new JTextField()).getBorder()));
        this.setOpaque(true);
        this.setBackground(Color.white);

        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        final boolean dropFrame = (((aText != null) && (aText.indexOf(";") != -1)) ? true : false);
        frac = (((aText != null) && (aText.indexOf(".") != -1)) ? true : false);
        field1 = new TcNumTextField(59, 2);
        field2 = new TcNumTextField(59, 2);
        field3 = new TcNumTextField(59, 2);

        if (frac) {
            field4 = new TcNumTextField(999, 3); // always fixed length (ms)
        } else {
            field4 = new TcNumTextField(29, 2);  // frames
        }


        // Drop-frame needs one of the three fractional rates, so any other rate is snapped by its
        // rounded value: 60 gives 59.94, 24 gives 23.976, and anything else (such as 25 or 30)
        // gives 29.97.
        if ((dropFrame) && ((frameRate != 29.97) && (frameRate != 59.94) && (frameRate != 23.976))) {
            final int rounded = (int) (Math.round(frameRate));
            if (rounded == 60) {
                frameRate = 59.94;
            } else if (rounded == 24) {
                frameRate = 23.976;
            } else {
                frameRate = 29.97;
            }
        }
        setRate(frameRate);
        char separator = ':';

        // '.' takes precedence over ';' when both appear.
        if (frac) {
            separator = '.';
        } else if (dropFrame) {
            separator = ';';
        }

        this.add(field1);
        this.add(new Separator(':'));
        this.add(field2);
        this.add(new Separator(':'));
        this.add(field3);
        this.add(fieldSeparator = new Separator(separator));
        this.add(field4);

        // With null text, the fields start empty.
        if (aText != null) {
            this.setText(aText);
        }
    }

    /**
     * Round-trips through getText and setText, so the normalized string must still split into four
     * numeric tokens.
     */
    public void normalize(final double rate) {
        setText(TimeUtils.normalizeTimeString(getText(), rate));
    }

    /**
     * The frames field's maximum is the rounded rate minus one: 29.97 gives 29, 23.976 gives 23,
     * and a rate of 0 is treated as 30, giving 29.
     */
    public void setRate(final double framerate) {
        if (frac) {
            return;
        }
        double aFramerate = framerate;

        if (aFramerate == 0) {
            aFramerate = 30;
        }
        final int max = ((int) (Math.round(aFramerate) - 1));
        field4.setMaxNum(max);
    }

    /**
     * Needs at least four tokens, or nextToken throws NoSuchElementException; extra tokens are
     * ignored. Each token goes through the field's filter, so a rejected token beeps and leaves
     * that field as it was.
     */
    public void setText(String string) {
        // drop anything from '@' on
        if (string.indexOf('@') > -1) {
            string = string.substring(0, string.indexOf('@'));
        }

        // Consecutive delimiters count as one. Example: "01:02:03;04" gives 01, 02, 03, 04 with
        // separator ';'.
        final StringTokenizer tokens = new StringTokenizer(string, ":;.", false);
        field1.setText(tokens.nextToken());
        field2.setText(tokens.nextToken());
        field3.setText(tokens.nextToken());
        field4.setText(tokens.nextToken());
        final boolean dropFrame = ((string.indexOf(";") != -1) ? true : false);

        frac = ((string.indexOf(".") != -1) ? true : false);
        char separator = ':';

        if (frac) {
            separator = '.';
        } else if (dropFrame) {
            separator = ';';
        }

        fieldSeparator.setText("" + separator);
    }

    /**
     * The first two separators are always ':'. Example: fields 10, 20, 30, 500 with a '.' label
     * give "10:20:30.500".
     */
    public String getText() {
        final String t1 = field1.getText();
        final String t2 = field2.getText();
        final String t3 = field3.getText();
        final String t4 = field4.getText();

        return t1 + ":" + t2 + ":" + t3 + fieldSeparator.getText() + t4;
    }

    /**
     * Enter in any field fires the listener. The null checks cover calls made before the fields
     * exist.
     */
    public synchronized void addActionListener(final java.awt.event.ActionListener l) {
        if (field1 != null) {
            field1.addActionListener(l);
        }
        if (field2 != null) {
            field2.addActionListener(l);
        }
        if (field3 != null) {
            field3.addActionListener(l);
        }
        if (field4 != null) {
            field4.addActionListener(l);
        }
    }

    /**
     * Listeners go to each field rather than the panel, so moving between fields fires lost and
     * gained events.
     */
    @Override
    public synchronized void addFocusListener(final java.awt.event.FocusListener l) {
        if (field1 != null) {
            field1.addFocusListener(l);
        }
        if (field2 != null) {
            field2.addFocusListener(l);
        }
        if (field3 != null) {
            field3.addFocusListener(l);
        }
        if (field4 != null) {
            field4.addFocusListener(l);
        }
    }

    /**
     * Every edit to any field, including setText and the padding done in focusLost, notifies the
     * listener.
     */
    public void addDocumentListener(final DocumentListener listener) {
        if (field1 != null) {
            field1.getDocument().addDocumentListener(listener);
        }
        if (field2 != null) {
            field2.getDocument().addDocumentListener(listener);
        }
        if (field3 != null) {
            field3.getDocument().addDocumentListener(listener);
        }
        if (field4 != null) {
            field4.getDocument().addDocumentListener(listener);
        }
    }

    /**
     * Only the fields change state; super.setEnabled is not called, so the panel's own flag stays
     * as it was.
     */
    @Override
    public void setEnabled(final boolean b) {
        if (field1 != null) {
            field1.setEnabled(b);
        }
        if (field2 != null) {
            field2.setEnabled(b);
        }
        if (field3 != null) {
            field3.setEnabled(b);
        }
        if (field4 != null) {
            field4.setEnabled(b);
        }

    }

    /**
     * The look and feel can set a font during the JPanel constructor, before the fields are built;
     * the null checks cover that call.
     */
    @Override
    public void setFont(final Font f) {
        if (field1 != null) {
            field1.setFont(f);
        }
        if (field2 != null) {
            field2.setFont(f);
        }
        if (field3 != null) {
            field3.setFont(f);
        }
        if (field4 != null) {
            field4.setFont(f);
        }

    }

    /**
     * Selecting everything on entry lets typing replace the whole value.
     */
    @Override
    public void focusGained(final FocusEvent fe) {
        final Object obj = fe.getSource();
        if (obj instanceof TcNumTextField) {
            final TcNumTextField field = (TcNumTextField) obj;
            field.selectAll();
        }
    }

    /**
     * An empty field becomes "0", then short text is left-padded to the field's width: "5" becomes
     * "05", and "7" in the milliseconds field becomes "007".
     */
    @Override
    public void focusLost(final FocusEvent fe) {
        final Object obj = fe.getSource();
        if (obj instanceof TcNumTextField) {
            final TcNumTextField field = (TcNumTextField) obj;
            if (field.getDocument().getLength() == 0) {
                field.setText("0");
            }
            Integer.parseInt(field.getText());

            if (field.getText().length() < field.getDigits()) {
                String str = field.getText();
                while (str.length() < field.getDigits()) {
                    str = "0" + str;
                }
                field.setText(str);
            }
        }
    }

    // ------------------ event handler -----------------------------------
    class KeyHandler extends KeyAdapter {

        /**
         * Navigation wraps around, so field1 and field4 are neighbours both ways.
         */
        @Override
        public void keyPressed(final KeyEvent evt) {
            final JTextField field = (JTextField) evt.getSource();
            switch (evt.getKeyCode()) {
                case KeyEvent.VK_BACK_SPACE:
                case KeyEvent.VK_LEFT:
                    // Backspace or left arrow at the start of a field moves to the previous field;
                    // from field1 it goes to field4.
                    if (field.getCaretPosition() == 0) {
                        if (field == field1) {
                            field4.requestFocus();
                        }
                        if (field == field2) {
                            field1.requestFocus();
                        }
                        if (field == field3) {
                            field2.requestFocus();
                        }
                        if (field == field4) {
                            field3.requestFocus();
                        }
                    }
                    break;
                case KeyEvent.VK_RIGHT:
                    // Right arrow at the end of the text moves to the next field, whatever the
                    // caret position in the target.
                    if (field.getCaretPosition() == field.getDocument().getLength()) {
                        if (field == field1) {
                            field2.requestFocus();
                        }
                        if (field == field2) {
                            field3.requestFocus();
                        }
                        if (field == field3) {
                            field4.requestFocus();
                        }
                        if (field == field4) {
                            field1.requestFocus();
                        }
                    }
                    break;
                // Period moves on whatever the caret position; the typed '.' itself is dropped by
                // the filter.
                case KeyEvent.VK_PERIOD:
                case KeyEvent.VK_DECIMAL:
                    if (field == field1) {
                        field2.requestFocus();
                    }
                    if (field == field2) {
                        field3.requestFocus();
                    }
                    if (field == field3) {
                        field4.requestFocus();
                    }
                    if (field == field4) {
                        field1.requestFocus();
                    }

                    break;
                case KeyEvent.VK_SEMICOLON:
                    // Shift with semicolon (a colon on common layouts) sets ':', and plain
                    // semicolon sets ';'.
                    final boolean shift = (evt.getModifiers() & InputEvent.SHIFT_MASK) != 0;
                    fieldSeparator.setText(shift ? ":" : ";");

                    // Posts a synthetic lost event, then a gained event, for the same field to the
                    // system queue. The panel's padding and select-all, and any added focus
                    // listeners, run after the key event finishes, in that order.
                    final FocusEvent focusLost =
                            new FocusEvent(field, FocusEvent.FOCUS_LOST, false, null);

                    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(focusLost);
                    final FocusEvent focusGained =
                            new FocusEvent(field, FocusEvent.FOCUS_GAINED, false, null);
                    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(focusGained);

                    break;
                default:
                    break;
            }
        }
    }
}
