// Stand-in for QuickTime for Java (quicktime.*): a time-code definition (frames of
// frameDuration/timeScale seconds).
package quicktime.std.qtcomponents;

public class TimeCodeDef {
    /**
     * Fixed at about 29.97 frames a second; in QuickTime these come from the sample.
     */
    private int timeScale = 30000, frameDuration = 1001;

    public int getTimeScale() {
        return timeScale;
    }

    public int getFrameDuration() {
        return frameDuration;
    }
}
