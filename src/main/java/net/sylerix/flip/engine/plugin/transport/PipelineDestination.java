/*
 * Supplies the Pipeline destination protocol and the hooks that Pipeline.transportFile calls in
 * this order: validate, getRemote, getLocal, and then transportComplete once the transport has
 * started. The local target is a uniquely named file in the store directory, and the remote is the
 * file's own path. On completion the file points at the local copy, loses its protocol and gets a
 * new uuid.
 */
package net.sylerix.flip.engine.plugin.transport;

import net.sylerix.flip.engine.plugin.PluginException;
import net.sylerix.flip.engine.plugin.ThreadSafeTransport;
import net.sylerix.mdml.Connection;
import net.sylerix.mdml.Destination;
import net.sylerix.mdml.File;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Source;
import net.sylerix.mdml.Store;
import net.sylerix.mdml.URLParser;

/**
 * A pull transport for Pipeline destinations.
 */
public class PipelineDestination extends Pipeline implements ThreadSafeTransport {
  
  /**
   * Returns a list of protocols supported by this plugin: the single Pipeline destination protocol.
   */
  public Protocol[] getProtocols(Source source, Destination destination) {
    // Each call takes a fresh protocol from the given destination and returns it as the only
    // element of the array.
    Protocol protocol = destination.addProtocol();
    protocol.setType("Pipeline");
    protocol.setRole("DESTINATION");
    protocol.setName("Pipeline");
    protocol.setSeperator("/");
    Connection conn = protocol.newConnection();
    conn.setType("pull");
    conn.setName("");
    Parameter parm = conn.addParameter("path", "file", "Default Folder", "");
    // Set the parms style so the browser works
    parm.setAttribute("file-select", "path");

    // The server name is added under the path parameter, not under the connection.
    parm.addParameter("servername", "text", "Server Name / IP Address", "");

    Private priv = protocol.newPrivate("net.sylerix");
    // The context is set by init, so calling this before init throws a NullPointerException.
    priv.addParameter("version", "Version", context.getVersion());
    priv.addParameter("license", "License", "STREAMING");
    return new Protocol[] { protocol };
  }

  public void validate(File file) throws PluginException {
    Protocol protocol = file.getProtocol();
    // The null checks run before the type check so that isType is never called on a missing
    // protocol; a wrong-type protocol with no connection is reported as a missing connection.
    if (protocol ==  null) {
      throw new PluginException("Transport protocol not specified");
    }
    Connection connection = protocol.getConnection();
    if (connection ==  null) {
      throw new PluginException("Transport connection not specified");
    }
    if (!protocol.isType("Pipeline")) {
      throw new PluginException("Incorrect transport protocol");
    }
  }

  protected FileParser getLocal(File file) throws PluginException {
    try {
      Store store = file.getStore();
      java.io.File directory = context.getStorePath(store);
      URLParser parser = new URLParser(file.getPath());
      // The name comes from the base of the file's URL path, made unique inside the store
      // directory; any failure here is wrapped in a PluginException.
      return FileParser.newUnique(directory.getPath(), parser.getBase(), "tifo");
    } catch (Exception ex) {
      throw new PluginException(ex);
    }
  }

  protected String getRemote(File file) throws PluginException {
    // transportFile calls this twice, once before the transport and again when passing the result
    // to transportComplete.
    return file.getPath();
  }

  protected void transportComplete(File file, FileParser local, String remote) throws PluginException {
    file.setFile(local);
    Protocol protocol = file.getProtocol();
    // The local parser is attached first, then the protocol is detached, and only then is a new
    // uuid assigned.
    file.removeChild(protocol);
    file.assignUuid();
  }

}
