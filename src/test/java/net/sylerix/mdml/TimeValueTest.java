package net.sylerix.mdml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

/**
 * Time values between their string forms, frame counts and 100-ns times, and uuids between text
 * and value, as the editors, the capture dialog and the stages use them.
 */
public class TimeValueTest
{
	@Test
	public void nonDropTimeCodesFramesAndTimes()
	{
		TimeValue hour = new TimeValue("01:00:00:00", 25);
		// One hour at 25 fps is 3600 × 25 = 90000 frames, and its time in 100-ns units is 3600 ×
		// 10,000,000.
		assertEquals(90000, hour.getBinary());
		assertEquals(36000000000L, hour.getTime());
		assertEquals("01:00:00:00@25", hour.toTimeCodeRate());
		assertEquals("01:00:00:01", new TimeValue(90001, 25, false).toTimeCode());

		// 29.97 non-drop counts 30 numbers a second, so its minute is 1800 frames and 60.06 s.
		TimeValue minute = new TimeValue("00:01:00:00", 29.97);
		assertEquals(1800, minute.getBinary());
		// 1800 frames / 29.97 is 60.0600600... s, which is 600,600,600.6 in 100-ns units and is
		// stored as 600600601.
		assertEquals(600600601L, minute.getTime());
		assertFalse(minute.isDropFrame());

		// A time re-expressed at another rate keeps the instant (the rate combo boxes).
		long time = new TimeValue("00:00:10:00", 25).getTime();
		assertEquals("00:00:10:00", new TimeValue(time, 30, false).toTimeCode());
		// Half a second more is 12.5 frames at 25 fps, and it shows as frame 12.
		assertEquals("00:00:10:12", new TimeValue(time + 5000000, 25, false).toTimeCode());
	}

	@Test
	public void dropFrameSkipsTwoNumbersAMinuteButEveryTenth()
	{
		// The semicolon marks drop frame; minute 1 skips ;00 and ;01, so ;02 is frame 1800.
		TimeValue afterMinute = new TimeValue("00:01:00;02", 29.97);
		assertTrue(afterMinute.isDropFrame());
		assertEquals(1800, afterMinute.getBinary());
		assertEquals("00:00:59;29", new TimeValue(1799, 29.97, true).toTimeCode());
		// Ten minutes is 10 × 1800 − 9 × 2 = 17982 frames, because the tenth minute drops nothing.
		assertEquals(17982, new TimeValue("00:10:00;00", 29.97).getBinary());
		assertEquals("00:10:00;00", new TimeValue(17982, 29.97, true).toTimeCode());

		// An hour of drop-frame time code is an hour of clock time.
		TimeValue hour = new TimeValue("01:00:00;00@29.97");
		assertEquals(29.97, hour.getRate(), 0.0);
		// 107892 is 6 × 17982, and 107892 / 29.97 is exactly 3600 s.
		assertEquals(107892, hour.getBinary());
		assertEquals(36000000000L, hour.getTime());

		// The digits the capture device is sent (one frame on from 00:01:59;29).
		TimeValue bumped = new TimeValue(new TimeValue("00:01:59;29", 29.97).getBinary() + 1, 29.97, true);
		assertEquals(0, bumped.getHours());
		assertEquals(2, bumped.getMinutes());
		assertEquals(0, bumped.getSeconds());
		assertEquals(2, bumped.getFrames());

		// At 59.94 four numbers are dropped a minute, so ;04 is frame 60 × 60 = 3600.
		assertEquals(3600, new TimeValue("00:01:00;04", 59.94).getBinary());
	}

	@Test
	public void plainTimeAndBadText()
	{
		// 125,000,000 × 100 ns is 12.5 s.
		assertEquals("00:00:12.500", new TimeValue(125000000L).toString());
		assertEquals(125000000L, new TimeValue("12.5").getTime());
		assertEquals(125000000L, new TimeValue("00:00:12.500").getTime());
		// A null text gives a zero time rather than an error.
		assertEquals(0L, new TimeValue((String)null).getTime());
		// "timecode@rate" as FlipScan builds it, read back in microseconds.
		assertEquals(30030030L, new TimeValue("00:00:30:00@29.97").getTime() / 10);
		try
		{
			new TimeValue("00:0x:10:00", 25);
			fail("bad time code accepted");
		}
		catch (NumberFormatException expected)
		{
		}
	}

	@Test
	public void uuidParseFormatAndCompareWithText() throws ParseException
	{
		Uuid uuid = new Uuid("{4eda51a2-d361-4f2b-bbb1-b3db22f5eb76}");
		assertEquals("{4EDA51A2-D361-4F2B-BBB1-B3DB22F5EB76}", uuid.toString());
		// Braces are optional, and the hex digits are compared without regard to case.
		assertEquals(uuid, new Uuid("4EDA51A2-D361-4f2b-BBB1-B3DB22F5EB76"));
		// equals also accepts a String and compares it as a uuid.
		assertTrue(uuid.equals("{4EDA51A2-D361-4f2b-BBB1-B3DB22F5EB76}"));
		assertFalse(uuid.equals("{4EDA51A2-D361-4f2b-BBB1-B3DB22F5EB77}"));
		// Text that is not a uuid compares unequal instead of throwing.
		assertFalse(uuid.equals("not a uuid"));
		assertEquals("{A44ABDC3-1DA6-4151-BDFF-F46AB34534B1}",
				new Uuid(-1538605629, (short)7590, (short)16721, (short)-16897, 268739111367857L).toString());

		Uuid random = new Uuid();
		assertEquals(random, new Uuid(random.toString()));
		// Two uuids made by the no-argument constructor differ.
		assertFalse(random.equals(new Uuid()));

		// Null, empty, too-short and non-hex text are all rejected with a ParseException.
		for (String bad : new String[] { null, "", "{4EDA51A2-D361-4f2b-BBB1}", "{4EDA51A2-D361-4f2b-BBB1-B3DB22F5EB7G}" })
		{
			try
			{
				new Uuid(bad);
				fail("accepted " + bad);
			}
			catch (ParseException expected)
			{
			}
		}
	}
}
