/*
 * Five consecutive int stage codes, numbered from Created at 0 to Dropped at 4.
 */
package net.sylerix.episode.enginectrl;

public abstract interface PWJobStage
{
  public static final int Created = 0;
  public static final int Queued = 1;
  public static final int Started = 2;
  public static final int Stopped = 3;
  public static final int Dropped = 4;
}
