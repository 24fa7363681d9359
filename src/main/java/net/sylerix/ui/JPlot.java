package net.sylerix.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A simple x/y line plot: data sets of points, each point drawn joined to the one before it when
 * asked, inside a frame with axis labels and labelled y ticks. The x range follows the data; the
 * y range is set by the caller (or follows the data when never set).
 */
public class JPlot extends JPanel
{
	/**
	 * Data set n is drawn in COLORS[n % 5], so the sixth set reuses red.
	 */
	private static final Color[] COLORS = { Color.red, Color.blue, new Color(0x008000), Color.magenta, Color.orange };

	private String xLabel = null;
	private String yLabel = null;
	private String marksStyle = "none";
	private boolean yRangeSet = false;
	private double yMin = 0.0, yMax = 0.0;
	private boolean hasPoints = false;
	private double xMin = 0.0, xMax = 0.0;
	private Vector yTickLabels = new Vector();
	private Vector yTickPositions = new Vector();
	/** One Vector of double[] { x, y, connected } per data set. */
	private Vector dataSets = new Vector();

	public JPlot()
	{
		setBackground(Color.white);
	}

	/**
	 * The size given here is also the size the plot asks a layout for.
	 */
	public void setSize(int width, int height)
	{
		setPreferredSize(new Dimension(width, height));
		super.setSize(width, height);
	}

	public void setXLabel(String label)
	{
		xLabel = label;
		repaint();
	}

	public void setYLabel(String label)
	{
		yLabel = label;
		repaint();
	}

	public void setYRange(double min, double max)
	{
		yMin = min;
		yMax = max;
		yRangeSet = true;
		repaint();
	}

	public void addYTick(String label, double position)
	{
		yTickLabels.addElement(label);
		yTickPositions.addElement(new Double(position));
		repaint();
	}

	/**
	 * "none" draws no mark at the points; any other style a small dot.
	 */
	public void setMarksStyle(String style)
	{
		marksStyle = style;
		repaint();
	}

	/**
	 * Adds a point to the data set; connected joins it to the set's previous point with a line.
	 */
	public synchronized void addPoint(int dataset, double x, double y, boolean connected)
	{
		// Skipped indexes get empty sets, which still take a colour; a negative index fails at
		// elementAt.
		while (dataSets.size() <= dataset)
			dataSets.addElement(new Vector());
		((Vector)dataSets.elementAt(dataset)).addElement(new double[] { x, y, connected ? 1.0 : 0.0 });
		// The first point sets both ends, so the range only includes the starting 0.0 if the data
		// does.
		if (!hasPoints || x < xMin)
			xMin = x;
		if (!hasPoints || x > xMax)
			xMax = x;
		// After setYRange the data no longer moves the y range; a later setYRange replaces a range
		// taken from earlier points.
		if (!yRangeSet)
		{
			if (!hasPoints || y < yMin)
				yMin = y;
			if (!hasPoints || y > yMax)
				yMax = y;
		}
		hasPoints = true;
		repaint();
	}

	protected synchronized void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		FontMetrics fm = g.getFontMetrics();
		int lineHeight = fm.getHeight();

		int tickWidth = 0;
		for (int i = 0; i < yTickLabels.size(); i++)
			tickWidth = Math.max(tickWidth, fm.stringWidth((String)yTickLabels.elementAt(i)));

		// Room on the left for the rotated y label and the tick labels, below for the x ticks and
		// x label.
		int left = lineHeight + tickWidth + 10;
		int right = 10;
		int top = 10;
		int bottom = 2 * lineHeight + 10;
		int w = getWidth() - left - right;
		int h = getHeight() - top - bottom;
		if (w <= 0 || h <= 0)
			return;

		double x0 = xMin, x1 = xMax;
		// Equal ends would divide by zero below, so the span is widened to 1: all x at 5 gives 5
		// to 6.
		if (x1 <= x0)
			x1 = x0 + 1.0;
		double y0 = yMin, y1 = yMax;
		if (y1 <= y0)
			y1 = y0 + 1.0;

		g.setColor(Color.black);
		g.drawRect(left, top, w, h);

		// y ticks, as given
		for (int i = 0; i < yTickPositions.size(); i++)
		{
			double pos = ((Double)yTickPositions.elementAt(i)).doubleValue();
			if (pos < y0 || pos > y1)
				continue;
			// Screen y grows downwards, so the value is measured up from the bottom edge: with y0
			// 0, y1 10 and h 200, a tick at 5 lands 100 pixels above it.
			int py = top + h - (int)Math.round((pos - y0) / (y1 - y0) * h);
			g.drawLine(left, py, left + 5, py);
			String label = (String)yTickLabels.elementAt(i);
			g.drawString(label, left - 4 - fm.stringWidth(label), py + fm.getAscent() / 2);
		}

		// x ticks: the ends of the range and three between
		for (int i = 0; i <= 4; i++)
		{
			// Quarters of the range: 0 to 10 gives 0, 2.5, 5, 7.5 and 10.
			double value = x0 + (x1 - x0) * i / 4;
			int px = left + (int)Math.round((double)w * i / 4);
			g.drawLine(px, top + h, px, top + h - 5);
			String label = formatTick(value);
			// Centred under the tick, but kept inside the plot's width.
			int lx = Math.min(px - fm.stringWidth(label) / 2, getWidth() - fm.stringWidth(label) - 1);
			g.drawString(label, lx, top + h + fm.getAscent() + 2);
		}

		if (xLabel != null)
			g.drawString(xLabel, left + (w - fm.stringWidth(xLabel)) / 2, top + h + lineHeight + fm.getAscent() + 4);
		if (yLabel != null)
		{
			// The copy carries the rotation, so later drawing on g is not rotated.
			Graphics2D g2 = (Graphics2D)g.create();
			// After the quarter turn the text runs upwards from this point, which is half its
			// width below the middle of the frame, so the label ends up centred.
			g2.translate(fm.getAscent(), top + (h + fm.stringWidth(yLabel)) / 2);
			g2.transform(AffineTransform.getRotateInstance(-Math.PI / 2));
			g2.drawString(yLabel, 0, 0);
			g2.dispose();
		}

		// Clipped to the inside of the frame, with its origin at (left + 1, top + 1); the - 1 in
		// the point coordinates below is that offset.
		Graphics clip = g.create(left + 1, top + 1, w - 1, h - 1);
		for (int set = 0; set < dataSets.size(); set++)
		{
			clip.setColor(COLORS[set % COLORS.length]);
			Vector points = (Vector)dataSets.elementAt(set);
			int lastX = 0, lastY = 0;
			for (int i = 0; i < points.size(); i++)
			{
				double[] point = (double[])points.elementAt(i);
				int px = (int)Math.round((point[0] - x0) / (x1 - x0) * w) - 1;
				int py = h - (int)Math.round((point[1] - y0) / (y1 - y0) * h) - 1;
				// The first point of a set is never joined, whatever its flag.
				if (i > 0 && point[2] != 0.0)
					clip.drawLine(lastX, lastY, px, py);
				if (!"none".equalsIgnoreCase(marksStyle))
					clip.fillRect(px - 1, py - 1, 3, 3);
				lastX = px;
				lastY = py;
			}
		}
		clip.dispose();
	}

	private static String formatTick(double value)
	{
		// Whole values print without a decimal point; others keep up to three decimals, e.g. 2.5
		// gives "2.5" and 1/3 gives "0.333".
		if (value == Math.rint(value))
			return Long.toString((long)value);
		return new java.text.DecimalFormat("0.###").format(value);
	}
}
