package net.sylerix.ui;

import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Monitor;

/**
 * Factory class container for a user instance
 */
public class Monitors {
	/** the factory we are associated with */
	public Factory factory;

	public Monitors(Factory factory) {
		this.factory = factory;
	}

	/**
	 * Get a list of monitors that are attached to the pipeline
	 * @return The array of monitors
	 */
	public Monitor[] getMonitors() {
		// Reads the factory each call, so the result reflects later additions and removals.
		return factory.getMonitors();
	}

	/**
	 * Display string for tree node for this category
	 */
	@Override
	public String toString() {
		// Used as the label of this category's tree node.
		return "Monitors";
	}

}
