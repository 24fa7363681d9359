package net.sylerix.ui;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;

import net.sylerix.mdml.Parameter;

import org.junit.After;
import org.junit.Test;

/**
 * The time and date editors of job submission and parameters keep the value they were given in a
 * locale that writes times on a 24-hour clock and dates day first.
 */
public class EditorTest
{
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale()
	{
		Locale.setDefault(locale);
	}

	@Test
	public void midnightHourInATwentyFourHourLocale()
	{
		Locale.setDefault(Locale.GERMANY);
		Calendar calendar = Calendar.getInstance();
		// Hour 0 at 00:30 has to survive a 24-hour clock.
		calendar.set(2026, Calendar.DECEMBER, 13, 0, 30, 0);
		// The set call leaves the current milliseconds, so they are zeroed to make the expected
		// time whole seconds.
		calendar.set(Calendar.MILLISECOND, 0);
		assertEquals(calendar.getTime(), new TimeDateEditor(calendar.getTime()).getTime());
	}

	@Test
	public void storedDateInADayFirstLocale() throws Exception
	{
		Locale.setDefault(Locale.UK);
		// Day first, this date is 3 April; losing focus must write it back without swapping day
		// and month.
		Parameter parameter = new Parameter("<air name=\"Air date\" type=\"date\">03/04/2021</air>");
		new DateParameterEditor(null, parameter).focusLost(null);
		assertEquals("03/04/2021", parameter.getValue());
	}
}
