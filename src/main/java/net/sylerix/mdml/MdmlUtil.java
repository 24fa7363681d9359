package net.sylerix.mdml;

/**
 * Helpers of the MDML model.
 */
public class MdmlUtil
{
	/**
	 * Compares dotted version strings part by part, numerically where both parts are numbers (so
	 * "6.10" is newer than "6.9"), a missing part counting as 0 and null as older than any
	 * version. The result is below, at or above 0 as version1 is older than, the same as or newer
	 * than version2.
	 */
	public static int compareVersions(String version1, String version2)
	{
		if (version1 == null || version2 == null)
			return (version1 == null ? 0 : 1) - (version2 == null ? 0 : 1);
		String[] a = version1.trim().split("\\."), b = version2.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
			// Non-numeric parts compare as strings, so "1.b" is newer than "1.a" but "1.10a" is
			// older than "1.9a"; "1.0" equals "1".
			int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (c != 0)
				return c;
		}
		return 0;
	}
}
