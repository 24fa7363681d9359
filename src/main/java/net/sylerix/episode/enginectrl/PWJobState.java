/*
 * Holds a job's time, stage and reason as plain ints set by the constructor and read back through
 * accessors; nothing here checks them against the code tables.
 */
package net.sylerix.episode.enginectrl;

public class PWJobState
{
  int time;
  int stage;
  int reason;

  public PWJobState(int time, int stage, int reason)
  {
    this.time = time;
    this.stage = stage;
    this.reason = reason;
  }

  public int time() {
    return time;
  }

  public int stage() {
    return stage;
  }

  public int reason() {
    return reason;
  }
}
