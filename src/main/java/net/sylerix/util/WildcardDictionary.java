package net.sylerix.util;

import java.util.Vector;

/**
 *  This class implements a Dictionary that is good for searching with
 *  wildcards.  (Its primary function is dictionary.get(String, boolean) by which
 *  you can specify if the search should be case sensitive or not).<br><br>
 *
 *  Strings can contain wildcards (*,?), or in-string alternate "or"s (|), and an
 *  alternative may start with (~) to be compared case insensitive.<br><br>
 *
 *  Example Key Strings:<br>
 *  "abc*"		-	any string that begins with "abc"<br>
 *  "ab?"		-	any 3 char string that starts with "ab"<br>
 *  "~abc"	-	"abc" in any letter case<br>
 *  "mp4|wmv|mpeg"	-	any of 3 strings (mp4 wmv mpeg)...<br><br>
 *
 *  There is no thread-sync'ing of the dictionary because it is NOT intended for
 *  thread-sync'd operation in the first place.
 *
 */

public class WildcardDictionary extends Dictionary
//
{
/**
 * Returns the value of the first object whose wildcard key matches the given text.
 * Match is done case sensitive.
 *
 * @param key Object the text to match against the keys of this dictionary
 *
 * @return Object the value of the object
 */
@Override
public Object get(Object key)
{
	// Plain get is always case sensitive unless a pattern alternative starts with '~'.
	return get(key, true);
}

/**
 * Returns the value of the first object whose wildcard key matches the given text.
 *
 * @param key Object the text to match against the keys of this dictionary
 * @param caseSensitive boolean
 *
 * @return Object the value of the object
 */
public Object get(Object key, boolean caseSensitive)
{
	if (!(key instanceof String)) return null;
	String strKey = (String)key;
	
	for (int i = 0; i < keys.size(); ++i) {
		// Here the argument is the text and each stored key is the pattern; the first match in
		// insertion order wins.
		if(match(strKey, (String)keys.elementAt(i), caseSensitive)) {
			return values.elementAt(i);
		}
	}
	
	return null;
}

/**
 * Returns the array of objects that match as wildcard search against the
 * objects in this container.
 *
 * @param key Object the pattern
 *
 * @return Object[] that contains all of the values of the object in this
 * dictionary that match the key with wildcards.
 */
public Object[] getAll(Object key)
{
	return getAll(key, true);
}

/**
 * Returns the array of objects that match as wildcard search against the
 * objects in this container.
 *
 * @param key Object the pattern
 * @param caseSensitive boolean
 *
 * @return Object[] that contains all of the values of the object in this
 * dictionary that match the key with wildcards.
 */
public Object[] getAll(Object key, boolean caseSensitive)
{
	Vector v = new Vector();

	if (key instanceof String) {
		String strKey = (String)key;
		for (int i = 0; i < keys.size(); ++i) {
			// Argument order is reversed from get: the stored keys are the text and the argument
			// is the pattern.
			if(match((String)keys.elementAt(i), strKey, caseSensitive)) {
				v.addElement(values.elementAt(i));
			}
		}
	}
	
	Object[] rslt = new Object[v.size()];
	v.copyInto(rslt);
	return rslt;
}

// This is a recursive routine

/**
 * Determines whether a key with wildcards matches a conventional key.
 *
 * @param key String text to match
 * @param pattern String the test pattern (with wildcards)
 * @param caseSensitive boolean
 *
 * @return boolean true if a match is made.
 */
public boolean match(String key, String pattern, boolean caseSensitive)
{
	int pi = 0; // starting pointer of pattern
	boolean callerCaseSensitive = caseSensitive;
	while(true) {

		// a leading '~' makes this alternative case insensitive
		if(pi < pattern.length() && pattern.charAt(pi) == '~') {
			caseSensitive = false;
			++pi;
			continue;
		}

		int ki = 0;
		boolean keyEnd = false;
		boolean patternEnd = false;
		while (true) {
			if (ki >= key.length()) keyEnd = true;
			if (pi >= pattern.length() ||
				pattern.charAt(pi) == '|') patternEnd = true;
			if (keyEnd && patternEnd) return true;
			if (patternEnd || (keyEnd && pattern.charAt(pi) != '*')) break;
			char pc = pattern.charAt(pi);
			char kc = keyEnd ? 0 : key.charAt(ki);
			if(pc == '?') {
				++pi; ++ki;
				continue;
			}
			if(pc == '*') {
				++pi;
				int ni = pattern.indexOf('|', pi);
				if(ni == -1) ni = pattern.length();
				// Suffixes are tried longest last down to the empty one, so '*' can match zero or
				// more characters; only the current alternative is passed on.
				for(int i = key.length(); i >= ki; --i) {
					if(match(key.substring(i), pattern.substring(pi, ni), caseSensitive)) return true;
				}
				break;
			}
			if(caseSensitive) {
				if(pc != kc) break;
			}
			else {
				pc = Character.toLowerCase(pc);
				kc = Character.toLowerCase(kc);
				if(pc != kc) break;
			}
			++ki; ++pi;
		}

		// this alternative failed, move on to the next one
		pi = pattern.indexOf('|', pi);
		if(pi == -1) return false;
		// Case sensitivity resets to the caller's setting for each alternative, so '~' affects
		// only the alternative it starts.
		caseSensitive = callerCaseSensitive;
		++pi;
	}
}

} // end class WildcardDictionary
