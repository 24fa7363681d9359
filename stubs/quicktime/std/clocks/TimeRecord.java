// Stand-in for QuickTime for Java (quicktime.*): a time value in units of 1/scale seconds.
package quicktime.std.clocks;

import quicktime.QTException;

public class TimeRecord {
    private final int scale;
    private final long value;

    public TimeRecord(int scale, long value) throws QTException {
        this.scale = scale;
        this.value = value;
    }

    public int getScale() {
        return scale;
    }

    public long getValue() {
        return value;
    }
}
