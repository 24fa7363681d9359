/*
 * Converts between a count of time units and an hh:mm:ss.ff string, and repairs or checks time
 * strings typed by a user. getTimeString splits the count into hours, minutes and seconds plus a
 * two-place fraction. normalizeTimeString pads a partial entry out to four fields.
 * isValidTimeString accepts only digits and the separators in validFormatChars.
 */
package net.sylerix.ui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TimeUtils {
	/**
	 * Units per second: each division by HNPS in getTimeString yields whole seconds.
	 */
	static final long HNPS = 10000000L;
	/**
	 * Separator set shared by normalizeTimeString and isValidTimeString.
	 */
	static String validFormatChars = ":.;";

	public static String getTimeString(long hns) {
		long hr, min, sec;
        long tmp;
        String fraction;
        
        hr = hns/(HNPS*60*60);
        tmp = hns%(HNPS*60*60);
        min = tmp/(HNPS*60);
        tmp = tmp%(HNPS*60);
        sec = tmp/(HNPS);
        tmp = tmp%(HNPS);
        
        String pattern = "#.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.ROOT));
        fraction = decimalFormat.format(tmp/(double)(HNPS));
        // '#.00' drops the leading zero, so 0.5 formats as '.50'. A remainder of 0.996 s rounds to
        // '1.00' and is carried into seconds: 599,960,000 becomes 00:01:00.00.
        if(fraction.equals("1.00")) {
            fraction = ".00";
            sec++;
            if(sec == 60) {
                sec = 0;
                min++;
                if(min == 60) {
                    min = 0;
                    hr++;
                }
            }
        }
        // Pads each field to at least two digits.
        pattern = "####00";
        decimalFormat = new DecimalFormat(pattern);
        
        return decimalFormat.format(hr) + ":" + decimalFormat.format(min) + ":" + decimalFormat.format(sec) + fraction;
	}
	
	public static String normalizeTimeString(String input, double framerate) {

	    if(input.length() == 0)
	        input = "0";
	    
	    String searchFor = "";

        // A leading or trailing separator gets '00' beside it, so '.5' becomes '00.5'.
        if(validFormatChars.indexOf(input.charAt(0)) != -1)
            input = "00" + input;

        if(validFormatChars.indexOf(input.charAt(input.length()-1)) != -1)
            input = input + "00";

	    for(int i = 0; i < input.length(); i++) {
	        char c = input.charAt(i);
	        if(validFormatChars.indexOf(c) != -1)
	            searchFor += c;
	    }

	    // Missing fields are prepended. With framerate 0, '5:3' becomes '00:5:3.0'.
	    int n = searchFor.length();
	    if (n == 0) {
	        if(framerate == 0) {
	            //hh:mm:ss.s
	            input = "00:00:" + input + ".0";
	        }
	        else {
	            //hh:mm:ss:ff
	            input = "00:00:00:" + input;
	        }
	    }
	    else if (n == 1) {
	        if(framerate == 0 && searchFor.equals(":") ) {
	            //mm:ss.s
                input = "00:" + input + ".0";
	        }
	        else {
	            //hh:mm:ss*
	            input = "00:00:" + input ;
	        }
	    }
	    else if (n == 2) {
            if(searchFor.equals("::")) {
                input = input + ".0";
            }
	        else {
	            input = "00:" + input;
	        }
        }

	    StringBuffer buffer = new StringBuffer(input);
	    int l = 0;
	    // Inserts a zero before each single-digit run that is followed by a separator, so
	    // '00:5:3.0' becomes '00:05:03.0'. A run at the very end is not padded.
	    for(int i = 0; i < buffer.length(); i++) {
	        if (Character.isDigit(buffer.charAt(i)))
	            l++;
	        else {
	            if (l == 1) {
	                buffer.insert(i-1, '0');
	                i++;
	            }
	            l = 0;
	        }
	    }

	    return buffer.toString();
	}

	public static boolean isValidTimeString(String input) {
	    String searchFor = "";
	    
	    for(int i = 0, lastIndex = -1; i < input.length(); i++) {
	        char c = input.charAt(i);

	        if (!Character.isDigit(c) && validFormatChars.indexOf(c) == -1)
	            return false;

	        if (validFormatChars.indexOf(c) != -1) {
	            // Two adjacent separators fail.
	            if (lastIndex != -1 && lastIndex+1 == i)
	                return false;
	            lastIndex = i;
	            searchFor = searchFor + c;
	        }
	    }
	    
        // The separator sequence must occur inside this string. So ':', '::', ':::', '::;' and
        // '::.' pass, and so do pieces such as '.' or ':;'. Input with no separators passes.
        if (searchFor.length() > 0 &&
            "::: ::; ::.".indexOf(searchFor) == -1) {
            return false;
        }

	    return true;
	}

}
