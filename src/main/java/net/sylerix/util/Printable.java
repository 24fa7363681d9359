/*
 * Lets an object write a description of itself to a PrintWriter.
 */
package net.sylerix.util;

import java.io.PrintWriter;

public interface Printable {
     public void print( PrintWriter writer );
}
