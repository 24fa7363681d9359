/*
 * Declares one operation that accepts any object for the implementer to queue.
 */
package net.sylerix.util;

public interface Queueable
{
	 public void queue(Object target);
}
