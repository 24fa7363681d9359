/*
 * Ten consecutive integer codes, 0 through 9, naming job reasons; being plain ints, any other
 * value passes type checks unflagged.
 */
package net.sylerix.episode.enginectrl;

public abstract interface PWJobReason
{
  public static final int Unspecified = 0;
  public static final int NoStart = 1;
  public static final int BadCom = 2;
  public static final int BadJob = 3;
  public static final int Fail = 4;
  public static final int Crash = 5;
  public static final int Lost = 6;
  public static final int Cancel = 7;
  public static final int Abort = 8;
  public static final int Finish = 9;
}
