package net.sylerix.flip.engine.plugin;

import net.sylerix.mdml.Message;

/**
 * The Notify interface is a SPI (service provider interface)
 * engine notifier extension. It is to be implemented by FlipFactory 
 * plugins designed to add notification functionality to FlipFactory.
 */
public interface Notify extends Plugin
{

	/**
     * Return the array of Notify instances.
	 * @return Notify[] array of Notify instances, or null
	 */
    public net.sylerix.mdml.Notify[] getNotifys();

	/**
	 * Send a notification for a message via a notifier plugin.
     * @param message message the notification is about
     * @param notify notify instance for this plugin invocation
	 */
    public void notifyMessage(Message message, net.sylerix.mdml.Notify notify) throws PluginException;

}
