/*
 * Declares a single no-argument kill operation for implementing objects.
 */
package net.sylerix.util;

public interface IKillable
{
	public void kill();
}
