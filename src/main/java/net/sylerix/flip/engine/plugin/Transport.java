package net.sylerix.flip.engine.plugin;

import net.sylerix.mdml.Action;
import net.sylerix.mdml.Destination;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Source;

/**
 * The Transport interface is a SPI (service provider interface) for
 * proprietary simple file transport protocols.
 */
public interface Transport extends Plugin
{
    /**
     * Return an array of supported protocol and permitted action combinations.
     * @param Source source
     * @param Destination destination
     * @return Protocol array of suported protocol and action combinations
     */
    public Protocol[] getProtocols(Source source, Destination destination);

    /**
     * Copy a source to a destination via a proprietary file system API or via
     * a proprietary transport.
     * @param File file containing the source, destination and job transport parameters
     * @param Action action performed to trigger this transport
     * @exception PluginException if the transport is unsuccessful
     */
    public void transportFile(File file, Action action) throws PluginException;
}
