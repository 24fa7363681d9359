/*
 * Holds one client's host, identifiers, start time and a string property table, with a copy
 * constructor that duplicates the table.
 */
package net.sylerix.episode.enginectrl;

import java.util.Hashtable;

public class PWClient
{
  String host;
  int clientID;
  int ownerID;
  int startTime;
  Hashtable<String, String> info;

  public PWClient(String host, int clientID, int ownerID, int startTime, Hashtable<String, String> info)
  {
    this.host = host;
    this.clientID = clientID;
    this.ownerID = ownerID;
    this.startTime = startTime;
    // Copies the caller's table, so the caller's later changes do not reach this client; info()
    // still returns the internal table itself.
    this.info = new Hashtable<String, String>(info);
  }

  public PWClient(PWClient client)
  {
    this.host = client.host();
    this.clientID = client.clientID();
    this.ownerID = client.ownerID();
    this.startTime = client.startTime();
    this.info = new Hashtable<String,String>(client.info());
  }
  /**
   * Takes the value before the key, and replaces any existing entry for that key.
   */
  public void setValue(String value, String key) { info.put(key, value); }

  public String name()
  {
    // Reads the client-name property, or null when the table has no such entry.
    return info.get("client-name");
  }
  public String host() {
    return host;
  }

  public int clientID() {
    return clientID;
  }
  public int ownerID() {
    return ownerID;
  }
  public int startTime() {
    return startTime;
  }

  public Hashtable<String, String> info() {
    return info;
  }
}
