package net.sylerix.ui;

import java.awt.Dimension;

import javax.swing.JTextArea;

/**
 * Multi-line wrapped text label
 */
class MultiLinePrompt extends JTextArea
{
	/**
	 * Constructor
	 * @param text text of label
	 */
	public MultiLinePrompt(String text)
	{
		this(text, 300);
	}

	/**
	 * Constructor
	 * @param text text of label
	 * @param width width of prompt in pixels
	 */
	public MultiLinePrompt(String text, int width)
	{
		super(text);

		setLineWrap(true);
		setOpaque(false);
		setEditable(false);
		setWrapStyleWord(true);
		setRequestFocusEnabled(false);

		// Estimates characters per line from 75% of the column width; e.g. 400 characters at 8 px
		// columns (6 px used) over 300 px gives 8 + 1 = 9 rows.
		int columnWidth = (int)(getColumnWidth()*0.75);
		// The +1 keeps at least one row for short or empty text; a null text would throw here.
		int lineCount = ((text.length()*columnWidth)/width) + 1;

		setPreferredSize(new Dimension(width,
					       lineCount * getRowHeight()));
	}
}
