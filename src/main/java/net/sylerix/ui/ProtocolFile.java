/*
 * Presents a file reached through a Protocol as a java.io.File so Swing file choosers can show it.
 * Path, type, size, time and user data are copied in at construction and served from fields. Path
 * pieces are split on the protocol's separator, or the local one when there is no protocol. Only a
 * locally running application with a drive-letter path consults the real disk, while mkdir, mkdirs
 * and delete report failure and list returns an empty array.
 */
package net.sylerix.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import net.sylerix.mdml.Protocol;

public class ProtocolFile extends File {
//====================================================================
//  Variables
//====================================================================
  private Protocol protocol = null;
  private String path;
  private String userData;
  private boolean directory = false;
  private long size = 0L;
  private long modified = 0L;
  /**
   * This machine's separator (a local file) unless a protocol supplies its own.
   */
  private String slash = File.separator;
  
//====================================================================
//  Methods
//====================================================================
  public ProtocolFile(net.sylerix.mdml.File file, Protocol protocol) {
    // Uses the protocol given by the caller; the next constructor takes the file's own protocol
    // instead.
    super(file.getPath());
    this.protocol = protocol;
    if (protocol != null) {
      slash = protocol.getSeperator();}
    this.path = file.getPath();
    this.directory = file.isType("directory");
    size = file.getSize();
    modified = file.getModified();
    userData = file.getUserData();
  }
  
  public ProtocolFile(net.sylerix.mdml.File file) {
    super(file.getPath());
    protocol = file.getProtocol();
    if (protocol != null) {
      slash = protocol.getSeperator();}
    this.path = file.getPath();
    this.directory = file.isType("directory");
    size = file.getSize();
    modified = file.getModified();
    userData = file.getUserData();
  }
  
  /**
   * With a forward-slash separator, backslashes become forward slashes; then every "//" pair is
   * deleted from the stored path, while the File superclass keeps the argument unchanged.
   */
  public ProtocolFile(String path, boolean directory, Protocol protocol) {
    super(path);
    this.protocol = protocol;
    if (protocol != null) {
      slash = protocol.getSeperator();}
    
    if (slash.equals("/")) path = path.replace('\\', slash.charAt(0));
    
    this.path = path.replaceAll("//", "");
    this.directory = directory;
  }
  
  public String getSeperator(){
    return slash;
  }
  
  /**
   * Text after the last separator, or the whole path when there is none; "/media/clip.mov" gives
   * "clip.mov".
   */
  public String getName() {
    int i = path.lastIndexOf(slash);
    if (i == -1) {
      return path;
    }
    return path.substring(i + 1, path.length());
  }
  
  /**
   * File name up to its first dot: "dir/clip.final.mov" gives "clip".
   */
  public String getRoot(){
    String s = getAbsolutePath();
    int i = s.lastIndexOf(slash);
    int i2 = s.indexOf(".", i + 1);
    if (i2 == -1) i2 = s.length();
    return s.substring(i+1, i2);
  }
  
  /**
   * File name up to its last dot, ignoring dots in directory names: "dir/clip.final.mov" gives
   * "clip.final", and "dir.v2/clip" gives "clip".
   */
  public String getBase() {
    String s = getAbsolutePath();
    int i = s.lastIndexOf(slash);
    int i2 = s.lastIndexOf(".");
    if (i2 == -1 || i2 < i) i2 = s.length();
    return s.substring(i + 1, i2);
  }
 
  public String getPath() {
    return path;
  }
  
  public String getAbsolutePath(){
    return path;
  }
  
  public void setUserData(String userData) {
    this.userData = userData;
  }
  
  public String getUserData() {
    return userData;
  }
  
  public File getAbsoluteFile(){
    return (File)this;
  }

  /**
   * Puts the path in Windows form: slashes become backslashes, and a path with neither a drive
   * letter nor a leading double backslash is made a network path, so "/srv/share" and "srv/share"
   * both become "\\srv\share". If that path is not found on this machine, "C:\" is returned. The
   * path needs at least two characters for the charAt(1) check.
   */
  public String getCanonicalPath() throws IOException{
    String s = path.replace("/", "\\");
    if (s.charAt(1) != ':' && !s.startsWith("\\\\")) {
      if (s.charAt(0) == '\\') s = "\\" + s;
      else s = "\\\\" + s;
    }

    File f = new File(s);
    if (!f.exists()) s = "C:\\";
    
    return s;
  }
  
  public File getCanonicalFile() throws IOException{
    return (File)this;
  }
  
  public String getParent() {
    return getParent(path);
  }
  
  /**
   * Everything before the last separator: "/a/b/c" gives "/a/b", "/a" gives "/", "C:\x" gives
   * "C:\", and "/" or a path without a separator gives null.
   */
  public String getParent(String path) {
    int i = path.indexOf(slash);
    if (i == -1) {
      return null;
    }
    i++;
    if (i == path.length()) {
      return null;
    }
    //  Advance to the last separator; keep the first one when it is the only one.
    for (int i2 = path.indexOf(slash, i); i2 > 0; i2 = path.indexOf(slash, i + 1)) {
      i = i2;
    }
    return path.substring(0, i);
  }
  
  public File getParentFile() {
    String parentPath = getParent();
    if (parentPath == null) {
      return null;
    }
    // The parent is always marked as a directory and shares this file's protocol.
    return new ProtocolFile(parentPath, true, protocol);
  }
  
  /**
   * Any case other than a local run with a drive-letter path, including a path too short to index,
   * reports true.
   */
  public boolean exists() {
    if (FlipFactoryMain.isLocal()) {
      try {
        if (path.charAt(1) == ':') {
          return (new File(path)).exists();}
        else return true; //  Some other protocol... assume it exists. 
      }
      catch (Exception e) {
        return true;
      }
    }
    return true;    
  }
  
  /**
   * Mirrors exists but defaults to false, so only local drive-letter paths can be writable.
   */
  public boolean canWrite() {
    if (FlipFactoryMain.isLocal()) {
      try {
        if (path.charAt(1) == ':') {
          return (new File(path)).canWrite();
        }
        else return false; //  Some other protocol... assume it cannot be written 
      }
      catch (Exception e) {
          return false;
      }
    }
    return false;
  }
  
  public boolean canRead() {
    return true;
  }
  
  public boolean isFile() {
    if (directory == false) return true;
    else return false;
  }
  
  public boolean isDirectory() {
    return directory;
  }
  
  public boolean isAbsolute() {
    return true;
  }
  
  public long lastModified() {
    // A stored time of -1 is reported as 0.
    return (modified == -1L) ? 0 : modified;
  }
  
  public long length() {
    return size;
  }
  
  public boolean renameTo(net.sylerix.mdml.File dest) {
    return false;
  }
  
  public boolean mkdir() {
    return false;
  }
  
  public boolean mkdirs() {
    return false;
  }
  
  public String[] list () {
    System.out.println("ProtocolFile:list");
    return new String[0];
  }
  
  public String[] list(FilenameFilter filter) {
    System.out.println("ProtocolFile:list");
    return new String[0];
  }
  
  public boolean delete(){
    return false;
  }
  
  /**
   * Compares paths ignoring case, against either a String or any File's path; "C:\Media" equals
   * "c:\media".
   */
  public boolean equals(Object obj) {
  	if (obj instanceof String) {
  	  return ((String)obj).equalsIgnoreCase(this.getPath());
    }
  	else if (obj instanceof File) {
  	  return ((File)obj).getPath().equalsIgnoreCase(this.getPath());
    }
    return false;
  }
}
