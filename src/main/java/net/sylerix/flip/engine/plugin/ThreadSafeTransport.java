package net.sylerix.flip.engine.plugin;

import java.util.Hashtable;

import net.sylerix.mdml.Destination;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Source;

/**
 * The ThreadSafeTransport interface is a SPI (service provider interface) for
 * proprietary simple file transport protocols.
 */
public interface ThreadSafeTransport extends Plugin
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
     * @param sourcePath Path containing at least protocol, domain path, etc.
     * @param destinationPath Path containing at least protocol, domain path, etc.
     * @param properties transport session properties.
     * @exception PluginException if the transport is unsuccessful
     */
    public void transportFile(String sourcePath,
                              String destinationPath,
                              Hashtable properties)
        throws PluginException;

    /**
     * Called prior to transportFile.
     * @param File file
     * @exception PluginException
     */
    public void preTransport(File file) throws PluginException;

    /**
     * Called after transportFile.
     * @param File file
     * @exception PluginException
     */
    public void postTransport(File file) throws PluginException;

}
