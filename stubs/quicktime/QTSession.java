// Stand-in for QuickTime for Java (quicktime.*): the session. Opening always succeeds, so the
// dialogs that play movies open and show a blank picture.
package quicktime;

public class QTSession {
    private static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * QuickTime throws here when it is not installed; this stub never does.
     */
    public static void open() throws QTException {
        initialized = true;
    }
}
