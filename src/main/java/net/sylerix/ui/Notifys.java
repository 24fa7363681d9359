package net.sylerix.ui;

import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Notify;

/**
 * Factory class container for a user instance
 */
public class Notifys {
	/** the factory we are associated with */
	public Factory factory;

	public Notifys(Factory factory) {
		this.factory = factory;
	}

	/**
	 * Get a list of notifys that are attached to the pipeline
	 * @return The array of notifys
	 */
	public Notify[] getNotifys() {
		// Read fresh from the factory on every call.
		return factory.getNotifys();
	}

	/**
	 * Display string for tree node for this category
	 */
	@Override
	public String toString() {
		// Label of this category's tree node.
		return "Notifications";
	}

}
