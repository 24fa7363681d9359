package net.sylerix.mdml;

/**
 * A time with a frame rate, as held by time parameters, durations and time codes. The time is kept
 * in 100-nanosecond units (10,000,000 per second).
 *
 * Frame counts (getBinary) and SMPTE time codes are read and written at the rate. A time code
 * counts round(rate) frames per second ("hh:mm:ss:ff"). In drop-frame mode ("hh:mm:ss;ff") at
 * 29.97 or 59.94 the frame numbers 0 and 1 (0 to 3 at 59.94) of every minute are skipped, except
 * every tenth minute, so that the time code keeps to the clock. Rate 0 means plain time; frames
 * are then counted at 30 per second, as TimeField does.
 *
 * Text read: "hh:mm:ss:ff", "hh:mm:ss;ff", "hh:mm:ss.fff" (seconds with a decimal fraction), plain
 * seconds such as "12.5", each optionally followed by "@rate" as toTimeCodeRate writes it. Other
 * text throws NumberFormatException.
 */
public class TimeValue
{
	private static final double HNPS = 10000000.0;

	private long time;
	private double rate;
	private boolean dropFrame;

	public TimeValue(long time, double rate, boolean dropFrame)
	{
		this.time = time;
		this.rate = rate;
		this.dropFrame = dropFrame;
	}

	public TimeValue(long time)
	{
		this(time, 0.0, false);
	}

	/** The time of frame number frames (counted from 0) at rate. */
	public TimeValue(int frames, double rate, boolean dropFrame)
	{
		// Frame 3 at 29.97 is 3 × 10,000,000 / 29.97, which rounds to 1,001,001 units.
		this(Math.round(frames * HNPS / fps(rate)), rate, dropFrame);
	}

	public TimeValue(int frames)
	{
		this(frames, 0.0, false);
	}

	/** A null text is time 0. */
	public TimeValue(String text)
	{
		this(text, 0.0);
	}

	/** An "@rate" in the text takes the place of rate. */
	public TimeValue(String text, double rate)
	{
		// Trimmed first so that surrounding blanks never reach the number parsers.
		text = text == null ? "0" : text.trim();
		int at = text.indexOf('@');
		if (at > -1)
		{
			// A malformed rate after the @ throws NumberFormatException.
			rate = Double.parseDouble(text.substring(at + 1));
			text = text.substring(0, at);
		}
		this.rate = rate;
		// Any semicolon turns on drop-frame, even in text that holds seconds with a fraction.
		this.dropFrame = text.indexOf(';') > -1;

		int dot = text.lastIndexOf('.');
		String[] fields = text.split("[:;]", -1);
		// A dot after the last separator means seconds with a fraction: "00:00:12.5" is 12 + 0.5
		// s, or 125,000,000 units. The "0" prefix makes ".5" parse as 0.5.
		if (dot > Math.max(text.lastIndexOf(':'), text.lastIndexOf(';')))
			time = Math.round((seconds(text.substring(0, dot)) + Double.parseDouble("0" + text.substring(dot))) * HNPS);
		else if (fields.length == 4)
			time = Math.round(frames(Long.parseLong(fields[0]), Long.parseLong(fields[1]), Long.parseLong(fields[2]),
					Long.parseLong(fields[3])) * HNPS / fps(rate));
		else
			time = Math.round(seconds(text) * HNPS);
	}

	/** Whole seconds of "[[hh:]mm:]ss". */
	private static long seconds(String text)
	{
		String[] fields = text.split("[:;]", -1);
		// More fields than hh:mm:ss are rejected, and so is any field that is not numeric.
		if (fields.length > 3)
			throw new NumberFormatException("Bad time: " + text);
		long seconds = 0;
		for (int i = 0; i < fields.length; i++)
			seconds = seconds * 60 + Long.parseLong(fields[i]);
		return seconds;
	}

	/** The frames per second that frames are counted at. */
	private static double fps(double rate)
	{
		// A rate of 0 or below counts 30 frames per second.
		return rate > 0.0 ? rate : 30.0;
	}

	/** The frames per second a time code counts. */
	private int nominal()
	{
		return (int)Math.round(fps(rate));
	}

	/** The frame numbers skipped each minute in drop-frame mode. */
	private int dropped()
	{
		int n = nominal();
		// Rate 0 also rounds to 30, so drop-frame without a rate drops 2 per minute. A nominal 30
		// drops 2, 60 drops 4, and any other rate drops none.
		return dropFrame && (n == 30 || n == 60) ? n / 15 : 0;
	}

	/** The frame number of a time code. */
	private long frames(long hours, long minutes, long seconds, long frames)
	{
		long totalMinutes = hours * 60 + minutes;
		// At 29.97 drop-frame, 00:01:00;02 is 60 × 30 + 2 − 2 × (1 − 0) = 1,800.
		return (hours * 3600 + minutes * 60 + seconds) * nominal() + frames - dropped() * (totalMinutes - totalMinutes / 10);
	}

	/** Hours, minutes, seconds and frames of the time code. */
	private int[] timeCode()
	{
		int n = nominal(), d = dropped();
		long f = getBinary();
		if (d > 0)
		{
			// At 29.97 there are 17,982 frames per ten minutes and 1,798 per minute after the
			// first.
			long perTenMinutes = n * 600 - 9 * d, perMinute = n * 60 - d, rest = f % perTenMinutes;
			// Adds back the skipped numbers: frame 1,800 gains 2 and reads 00:01:00;02.
			f += 9 * d * (f / perTenMinutes) + (rest > d ? d * ((rest - d) / perMinute) : 0);
		}
		// Hours are not wrapped at 24.
		return new int[] { (int)(f / (3600L * n)), (int)(f / (60 * n) % 60), (int)(f / n % 60), (int)(f % n) };
	}

	/** The time in 100-nanosecond units. */
	public long getTime()
	{
		return time;
	}

	public double getRate()
	{
		return rate;
	}

	public boolean isDropFrame()
	{
		return dropFrame;
	}

	/**
	 * The number (counted from 0) of the frame showing at the time at the rate. Half a time unit
	 * is added, as the time of a frame is rounded to whole units.
	 */
	public int getBinary()
	{
		// Without the half unit, the rounded-down time of frame 3 could fall just short and floor
		// to 2.
		return (int)Math.floor((time + 0.5) * fps(rate) / HNPS);
	}

	public int getHours()
	{
		return timeCode()[0];
	}

	public int getMinutes()
	{
		return timeCode()[1];
	}

	public int getSeconds()
	{
		return timeCode()[2];
	}

	public int getFrames()
	{
		return timeCode()[3];
	}

	/** "hh:mm:ss:ff", or "hh:mm:ss;ff" in drop-frame mode. */
	public String toTimeCode()
	{
		int[] t = timeCode();
		return String.format("%02d:%02d:%02d%s%02d", t[0], t[1], t[2], dropFrame ? ";" : ":", t[3]);
	}

	/** The time code and its rate, e.g. "01:00:00;00@29.97". */
	public String toTimeCodeRate()
	{
		// Whole rates are written without ".0", e.g. "@25"; the string constructor reads either
		// form back.
		return toTimeCode() + "@" + (rate == Math.rint(rate) ? Long.toString((long)rate) : Double.toString(rate));
	}

	/** The plain time "hh:mm:ss.mmm", e.g. "00:00:12.500". */
	public String toString()
	{
		// Rounded to milliseconds: 125,000,000 units is 12,500 ms. Hours are not wrapped at 24.
		long ms = Math.round(time / 10000.0);
		return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}
}
