package net.sylerix.episode.enginectrl;

/**
 * A mutable int, passed as a buffer position that the callee advances.
 */
public class IntWrapper
{
  /**
   * Callers read and advance this field directly.
   */
  public int value;

  public IntWrapper(int value)
  {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
