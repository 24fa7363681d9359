/*
 * Integer event codes declared as plain int constants. They fall into access, engine, client, node
 * and job events, then list and setting items, then codes shared with commands.
 */
package net.sylerix.episode.enginectrl;

public abstract interface PWEngineEvent
{
  public static final int AccessDenied = 1684369017;
  public static final int AccessAllowed = 1634495599;
  public static final int EngineState = 1937006964;
  public static final int EngineStart = 1702065266;
  public static final int EngineStop = 1702065263;
  public static final int EngineMsg = 1701671783;
  public static final int ClientStart = 1668510834;
  public static final int ClientStop = 1668510831;
  public static final int ClientMsg = 1668117351;
  public static final int NodeStart = 1853060210;
  public static final int NodeStop = 1853060207;
  public static final int NodeMsg = 1852666727;
  public static final int JobCreate = 1784902245;
  public static final int JobQueue = 1785820517;
  public static final int JobStart = 1785951329;
  public static final int JobInput = 1785294448;
  public static final int JobProgress = 1785754223;
  public static final int JobOutput = 1785689460;
  public static final int JobStop = 1785951343;
  public static final int JobDrop = 1784967791;
  public static final int JobArchive = 1784771171;
  public static final int JobExpire = 1785034864;
  public static final int JobMsg = 1785557863;
  public static final int Users = 1970496882;
  public static final int Clients = 1668049253;
  public static final int Nodes = 1852793957;
  public static final int Depots = 1684369523;
  public static final int ClientIcon = 1667851118;
  /**
   * These two differ from the Cmd request codes with similar names, so the requests and these
   * events never share a value.
   */
  public static final int SettingGroupContents = 1936155503;
  public static final int SettingGroupContDesc = 1936155492;
  public static final int Setting = 1936028777;
  public static final int Jobs = 1785684595;
  public static final int Job = 1785684585;
  /**
   * SnsSubmitJobGroup matches no Cmd code, not even SubmitSnsJob.
   */
  public static final int SnsSubmitJobGroup = 1936355175;
  /**
   * SubmitJob through DeleteSetting hold the same values as the PWEngineCommand.Cmd constants of
   * the same names, and ClientMsg equals Cmd.ClientMessage, so one received code can be checked
   * against either table.
   */
  public static final int SubmitJob = 1936355170;
  public static final int PrioritizeJob = 1886023522;
  public static final int CancelJob = 1667919714;
  public static final int AbortJob = 1634365282;
  public static final int NewSettingGroup = 1853056882;
  public static final int DeleteSettingGroup = 1685284722;
  public static final int NewSetting = 1853056372;
  public static final int DeleteSetting = 1685284212;
}
