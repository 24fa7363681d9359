/*
 * Plugin contract for browsing a file tree: root and home entries for a protocol, and the children
 * of an entry.
 */
package net.sylerix.flip.engine.plugin;

import net.sylerix.mdml.File;
import net.sylerix.mdml.Protocol;

public interface FileSystemView {
    
    public File[] getRoots(Protocol protocol) throws PluginException;
    public File getHome(Protocol protocol) throws PluginException;
    public File[] getChildren(File parent) throws PluginException;
}
