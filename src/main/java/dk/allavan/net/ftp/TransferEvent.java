/*
 * Describes one file transfer, a get or a put, and tracks its state, byte count, elapsed duration
 * and starting offset so listeners can read progress, a rate and a percentage. Same-package code
 * advances it through update, setState and setStartsize. getTransferRate, getPercent and toString
 * derive everything else from those fields.
 */
package dk.allavan.net.ftp;

import java.util.EventObject;

public class TransferEvent extends EventObject
{
  public static final int GET = 1;
  public static final int PUT = 2;
  
  public static final int ACTIVE = 1;
  public static final int COMPLETED = 2;
  public static final int ABORTED = 3;
  public static final int ERROR = 4;

  protected String filename;
  protected int type;
  protected int state;
  /**
   * Bytes already counted when timing began; getTransferRate subtracts it so only bytes moved
   * during duration count toward the rate.
   */
  protected long startsize;
  protected long byteCount;
  long filesize;
  protected long duration;

  public TransferEvent(Object source, int type, String filename, long filesize)
  {
    super(source);
    this.type = type;
    this.filename = filename;
    this.filesize = filesize;
    state = ACTIVE;
    byteCount = 0L;
    duration = 0L;
    startsize = 0L;
  }

  protected void setStartsize(long sz)
  {
    startsize = sz;
  }

  public String getFilename()
  {
    return filename;
  }

  public long getFilesize()
  {
    return filesize;
  }

  public int getType()
  {
    return type;
  }

  public int getState()
  {
    return state;
  }

  protected void setState(int state)
  {
    this.state = state;
  }

  public long getByteCount()
  {
    return byteCount;
  }

  protected void setByteCount(long count)
  {
    byteCount = count;
  }

  public long getDuration()
  {
    return duration;
  }

  protected void setDuration(long duration)
  {
    this.duration = duration;
  }

  /**
   * Computes 1000 times the bytes moved since startsize, divided by duration: byteCount 5000,
   * startsize 1000 and duration 2000 give 2000. A zero duration yields 0 instead of dividing by
   * zero, and the long result is cut to int.
   */
  public int getTransferRate()
  {
    return (duration != 0L) ? (int)(1000L * (this.byteCount - this.startsize) / this.duration) : 0;
  }

  /**
   * Returns -1 when filesize is zero or negative, and 100 once COMPLETED whatever byteCount says.
   * Otherwise it returns the floor of the ratio, so 250 of 1000 bytes gives 25.
   */
  public int getPercent()
  {
    if (this.filesize > 0L) {
      return (this.state == COMPLETED) ? 100 : (int)(100L * this.byteCount / this.filesize);
    }
    return -1;
  }
  /**
   * Sets count and duration in one call, so getTransferRate and getPercent called afterwards see
   * both new values.
   */
  protected void update(long count, long duration) {
    byteCount = count;
    this.duration = duration;
  }

  /**
   * Any type other than GET reads as a put. Size text appears only when filesize is not negative,
   * and a state outside the four constants returns null.
   */
  public String toString()
  {
    switch (state)
    {
    case ACTIVE:
      return (((type == GET)) ? "Getting " : "Putting ") + filename + " " + (
        (filesize >= 0L) ? "" + getPercent() + "% of " + filesize + " bytes" : "") + " at " + 
        getTransferRate() + " bytes/sec";
    case COMPLETED:
      return (((type == GET)) ? "Did get " : "Did put ") + filename + " " + (
        (filesize >= 0L) ? "" + filesize + " bytes" : "") + " at " + getTransferRate() + " bytes/sec";
    case ABORTED:
      return (((type == GET)) ? "Get " : "Put ") + filename + " " + (
        (filesize >= 0L) ? "" + filesize + " bytes" : "") + " aborted after " + byteCount + " bytes";
    case ERROR:
      return (((type == GET)) ? "Get " : "Put ") + filename + " " + (
        (filesize >= 0L) ? filesize + " bytes" : "") + " failed after " + byteCount + " bytes";
    }return null;
  }
}
