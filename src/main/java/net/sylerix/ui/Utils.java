package net.sylerix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * Static helpers shared by the console's windows: colours and look, window positions and column
 * widths, widget state, text wrapping and the system browser.
 *
 * Window positions are kept in the local user preferences, per user and window tag, because they
 * belong to this screen rather than to the account on the server. A position is stored as
 * "x,y,width,height", followed by one "|"-separated entry per table holding that table's column
 * widths as "w1,w2,...".
 */
public class Utils
{
	private static Logger UI = Logger.getLogger("net.sylerix.ui");

	/** Background of the windows' content panes, set by setColors. */
	public static Color backColor;

	private static boolean lookAndFeelSet = false;

	public static void setColors()
	{
		// backColor stays null until this has been called.
		backColor = Color.white;
	}

	/**
	 * Sets the platform look once; later calls do nothing.
	 */
	public static void setLookAndFeel()
	{
		if (lookAndFeelSet)
			return;
		// The flag is set before the attempt, so a look that fails to load is not tried again.
		lookAndFeelSet = true;
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			UI.log(Level.WARNING, "unable to set the look and feel", e);
		}
	}

	/**
	 * Whether plug-ins without a licence are left out (true) or shown disabled (false), from the
	 * system preference /net/sylerix/ui hide_unlicensed.
	 */
	public static boolean hideUnlicensed()
	{
		// Read from the system root, not the user's. A missing value counts as false, and so does
		// any text other than "true" in any case.
		return Preferences.systemRoot().node("/net/sylerix/ui").get("hide_unlicensed", "false").equalsIgnoreCase("true");
	}

	public static boolean isMac()
	{
		return System.getProperty("os.name").startsWith("Mac OS");
	}

	/**
	 * Breaks the text with lineSep at the last space before each run of width characters; a word
	 * longer than width is left whole. A lineSep already in the text starts a new line.
	 */
	public static String wrapString(String s, char lineSep, int width)
	{
		if (s == null)
			return null;
		// Only spaces are replaced, so the length never changes and the indices stay valid.
		StringBuffer out = new StringBuffer(s);
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i < out.length(); i++)
		{
			char c = out.charAt(i);
			if (c == lineSep)
			{
				lineStart = i + 1;
				lastSpace = -1;
			}
			else
			{
				if (c == ' ')
					lastSpace = i;
				// A line breaks once it passes width characters. Example: "aa bb cc" with width 4
				// becomes "aa", "bb", "cc" on separate lines.
				if (i - lineStart >= width && lastSpace >= 0)
				{
					out.setCharAt(lastSpace, lineSep);
					lineStart = lastSpace + 1;
					lastSpace = -1;
				}
			}
		}
		return out.toString();
	}

	public static void openURL(String url)
	{
		try
		{
			// A malformed URL is only logged; the caller is not told.
			openURL(new URL(url));
		}
		catch (java.net.MalformedURLException e)
		{
			UI.warning("unable to open " + url + ": " + e);
		}
	}

	/**
	 * Opens the URL in the system browser.
	 */
	public static void openURL(URL url)
	{
		try
		{
			// browse takes a URI; a URL that is not a valid URI ends in the catch below.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(new URI(url.toString()));
			else
				UI.warning("no browser to open " + url);
		}
		catch (Exception e)
		{
			UI.warning("unable to open " + url + ": " + e);
		}
	}

	/**
	 * Link-local (169.254/16) devices need a route on Mac OS, which sets none by itself; other
	 * systems route link-local addresses on their own.
	 */
	public static void addLinkLocalRoute()
	{
		if (!isMac())
			return;
		try
		{
			// waitFor blocks the calling thread until the route command ends.
			Runtime.getRuntime().exec(new String[] { "/sbin/route", "-n", "add", "-net", "169.254.0.0/16", "-interface", "en0" }).waitFor();
		}
		catch (Exception e)
		{
			UI.warning("unable to add the link-local route: " + e);
		}
	}

	//........................................................................
	// Window positions and column widths

	private static Preferences windowNode(String user)
	{
		// A null user maps to the windows node itself, since node("") returns the node it is
		// called on.
		return Preferences.userRoot().node("/net/sylerix/ui/windows").node(user == null ? "" : user);
	}

	public static String[] restoreWindowPos(String user, String tag, Window w)
	{
		return restoreWindowPos(user, tag, w, true);
	}

	/**
	 * Moves the window to its saved place, and gives it its saved size when restoreSize is set.
	 * A place that would put the window outside every screen is not used. Returns the saved
	 * column widths (one entry per table) or null when none are saved.
	 */
	public static String[] restoreWindowPos(String user, String tag, Window w, boolean restoreSize)
	{
		String saved = windowNode(user).get(tag, null);
		if (saved == null)
			return null;
		// The -1 limit keeps trailing empty entries. Example: "0,0,800,600|100,200||" gives four
		// parts, so every table keeps its position.
		String[] parts = saved.split("\\|", -1);
		String[] bounds = parts[0].split(",");
		try
		{
			// Fewer than four numbers or a non-number throws a RuntimeException, which only skips
			// the move. The column widths are still returned.
			Rectangle r = new Rectangle(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]),
										Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]));
			if (!restoreSize)
				r.setSize(w.getSize());
			if (isOnScreen(r))
				w.setBounds(r);
		}
		catch (RuntimeException e)
		{
			UI.fine("unreadable window position " + tag + ": " + saved);
		}
		if (parts.length < 2)
			return null;
		String[] widths = new String[parts.length - 1];
		System.arraycopy(parts, 1, widths, 0, widths.length);
		return widths;
	}

	/**
	 * Whether at least a corner of the rectangle's title-bar area falls on a screen.
	 */
	static boolean isOnScreen(Rectangle r)
	{
		// Checks a strip at most 20 pixels high along the top edge. Example: y = -15 is kept when
		// a screen starts at 0, because the strip reaches y = 5.
		Rectangle top = new Rectangle(r.x, r.y, r.width, Math.min(r.height, 20));
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		for (int i = 0; i < devices.length; i++)
		{
			GraphicsConfiguration gc = devices[i].getDefaultConfiguration();
			if (gc.getBounds().intersects(top))
				return true;
		}
		return false;
	}

	/**
	 * Saves the window's place and size, keeping the column widths saved before.
	 */
	public static void saveWindowPos(String user, String tag, Window w)
	{
		String saved = windowNode(user).get(tag, null);
		String[] widths = null;
		if (saved != null && saved.indexOf('|') >= 0)
			widths = saved.substring(saved.indexOf('|') + 1).split("\\|", -1);
		saveWindowPos(user, tag, w, widths);
	}

	public static void saveWindowPos(String user, String tag, Window w, String[] columnWidths)
	{
		Rectangle r = w.getBounds();
		StringBuffer value = new StringBuffer();
		value.append(r.x).append(',').append(r.y).append(',').append(r.width).append(',').append(r.height);
		if (columnWidths != null)
			for (int i = 0; i < columnWidths.length; i++)
				value.append('|').append(columnWidths[i] == null ? "" : columnWidths[i]);
		Preferences node = windowNode(user);
		node.put(tag, value.toString());
		try
		{
			// The value is written to the backing store now, not at some later point.
			node.flush();
		}
		catch (java.util.prefs.BackingStoreException e)
		{
			UI.warning("unable to save window position " + tag + ": " + e);
		}
	}

	/**
	 * One entry per table: the widths of its shown columns, as "w1,w2,...".
	 */
	public static String[] getColumnWidths(JTable[] tables)
	{
		String[] widths = new String[tables.length];
		for (int i = 0; i < tables.length; i++)
		{
			TableColumnModel columns = tables[i].getColumnModel();
			StringBuffer s = new StringBuffer();
			// Widths follow the view's column order, so a column moved by the user gives its width
			// to whichever column is at that place on restore.
			for (int c = 0; c < columns.getColumnCount(); c++)
			{
				if (c > 0)
					s.append(',');
				s.append(columns.getColumn(c).getWidth());
			}
			widths[i] = s.toString();
		}
		return widths;
	}

	/**
	 * Gives the tables the widths from getColumnWidths. A null array, a missing entry and an
	 * unreadable or non-positive width leave the column as it is.
	 */
	public static void setColumnWidths(JTable[] tables, String[] widths)
	{
		if (widths == null)
			return;
		// Extra tables or extra entries are ignored.
		for (int i = 0; i < tables.length && i < widths.length; i++)
		{
			if (widths[i] == null)
				continue;
			String[] w = widths[i].split(",");
			TableColumnModel columns = tables[i].getColumnModel();
			for (int c = 0; c < columns.getColumnCount() && c < w.length; c++)
			{
				try
				{
					int width = Integer.parseInt(w[c].trim());
					if (width > 0)
						columns.getColumn(c).setPreferredWidth(width);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
	}

	//........................................................................
	// Widgets

	/**
	 * Enables or disables the container and everything in it.
	 */
	public static void setWidgetEnabled(Container container, boolean enabled)
	{
		container.setEnabled(enabled);
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++)
		{
			// Every Swing component is a Container, so nearly all children take this branch, which
			// enables them as well as their contents.
			if (components[i] instanceof Container)
				setWidgetEnabled((Container)components[i], enabled);
			else
				components[i].setEnabled(enabled);
		}
	}

	/**
	 * Makes the text fields in the container read-only or editable, and disables or enables its
	 * buttons and combo boxes, so the values stay readable.
	 */
	public static void setWidgetEditable(Container container, boolean editable)
	{
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++)
		{
			// Checked before Container because text fields, buttons and combo boxes are Containers
			// too. Buttons and combo boxes are not descended into.
			if (components[i] instanceof JTextComponent)
				((JTextComponent)components[i]).setEditable(editable);
			else if (components[i] instanceof AbstractButton || components[i] instanceof JComboBox)
				components[i].setEnabled(editable);
			else if (components[i] instanceof Container)
				setWidgetEditable((Container)components[i], editable);
		}
	}

	/**
	 * The first button in the container with the label, or null.
	 */
	public static JButton getButtonByLabel(Container container, String label)
	{
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++)
		{
			// Searches depth-first in component order; a null label throws.
			if (components[i] instanceof JButton && label.equals(((JButton)components[i]).getText()))
				return (JButton)components[i];
			if (components[i] instanceof Container)
			{
				JButton button = getButtonByLabel((Container)components[i], label);
				if (button != null)
					return button;
			}
		}
		return null;
	}

	public static void changeButtonLabel(Container container, String from, String to)
	{
		JButton button = getButtonByLabel(container, from);
		// Nothing changes when no button has the label.
		if (button != null)
			button.setText(to);
	}
}
