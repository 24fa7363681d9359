/*
 * Four submit result codes: 0 for Ok and 1 to 3 for distinct errors.
 */
package net.sylerix.episode.enginectrl;

public abstract interface PWJobSubmit
{
  public static final int Ok = 0;
  public static final int LoadSettingError = 1;
  public static final int NoDepotError = 2;
  public static final int UnspecifiedError = 3;
}
