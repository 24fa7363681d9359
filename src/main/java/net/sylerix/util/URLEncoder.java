/*
 * Percent-encodes text for URLs and builds file URLs from local or UNC paths, using %20 for spaces
 * in both.
 */
package net.sylerix.util;

public class URLEncoder {
    public static String encode( String val ) {
        // The one-argument JDK encoder uses the platform default charset and turns spaces into
        // '+'; a literal '+' comes out as %2B, so every '+' left stands for a space: "a b+c"
        // becomes "a%20b%2Bc".
        val = java.net.URLEncoder.encode(val);
        if ( val.indexOf( '+' ) >= 0 ) {
            StringBuffer buf = new StringBuffer(val.length() + 15);
            for ( int i = 0; i < val.length(); i++) {
                char c = val.charAt( i );
                if ( c == '+') {
                    buf.append( "%20" );
                } else {
                    buf.append( c );
                }
            }
            val = buf.toString();
        }
        return val;
    }

    public static String createFileURL( String filePath ) {
        StringBuffer buf = new StringBuffer( filePath.length() + 20 );
        if ( filePath.startsWith( "\\\\" ) ) {
            buf.append( "file:" );
        } else {
            buf.append( "file:///" );
        }
        for ( int i = 0; i < filePath.length(); i++ ) {
            char c = filePath.charAt(i);
            if ( c == '\\' ) {
                buf.append( "/" );
            } else if ( c == ' ' ) {
                buf.append( "%20" );
            } else {
                buf.append( c );
            }
        }
        return buf.toString();
    }
}
