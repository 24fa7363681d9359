/*
 * Represents one engine command as an id, a type code from Cmd, a parameter and an optional
 * payload, and supplies the codec for that payload. Static factories build outgoing commands by
 * allocating a ByteBuffer and writing fields with the append helpers in a fixed order. They then
 * flip the buffer and pass it to the ByteBuffer constructor, which copies the written bytes. A
 * command built with only a size starts with a zeroed payload that appendBytes fills piece by
 * piece; the read helpers must then decode it in the order the writer used. Strings travel as a
 * 32-bit length that counts a trailing zero byte, then ASCII bytes, then that zero.
 */
package net.sylerix.episode.enginectrl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

public class PWEngineCommand
{
  /**
   * Wire codes for command types, used by the factories below.
   */
  public static abstract interface Cmd
  {
    public static final int Auth = 1635087464;
    public static final int ReqState = 1920037748;
    public static final int ReqUsers = 1920299877;
    public static final int ReqClients = 1919118441;
    public static final int ReqNodes = 1919840100;
    public static final int ReqDepots = 1919182192;
    public static final int ReqClientIcon = 1919117667;
    public static final int NewClientIcon = 1852008803;
    public static final int ReqSettingGroupContents = 1920165731;
    public static final int ReqSettingGroupContDesc = 1920165732;
    public static final int NewSettingGroup = 1853056882;
    public static final int DeleteSettingGroup = 1685284722;
    public static final int ReqSetting = 1920165236;
    public static final int NewSetting = 1853056372;
    public static final int DeleteSetting = 1685284212;
    public static final int ReqJobs = 1919577971;
    public static final int ReqJob = 1919577954;
    /**
     * SubmitJob, PrioritizeJob, CancelJob and AbortJob equal the PWEngineEvent constants of the
     * same names. So do the four setting create and delete codes, and ClientMessage equals
     * ClientMsg.
     */
    public static final int SubmitJob = 1936355170;
    public static final int SubmitSnsJob = 1936943714;
    public static final int PrioritizeJob = 1886023522;
    public static final int CancelJob = 1667919714;
    public static final int AbortJob = 1634365282;
    public static final int ClientMessage = 1668117351;
  }

  int cmdType;
  int cmdId;
  int cmdParam;
  /**
   * Expected payload length in bytes; cmdDataCount tracks how much of it appendBytes has filled so
   * far, from 0 up to this value.
   */
  int cmdDataSize;
  byte[] cmdData;
  int cmdDataCount;

  /**
   * With a positive size, allocates exactly that many bytes and, when cmdData is given, copies
   * that many from it, so the source must hold at least cmdDataSize bytes. With no source the
   * payload stays zeroed for appendBytes, and a size of zero or less stores no payload.
   */
  public PWEngineCommand(int cmdId, int cmdType, int cmdParam, int cmdDataSize, byte[] cmdData)
  {
    this.cmdType = cmdType;
    this.cmdId = cmdId;
    this.cmdParam = cmdParam;
    this.cmdDataSize = cmdDataSize;
    if (0 < cmdDataSize) {
      this.cmdData = new byte[this.cmdDataSize];
      if (null != cmdData)
        System.arraycopy(cmdData, 0, this.cmdData, 0, cmdDataSize);
    }
    else {
      this.cmdData = null;
    }
    cmdDataCount = 0;
  }

  /**
   * Uses the limit as the payload length and copies from the backing array starting at index 0, so
   * the buffer must be array-backed and already flipped. After a flip the limit equals the bytes
   * written, for example 9 for a 4-byte int plus a 5-byte string, so unused allocation slack is
   * dropped.
   */
  public PWEngineCommand(int cmdId, int cmdType, int cmdParam, ByteBuffer data)
  {
    this(cmdId, cmdType, cmdParam, data.limit(), data.array());
  }

  public PWEngineCommand(int cmdId, int cmdType, int cmdParam, int cmdDataSize) {
    this(cmdId, cmdType, cmdParam, cmdDataSize, null);
  }

  public PWEngineCommand(int cmdId, int cmdType, int cmdParam) {
    this(cmdId, cmdType, cmdParam, 0, null);
  }

  /**
   * Payload is the gmt value followed by the message string; the 16 fixed bytes cover the 4-byte
   * integer plus the string's 4-byte length and zero terminator. Utils.time() goes in as the
   * parameter.
   */
  public static PWEngineCommand logCommandWithMessage(String message, int gmt)
  {
    ByteBuffer logbuf = ByteBuffer.allocate(16 + message.length());
    PWEngineCommand.appendUInt32(gmt, logbuf);
    PWEngineCommand.appendString(message, logbuf);
    logbuf.flip();

    return new PWEngineCommand(0, Cmd.ClientMessage, Utils.time(), logbuf);
  }

  public static PWEngineCommand getDepotsCommand()
  {
    return new PWEngineCommand(0, Cmd.ReqDepots, 0);
  }

  public static PWEngineCommand requestSettingCommandWithSettingID(String settingID)
  {
    // Five extra bytes exactly cover the 4-byte length prefix and the trailing zero, so a
    // 3-character id fills an 8-byte buffer.
    ByteBuffer ridbuf = ByteBuffer.allocate(5 + settingID.length());
    PWEngineCommand.appendString(settingID, ridbuf);
    ridbuf.flip();
    return new PWEngineCommand(0, Cmd.ReqSetting, 0, ridbuf);
  }

  public static PWEngineCommand settingGroupContentsCommandWithGroupID(String groupID)
  {
    // Sends the ReqSettingGroupContDesc code, with Utils.time() as the parameter.
    ByteBuffer cgbuf = ByteBuffer.allocate(16 + groupID.length());
    PWEngineCommand.appendString(groupID, cgbuf);
    cgbuf.flip();
    return new PWEngineCommand(0, Cmd.ReqSettingGroupContDesc, Utils.time(), cgbuf);
  }

  public static PWEngineCommand newSettingGroupCommandWithGroupName(String groupName, String parentID)
  {
    // The parent id is written before the group name, so a reader must take the two strings in
    // that order.
    ByteBuffer sgtbuf = ByteBuffer.allocate(16 + parentID.length() + groupName.length());
    PWEngineCommand.appendString(parentID, sgtbuf);
    PWEngineCommand.appendString(groupName, sgtbuf);
    sgtbuf.flip();
    return new PWEngineCommand(0, Cmd.NewSettingGroup, 0, sgtbuf);
  }

  public static PWEngineCommand deleteSettingGroupCommandWithGroupID(String groupID)
  {
    ByteBuffer sgtbuf = ByteBuffer.allocate(16 + groupID.length());
    PWEngineCommand.appendString(groupID, sgtbuf);
    sgtbuf.flip();
    return new PWEngineCommand(0, Cmd.DeleteSettingGroup, 0, sgtbuf);
  }

  public static PWEngineCommand newSettingCommandWithSettingName(String name, String groupID, String settingID)
  {
    // Writes setting id, name, then group id; 24 bytes covers the three length prefixes and
    // terminators, which need 15.
    ByteBuffer sgtbuf = ByteBuffer.allocate(24 + settingID.length() + name.length() + groupID.length());
    PWEngineCommand.appendString(settingID, sgtbuf);
    PWEngineCommand.appendString(name, sgtbuf);
    PWEngineCommand.appendString(groupID, sgtbuf);
    sgtbuf.flip();
    return new PWEngineCommand(0, Cmd.NewSetting, 0, sgtbuf);
  }

  public static PWEngineCommand deleteSettingCommandWithSettingID(String settingID)
  {
    ByteBuffer dsbuf = ByteBuffer.allocate(16 + settingID.length());
    PWEngineCommand.appendString(settingID, dsbuf);
    dsbuf.flip();
    return new PWEngineCommand(0, Cmd.DeleteSetting, 0, dsbuf);
  }

  public static PWEngineCommand clientIconCommandWithClientName(String clientName)
  {
    ByteBuffer cibuf = ByteBuffer.allocate(5 + clientName.length());
    PWEngineCommand.appendString(clientName, cibuf);
    cibuf.flip();
    return new PWEngineCommand(0, Cmd.ReqClientIcon, 0, cibuf);
  }

  /**
   * Copies properties and then sets job-kind and job-name, overwriting any caller entries with
   * those keys without touching the caller's table. Payload order is priority, time limit, the
   * dictionary, a zero word, cut length, cut start, the flag as 1 or 0, then the input file. The
   * fixed 24 bytes cover those six 32-bit fields, and hold becomes the parameter as 1 or 0.
   */
  public static PWEngineCommand newSnsJobCommandWithName(String jobName, String inputName, Hashtable<String, String> properties, int priority, int timeLimit, boolean hold, int cutLength, int cutStart, boolean aflag)
  {
    String inputFile = inputName;
    Hashtable nprop = new Hashtable(properties);
    nprop.put("job-kind", "regular");
    nprop.put("job-name", jobName);
    ByteBuffer sjbuf = ByteBuffer.allocate(24 + inputFile.length() + 5 + Utils.getSize(nprop));
    PWEngineCommand.appendUInt32(priority, sjbuf);
    PWEngineCommand.appendUInt32(timeLimit, sjbuf);
    PWEngineCommand.appendDictionary(nprop, sjbuf);
    PWEngineCommand.appendUInt32(0, sjbuf);
    PWEngineCommand.appendUInt32(cutLength, sjbuf);
    PWEngineCommand.appendUInt32(cutStart, sjbuf);
    PWEngineCommand.appendUInt32(aflag ? 1 : 0, sjbuf);
    PWEngineCommand.appendString(inputFile, sjbuf);
    sjbuf.flip();
    return new PWEngineCommand(0, Cmd.SubmitSnsJob, hold ? 1 : 0, sjbuf);
  }

  /**
   * Same scheme with a shorter tail: priority, time limit, dictionary, a zero word and the media
   * path, with 12 bytes for the three fixed words.
   */
  public static PWEngineCommand newJobCommandWithName(String jobName, String mediaPath, Hashtable<String, String> properties, int priority, int timeLimit, boolean hold)
  {
    Hashtable nprop = new Hashtable(properties);
    nprop.put("job-kind", "regular");
    nprop.put("job-name", jobName);
    ByteBuffer sjbuf = ByteBuffer.allocate(12 + mediaPath.length() + 5 + Utils.getSize(nprop));
    PWEngineCommand.appendUInt32(priority, sjbuf);
    PWEngineCommand.appendUInt32(timeLimit, sjbuf);
    PWEngineCommand.appendDictionary(nprop, sjbuf);
    PWEngineCommand.appendUInt32(0, sjbuf);
    PWEngineCommand.appendString(mediaPath, sjbuf);
    sjbuf.flip();
    return new PWEngineCommand(0, Cmd.SubmitJob, hold ? 1 : 0, sjbuf);
  }

  /**
   * Fills in an empty property table, 0 and PWEngineProxy.Priority.NormalJobPriority for the two
   * numeric arguments, and false for hold.
   */
  public static PWEngineCommand newJobCommandWithName(String jobName, String mediaPath)
  {
    return newJobCommandWithName(jobName, mediaPath, new Hashtable<String,String>(), 0, PWEngineProxy.Priority.NormalJobPriority, false);
  }

  /**
   * Splits filePath into its file name, via File.getName, and the result of Utils.getParentPath.
   * It stores these with the setting path as job-media, job-folder and job-setting; File.getName
   * gives clip.mov for /in/clip.mov. The payload ends with the setting path and then the full
   * media path. This variant uses command id 1 where the other factories use 0, and suspended
   * becomes the parameter as 1 or 0.
   */
  public static PWEngineCommand newJobCommandWithName(String jobName, String filePath, String settingPath, Hashtable<String, String> properties, int priority, int eta, boolean suspended)
  {
    String mediaPath = filePath;
    File theFile = new File(mediaPath);
    String baseName = theFile.getName();
    String mediaFolder = Utils.getParentPath(mediaPath);

    Hashtable nprop = new Hashtable(properties);
    nprop.put("job-kind", "regular");
    nprop.put("job-name", jobName);
    nprop.put("job-folder", mediaFolder);
    nprop.put("job-setting", settingPath);
    nprop.put("job-media", baseName);
    ByteBuffer sjbuf = ByteBuffer.allocate(12 + Utils.getSize(nprop) + settingPath.length() + 5 + mediaPath.length() + 5);
    PWEngineCommand.appendUInt32(priority, sjbuf);
    PWEngineCommand.appendUInt32(eta, sjbuf);
    PWEngineCommand.appendDictionary(nprop, sjbuf);
    PWEngineCommand.appendUInt32(0, sjbuf);
    PWEngineCommand.appendString(settingPath, sjbuf);
    PWEngineCommand.appendString(mediaPath, sjbuf);
    sjbuf.flip();
    return new PWEngineCommand(1, Cmd.SubmitJob, suspended ? 1 : 0, sjbuf);
  }

  public static PWEngineCommand newJobCommandWithName(String jobName, String filePath, String settingPath)
  {
    return newJobCommandWithName(jobName, filePath, settingPath, new Hashtable<String,String>(), 0, PWEngineProxy.Priority.NormalJobPriority, false);
  }

  /**
   * Job commands carry the job id in the command id slot, not in a payload; cancel and abort pass
   * Utils.time() as the parameter, and prioritize passes the new priority.
   */
  public static PWEngineCommand jobStateCommandWithJobId(int jobID)
  {
    return new PWEngineCommand(jobID, Cmd.ReqJob, 0);
  }

  public static PWEngineCommand cancelJobCommandWithJobId(int jobID)
  {
    return new PWEngineCommand(jobID, Cmd.CancelJob, Utils.time());
  }

  public static PWEngineCommand abortJobCommandWithJobId(int jobID)
  {
    return new PWEngineCommand(jobID, Cmd.AbortJob, Utils.time());
  }

  public static PWEngineCommand prioritizeJobCommandWithJobId(int jobID, int priority)
  {
    return new PWEngineCommand(jobID, Cmd.PrioritizeJob, priority);
  }

  /**
   * Copies from buf starting at bufPtr.value and advances bufPtr by the amount taken. When size
   * covers the remainder it takes only what is missing and returns true, leaving the rest of buf
   * unread. With 10 expected and 0 filled, a 6-byte chunk returns false; an 8-byte chunk then
   * takes 4, moves bufPtr by 4 and returns true.
   */
  public boolean appendBytes(int size, byte[] buf, IntWrapper bufPtr)
  {
    int bytesNeeded = cmdDataSize - cmdDataCount;
    if (size >= bytesNeeded) {
      System.arraycopy(buf, bufPtr.value, cmdData, cmdDataCount, bytesNeeded);

      cmdDataCount = cmdDataSize;
      bufPtr.value += bytesNeeded;
      return true;
    }

    System.arraycopy(buf, bufPtr.value, cmdData, cmdDataCount, size);
    cmdDataCount += size;
    bufPtr.value += size;
    return false;
  }

  /**
   * Reads four bytes in the buffer's own byte order and passes them through Utils.EndianU32_BtoN;
   * the append helpers apply the matching NtoB call.
   */
  public static int readUInt32(ByteBuffer bb)
  {
    return Utils.EndianU32_BtoN(bb.getInt());
  }

  public static long readUInt64(ByteBuffer bb)
  {
    return Utils.EndianU64_BtoN(bb.getLong());
  }

  /**
   * Reinterprets the converted 32-bit pattern as a float through a scratch buffer, which keeps the
   * bits rather than converting the numeric value.
   */
  public static float readFloat32(ByteBuffer bb)
  {
    int val = Utils.EndianU32_BtoN(bb.getInt());
    ByteBuffer conv = ByteBuffer.allocate(8);
    conv.putInt(val);
    conv.flip();
    return conv.getFloat();
  }

  public static double readFloat64(ByteBuffer bb)
  {
    long val = Utils.EndianU64_BtoN(bb.getLong());
    ByteBuffer conv = ByteBuffer.allocate(8);
    conv.putLong(val);
    conv.flip();
    return conv.getDouble();
  }

  /**
   * Each entry needs at least two 4-byte length words, so a negative count or one above
   * remaining/8 is rejected before allocating; with 40 bytes left, at most 5 entries pass.
   * Duplicate keys keep the last value read.
   */
  public static Hashtable<String, String> readDictionary(ByteBuffer bb)
  {
    int itemCount = readUInt32(bb);
    if (itemCount < 0 || itemCount > bb.remaining() / 8)
      throw new BufferUnderflowException();
    Hashtable dict = new Hashtable(itemCount);
    for (int i = 0; i < itemCount; i++) {
      String key = readString(bb);
      String val = readString(bb);
      dict.put(key, val);
    }
    return dict;
  }

  /**
   * The length word counts the trailing zero byte, so "abc" arrives as length 4: it reads 3 bytes,
   * discards the terminator and decodes them as US-ASCII. A zero length yields an empty string,
   * and a negative length or one beyond the remaining bytes throws BufferUnderflowException.
   */
  public static String readString(ByteBuffer bb)
  {
    int slen = readUInt32(bb);
    if (0 == slen)
      return "";
    checkLength(slen, bb);
    byte[] strAsBytes = new byte[slen - 1];
    bb.get(strAsBytes);
    bb.get();
    String retStr = "";
    try
    {
      retStr = new String(strAsBytes, "US-ASCII");
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
    }
    return retStr;
  }

  /**
   * Returns null for a zero length. Otherwise it copies the bytes out, so the result shares no
   * storage with bb, and bb's position moves past them; unlike strings there is no terminator.
   */
  public static ByteBuffer readBuffer(ByteBuffer bb)
  {
    int size = readUInt32(bb);
    if (0 == size) return null;
    checkLength(size, bb);
    byte[] copy = new byte[size];
    bb.get(copy);
    return ByteBuffer.wrap(copy);
  }

  private static void checkLength(int len, ByteBuffer bb)
  {
    if (len < 0 || len > bb.remaining())
      throw new BufferUnderflowException();
  }

  public static void skipUInt32(ByteBuffer bb)
  {
    bb.getInt();
  }

  public static void skipUInt64(ByteBuffer bb)
  {
    bb.getLong();
  }

  /**
   * A 64-bit float occupies the same eight bytes as a 64-bit integer, so skipping either is the
   * same operation.
   */
  public static void skipFloat64(ByteBuffer bb) { skipUInt64(bb); }

  /**
   * Decodes the string and discards it, so a bad length still throws here.
   */
  public static void skipString(ByteBuffer bb) {
    readString(bb);
  }

  public static void appendUInt32(int value, ByteBuffer bb)
  {
    int val = Utils.EndianU32_NtoB(value);
    bb.putInt(val);
  }

  public static void appendUInt64(long value, ByteBuffer bb)
  {
    long val = Utils.EndianU64_NtoB(value);
    bb.putLong(val);
  }

  public static void appendFloat32(float value, ByteBuffer bb)
  {
    ByteBuffer conv = ByteBuffer.allocate(4);
    conv.putFloat(value);
    conv.flip();
    int val = Utils.EndianU32_NtoB(conv.getInt());
    bb.putInt(val);
  }

  public static void appendFloat64(double value, ByteBuffer bb)
  {
    ByteBuffer conv = ByteBuffer.allocate(8);
    conv.putDouble(value);
    conv.flip();
    long val = Utils.EndianU64_NtoB(conv.getLong());
    bb.putLong(val);
  }

  /**
   * Writes the byte count plus one, the ASCII bytes, then a zero byte, so an empty string still
   * costs 5 bytes and carries length 1.
   */
  public static void appendString(String value, ByteBuffer bb)
  {
    byte[] strAsBytes = new byte[0];
    try {
      strAsBytes = value.getBytes("US-ASCII");
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
    }
    int slen = strAsBytes.length + 1;
    bb.putInt(Utils.EndianU32_NtoB(slen));
    bb.put(strAsBytes);
    bb.put((byte)0);
  }

  /**
   * A null table writes a zero count, the same bytes as an empty one. Entries follow Hashtable
   * enumeration order, which is not sorted, and every key and value must be a String or the cast
   * fails.
   */
  public static void appendDictionary(Hashtable dict, ByteBuffer bb)
  {
    if (null == dict) {
      appendUInt32(0, bb);
      return;
    }

    int count = dict.size();
    appendUInt32(count, bb);
    for (Enumeration keys = dict.keys(); keys.hasMoreElements(); ) {
      String itemKey = (String)keys.nextElement();
      String itemVal = (String)dict.get(itemKey);
      appendString(itemKey, bb);
      appendString(itemVal, bb);
    }
  }

  /**
   * Writes the TIFF byte count then the raw bytes with no terminator; a null image writes just a
   * zero count, which readBuffer decodes as null.
   */
  public static void appendImage(NSImage image, ByteBuffer bb)
  {
    if (null == image) {
      appendUInt32(0, bb);
    } else {
      byte[] aBufTIFF = image.TIFFRepresentation();

      appendUInt32(aBufTIFF.length, bb);
      bb.put(aBufTIFF);
    }
  }
  public int cmdType() {
    return cmdType;
  }

  public int cmdId() {
    return cmdId;
  }

  public int cmdParam() {
    return cmdParam; } 
  public int cmdDataSize() { return this.cmdDataSize; } 
  public byte[] cmdData() { return this.cmdData; }

}
