package net.sylerix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The rules of the console's helpers: window places and column widths kept per user and window,
 * and the wrapping of long messages.
 */
public class UtilsTest
{
	/**
	 * The user name is unique on each run, so saved places never meet a real user's or an earlier
	 * run's.
	 */
	private final String user = "utilstest" + System.nanoTime();

	@After
	public void removeSaved() throws Exception
	{
		// Drops everything the test saved under its user, so no preferences outlive the run.
		Preferences.userRoot().node("/net/sylerix/ui/windows/" + user).removeNode();
	}

	@Test
	public void windowPlaceAndColumnWidthsComeBack()
	{
		// A JFrame cannot be made without a display, so the test is skipped rather than failed.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		JFrame frame = new JFrame();
		try
		{
			frame.setBounds(20, 30, 400, 300);
			Utils.saveWindowPos(user, "jobs", frame, new String[] { "80,120", "60" });

			// Saving without widths keeps the saved ones.
			frame.setBounds(25, 35, 410, 310);
			Utils.saveWindowPos(user, "jobs", frame);

			JFrame other = new JFrame();
			other.setBounds(0, 0, 100, 100);
			assertArrayEquals(new String[] { "80,120", "60" }, Utils.restoreWindowPos(user, "jobs", other));
			assertEquals(new Rectangle(25, 35, 410, 310), other.getBounds());

			// Without the size flag only the place is restored.
			other.setBounds(0, 0, 100, 100);
			Utils.restoreWindowPos(user, "jobs", other, false);
			assertEquals(new Rectangle(25, 35, 100, 100), other.getBounds());

			// A place off every screen is not used; nothing saved leaves the window as it is.
			frame.setBounds(-20000, -20000, 400, 300);
			Utils.saveWindowPos(user, "submit", frame);
			// The saved place lies on no screen, so nothing is restored and null comes back.
			assertNull(Utils.restoreWindowPos(user, "submit", other));
			assertNull(Utils.restoreWindowPos(user, "never", other));
			assertEquals(new Point(25, 35), other.getLocation());
			other.dispose();
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void columnWidthsApplyPerTable()
	{
		JTable first = new JTable(1, 3);
		JTable second = new JTable(1, 2);
		first.getColumnModel().getColumn(0).setWidth(90);
		first.getColumnModel().getColumn(1).setWidth(40);
		first.getColumnModel().getColumn(2).setWidth(200);
		second.getColumnModel().getColumn(0).setWidth(30);
		second.getColumnModel().getColumn(1).setWidth(25);
		assertArrayEquals(new String[] { "90,40,200", "30,25" }, Utils.getColumnWidths(new JTable[] { first, second }));

		// Unreadable, non-positive and missing widths leave the column alone; no saved widths
		// change nothing.
		Utils.setColumnWidths(new JTable[] { first, second }, null);
		Utils.setColumnWidths(new JTable[] { first, second }, new String[] { "50,x,0" });
		assertEquals(50, first.getColumnModel().getColumn(0).getPreferredWidth());
		// 75 is the default width of a TableColumn: "x" cannot be read and 0 is not positive, so
		// both columns keep it.
		assertEquals(75, first.getColumnModel().getColumn(1).getPreferredWidth());
		assertEquals(75, first.getColumnModel().getColumn(2).getPreferredWidth());
		// Only one width string was given, so the second table has none and stays at the default.
		assertEquals(75, second.getColumnModel().getColumn(0).getPreferredWidth());
	}

	@Test
	public void wrapBreaksAtTheLastSpaceBeforeTheWidth()
	{
		// At width 8, the last space at or before column 8 is the one after "two", so the break
		// goes there.
		assertEquals("one two\nthree", Utils.wrapString("one two three", '\n', 8));
		// A word longer than the width stays whole; an existing separator starts a new line.
		assertEquals("abcdefghijkl\nmn", Utils.wrapString("abcdefghijkl mn", '\n', 5));
		assertEquals("ab|cd ef", Utils.wrapString("ab|cd ef", '|', 5));
		assertEquals("short", Utils.wrapString("short", '\n', 60));
	}
}
