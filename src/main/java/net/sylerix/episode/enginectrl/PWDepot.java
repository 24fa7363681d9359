/*
 * Holds a depot's name, engine mount point, subdirectory, mount URL list and read-only flag.
 */
package net.sylerix.episode.enginectrl;

import java.util.ArrayList;

public class PWDepot
{
  String name;
  String engineMountPoint;
  String subDir;
  ArrayList<String> mountURLs;
  boolean isReadOnly;

  public PWDepot(String name, String engineMountPoint, String subDir, ArrayList<String> mountURLs, boolean isReadOnly)
  {
    this.name = name;
    this.engineMountPoint = engineMountPoint;
    this.subDir = subDir;
    // Copies the list so the caller's later edits don't change it, but mountURLs() hands out this
    // internal copy, which callers can still modify.
    this.mountURLs = new ArrayList<String>(mountURLs);
    this.isReadOnly = isReadOnly;
  }

  public String name() {
    return name;
  }
  public String engineMountPoint() {
    return engineMountPoint;
  }
  public String subDir() {
    return subDir;
  }
  public ArrayList<String> mountURLs() {
    return mountURLs;
  }
  public boolean isReadOnly() {
    return isReadOnly;
  }
}
