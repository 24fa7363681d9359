/*
 * Static helpers for the engine control code: a seconds clock, size accounting for a string table,
 * parent-path extraction and packing a four-character code into an int.
 */
package net.sylerix.episode.enginectrl;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class Utils {

    /**
     * Seconds since the epoch, truncated to int.
     */
    public static int time() {
        return (int)(System.currentTimeMillis()/1000);
    }

    static int EndianU32_NtoB(int n) {
        return n;
    }

    static int EndianU32_BtoN(int n) {
        return n;
    }

    static long EndianU64_NtoB(long n) {
        return n;
    }

    static long EndianU64_BtoN(long n) {
        return n;
    }

    /**
     * Starts at 4 and adds each key's and value's length plus 5; e.g. one pair "a" to "bc" gives
     * 4+6+7=17. Non-String keys or values make the casts throw.
     */
    static int getSize(Hashtable args) {
        int size = 4;
        Enumeration it = args.keys();
        while (it.hasMoreElements()) {
            String key = (String)it.nextElement();
            String val = (String)args.get(key);
            size += key.length() + 5;
            size += val.length() + 5;
        }

        return size;
    }

    public static String getParentPath(String subentryname)
    {
        char pathChr = (char)47;
        // Switches the separator to backslash when the name contains one; a name equal to just the
        // separator comes back unchanged, and a name without a parent gives "".
        if(subentryname.indexOf("\\") >= 0)
            pathChr = (char)92;
        if( subentryname.equals((new Character(pathChr)).toString()) == true)
            return subentryname;
        File parentFile = new File(subentryname);
        String parentPath = parentFile.getParent();
        if( parentPath == null )
            parentPath = "";
        return parentPath;
    }

    /**
     * Packs the first four chars with the first in the top byte; fewer than four chars throws.
     */
    static int StrConstToInt(String input)
    {
        return( (input.charAt(0) << 24) + (input.charAt(1) << 16) + (input.charAt(2) << 8) + (input.charAt(3)) );
    }

}
