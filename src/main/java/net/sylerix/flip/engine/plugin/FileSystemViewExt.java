/*
 * Optional plugin extension that reports whether a given file exists.
 */
package net.sylerix.flip.engine.plugin;

import net.sylerix.mdml.File;

public interface FileSystemViewExt {
    public boolean exists(File file) throws PluginException;

}
