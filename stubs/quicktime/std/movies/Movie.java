// Stand-in for QuickTime for Java (quicktime.*): every movie is one second of blank picture with
// one empty video track and no time-code track. Going to a time moves the movie's clock and
// "draws", calling the drawing-complete procedure; so does putting the movie's view on screen.
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.DataRef;

public class Movie {
    public static final int WIDTH = 320, HEIGHT = 240;
    private static final int SCALE = 600, DURATION = 600;
    private int time = 0;
    private MovieDrawingComplete drawingComplete = null;

    public static Movie fromDataRef(DataRef ref, int flags) throws QTException {
        return new Movie();
    }

    public static Movie fromFile(OpenMovieFile file) throws QTException {
        return new Movie();
    }

    public int getTimeScale() throws StdQTException {
        return SCALE;
    }

    public int getDuration() throws StdQTException {
        return DURATION;
    }

    public int getTime() throws StdQTException {
        return time;
    }

    /**
     * Always the whole duration; QuickTime reports how far loading has reached.
     */
    public int maxLoadedTimeInMovie() throws QTException {
        return DURATION;
    }

    /**
     * Does nothing; QuickTime advances the movie here.
     */
    public void task(int maxMilliSecToUse) throws QTException {
    }

    public void prePreroll(int time, float rate) throws QTException {
    }

    public void preroll(int time, float rate) throws QTException {
    }

    public void stop() throws StdQTException {
    }

    public void setActive(boolean active) throws StdQTException {
    }

    public void setDrawingCompleteProc(int flags, MovieDrawingComplete proc) throws StdQTException {
        drawingComplete = proc;
    }

    public Track getIndTrackType(int index, int mediaType, int flags) throws QTException {
        return index == 1 && mediaType == StdQTConstants.videoMediaType ? new Track() : null;
    }

    public QDRect getNaturalBoundsRect() throws StdQTException {
        return new QDRect(WIDTH, HEIGHT);
    }

    void draw(long time) {
        this.time = (int)Math.max(0, Math.min(time, DURATION));
        if (drawingComplete != null) drawingComplete.execute(this);
    }
}
