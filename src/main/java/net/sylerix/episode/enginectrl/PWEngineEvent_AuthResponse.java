/*
 * Three consecutive int codes, 0 through 2, for an authentication response.
 */
package net.sylerix.episode.enginectrl;

public abstract interface PWEngineEvent_AuthResponse
{
  public static final int WrongCommand = 0;
  public static final int ProtocolMismatch = 1;
  public static final int WrongLogin = 2;
}
