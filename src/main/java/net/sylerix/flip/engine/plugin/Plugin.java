package net.sylerix.flip.engine.plugin;

/**
 * The Plugin base interface.
 */
public interface Plugin
{
	/**
	 * Initialize the plugin implementation. The user-defined
     * configuration parameters are communicated
     * via a plugin-specific PluginContext object.
     * @param PluginContext plugin context instance
     * @exception PluginException exception, e.g., if a configuration parameter
     * is missing
	 */
    public void init(PluginContext context) throws PluginException;

	/**
	 * Destroy the plugin implementation prior to the
     * engine shutdown.
	 */
    public void destroy();
}
