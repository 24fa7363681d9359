package net.sylerix.flip.engine.plugin.transport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.sylerix.flip.engine.BonjourManager;
import net.sylerix.flip.engine.plugin.FileSystemView;
import net.sylerix.flip.engine.plugin.FileSystemViewExt;
import net.sylerix.flip.engine.plugin.PluginContext;
import net.sylerix.flip.engine.plugin.PluginException;
import net.sylerix.mdml.Connection;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Destination;
import net.sylerix.mdml.File;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Source;

/**
 * The abstract base of the Pipeline transport plugin. Concrete plugin classes extend this class and supply the protocol
 * definition, validation and the local/remote file mapping. It also exposes the roots and children of the RTSP services
 * found through Bonjour as a browsable file system.
 */
public abstract class Pipeline implements FileSystemView, FileSystemViewExt {
  /**
   * Shared by every Pipeline instance and synchronized so the static stream calls can read it
   * while a transport thread writes it; entries are never removed in the code shown.
   */
  private static Map pipelineTransportMap = Collections.synchronizedMap(new HashMap());

  public static final String LICENSE = "STREAMING";

  /**
   * Returns false whenever anything throws, including when no transport is registered under uuid,
   * because the null cast then fails on the call.
   */
  public static boolean StartStream(String uuid) {
    try {
      ((PipelineTransport)pipelineTransportMap.get(uuid)).StartStream();
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Same contract as StartStream: false for an unknown uuid or any failure, true otherwise.
   */
  public static boolean StopStream(String uuid) {
    try {
      ((PipelineTransport)pipelineTransportMap.get(uuid)).StopStream();
    } catch (Exception ex) {
      return false;
    }
    return true;
  }


  PluginContext context = null;

  /**
   * Initializes a Flip compliant plugin. With the given {@link net.sylerix.flip.engine.plugin.PluginContext}, Flip exposes
   * the plugin to a variety of context-specific services.
   * @param context A reference to the plugin's employer.
   * @throws PluginException If the context is null.
   */
  public void init(PluginContext context) throws PluginException {
    // Without a context, later logging, store lookup and version reporting would fail, so it is
    // rejected up front.
    if (context == null) {
      throw new PluginException("Null context");
    }
    this.context = context;
  }

  /**
   * Terminates a Flip compliant plugin. Nothing is released here.
   */
  public void destroy() {
  }



  /**
   * Returns a list of protocols supported by this plugin.
   * @param source The protocol's source {@link net.sylerix.mdml.Source}.
   * @param destination The protocol's {@link net.sylerix.mdml.Destination}.
   * @return An array of supported protocols.
   */
  public abstract Protocol[] getProtocols(Source source, Destination destination);

  /**
   * Validates the protocol of the specified file.
   * @param file A file in the transport context.
   * @throws net.sylerix.flip.engine.plugin.PluginException This is the standard plugin framework exception that includes a
   * text description indicating the specific cause of the failure.
   */
  public abstract void validate(File file) throws PluginException;

  /**
   * Gets a local file parser from the specified file.
   * @param file A file in the transport context.
   * @return A local file parser for the file on the local machine.
   * @throws net.sylerix.flip.engine.plugin.PluginException This is the standard plugin framework exception that includes a
   * text description indicating the specific cause of the failure.
   */
  protected abstract FileParser getLocal(File file) throws PluginException;

  /**
   * Gets the remote of the specified file.
   * @param file A file in the transport context.
   * @return The remote file path.
   * @throws net.sylerix.flip.engine.plugin.PluginException This is the standard plugin framework exception that includes a
   * text description indicating the specific cause of the failure.
   */
  protected abstract String getRemote(File file) throws PluginException;

  /**
   * Sets fields in the given file after having transported.
   * @param file A file in the transport context.
   * @param local A local file parser for the file on the local machine.
   * @param remote The remote file path.
   * @throws PluginException This is the standard plugin framework exception that includes a text description indicating the
   * specific cause of the failure.
   */
  protected abstract void transportComplete(File file, FileParser local, String remote) throws PluginException;

  /**
   * Bundles calls to validate and getRemote, delegates to getLocal, and hands the serialized
   * {@link net.sylerix.mdml.Content} to a pipeline transport, waiting until the file has started.
   * File fields are set by transportComplete.
   * @param uuid The key of the file in the table; its parent key locates the content.
   * @param path Not used.
   * @param messages A hashtable providing access to all {@link net.sylerix.mdml.Message}s
   * and {@link net.sylerix.mdml.Content} in the context of the file.
   * @throws net.sylerix.flip.engine.plugin.PluginException This is the standard plugin framework exception that includes a
   * text description indicating the specific cause of the failure.
   */
  public void transportFile(String uuid, String path, Hashtable messages) throws PluginException {
    File file = (File)messages.get(uuid);
    validate(file);
    // Called only for its exceptions here; the value is requested again after the transport
    // starts.
    getRemote(file);
    FileParser local = getLocal(file);
    PipelineTransport transport = null;
    try {
      transport = new PipelineTransport();
      // The content key is the file key without its last segment, e.g.
      // "/message[1]/content[1]/file[2]" gives "/message[1]/content[1]"; a key with no slash
      // throws and is reported as a plugin failure.
      String contentPath = uuid.substring(0, uuid.lastIndexOf("/"));
      Content content = (Content)messages.get(contentPath);
      String message = content.serialize();
      transport.SetContent(message);
      transport.Transport(local.getPath());
      // Only transports that ask for automation are registered, keyed by the job message uuid so
      // StartStream and StopStream can reach them later.
      if (transport.NeedsAutomation() != 0) {
        context.log("Pipeline transport requests automation");
        Message jobMessage = (Message)messages.get("/message[1]");
        pipelineTransportMap.put(jobMessage.getUuid(), transport);
      }
      // Polls once a second with no time limit; the method returns only after the transport
      // reports the file has started or an exception ends the wait.
      while (transport.IsFileStarted() == 0) {
        Thread.sleep(1000L);
      }
    } catch (Exception ex) {
      // "Unknown" is kept when the failure came before the transport existed; otherwise its own
      // error text is used and it is terminated before rethrowing.
      String s = "Unknown";
      if (transport != null) {
        s = transport.get_Error();
        transport.Terminate();
      }
      throw new PluginException(ex, s);
    }
    String host = null;
    Protocol protocol = file.getProtocol();
    if (protocol != null) {
      Connection connection = protocol.getConnection();
      if (connection != null) {
        host = connection.getParameterValue("path");
      }
    }
    // Ensures a trailing slash before conversion, e.g. "server/share" becomes "\\server\share\"
    // after the next two steps; a missing path gives "\\".
    String prefix = host != null ? (!host.endsWith("/") ? host + "/" : host) : "";
    String slashed = prefix.replace('/', '\\');
    String unc = !slashed.startsWith("\\\\") ? "\\\\" + slashed : slashed;
    try {
      transportComplete(file, local, getRemote(file));
    } catch (Exception ex) {
      throw new PluginException(ex);
    }
  }



  /**
   * Gets the File roots as defined by BonjourManager.getRtspServices().
   */
  public File[] getRoots(Protocol protocol) throws PluginException {
    try {
      // Each entry maps a service name to a String array whose second element becomes the root's
      // user data; a shorter array fails and is rethrown as a plugin exception.
      Map root = BonjourManager.getBonjourManager().getRtspServices();
      int count = root.size();
      // No services yields null rather than an empty array; getHome checks for both.
      if (count <= 0) {
        return null;
      }
      File[] files = new File[count];
      Iterator interator = root.entrySet().iterator();
      for (int i = 0; i < count; i++) {
        files[i] = new File();
        Map.Entry entry = (Map.Entry) interator.next();
        String key = (String) entry.getKey();
        // The trailing slash marks a root directory; getChildren strips it before appending
        // entries.
        files[i].setPath(key + "/");
        files[i].setType("directory");
        String[] value = (String[]) entry.getValue();
        files[i].setUserData(value[1]);
      }
      return files;
    } catch(Exception ex) {
      context.debug("getRoots: ", ex);
      throw new PluginException(ex);
    }
  }

  /**
   * Gets a single home file. If multiple roots are provided, the first is returned here.
   */
  public File getHome(Protocol protocol) throws PluginException {
    // Map iteration order decides which root is first, so the home root is not fixed across calls.
    File[] files = getRoots(protocol);
    if (files == null || files.length == 0) {
      return null;
    }
    return files[0];
  }

  /**
   * Gets the contents of a directory: a fixed list of stream format entries under the path of the given file.
   * @param file A File that encapsulates a root or a directory, as specified by getRoots or getHome.
   * @return A File array of the format entries.
   * @throws net.sylerix.flip.engine.plugin.PluginException This is the standard plugin framework exception that
   * includes a text description indicating the specific cause of the failure.
   * @see net.sylerix.flip.engine.plugin.FileSystemViewExt
   */
  public File[] getChildren(File file) throws PluginException {
    try {
      String parent = file.getPath();
      // Only one trailing slash is removed, so "svc/" becomes "svc" and children read "svc/DV".
      if (parent.endsWith("/")) {
        parent = parent.substring(0, parent.lastIndexOf("/"));
      }
      Vector list = new Vector();
      file.getUserData();
      // The array size must match the six names assigned below, or the loop would meet null
      // entries or the assignments would overflow.
      String[] names = new String[6];
      int k = 0;
      names[k++] = "DV";
      names[k++] = "DVCPRO";
      names[k++] = "IMX30";
      names[k++] = "IMX40";
      names[k++] = "IMX50";
      names[k++] = "MPEG2-MASTER";
      for (int i = 0; i < names.length; i++) {
        File child = new File();
        child.setPath(parent+"/"+names[i]);
        child.setType("file");
        list.addElement(child);
      }
      File[] files = new File[list.size()];
      list.copyInto(files);
      return files;
    } catch(Exception ex) {
      context.debug("getChildren: ", ex);
      throw new PluginException(ex);
    }
  }

  /**
   * Always reports false, so callers never treat a destination as already present.
   */
  public boolean exists(File file) throws PluginException {
    return false;
  }

  public void preTransport(File file) throws PluginException {
  }

  public void postTransport(File file) throws PluginException {
  }
}
