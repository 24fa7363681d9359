package net.sylerix.mdml;

/**
 * Receives the progress of Element.upgrade: a line per change, and counts of the changes made and
 * of the nodes visited.
 */
public interface UpgradeProgress
{
	/**
	 * Receives one line of text for each change made during an upgrade.
	 */
	public void recordChange(String change);

	public void updateChangeCount(int increment);

	public void updateNodeCount(int increment);
}
