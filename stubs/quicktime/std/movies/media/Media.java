// Stand-in for QuickTime for Java (quicktime.*): a track's media, here without samples.
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.StdQTException;

public class Media {
    public int getSampleCount() throws StdQTException {
        return 0;
    }

    public MediaSample getSample(int maxSizeToGrow, int time, int maxNumberOfSamples) throws QTException {
        throw new StdQTException("No sample at time " + time);
    }
}
