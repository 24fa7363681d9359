/*
 * Lets an object be resized to a value and report the change through a writer.
 */
package net.sylerix.util;

import java.io.PrintWriter;

public interface Adjustable {
     public void adjust(int value, PrintWriter writer);
}
