// Stand-in for QuickTime for Java (quicktime.*): the blank movie's empty video track.
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.qd.QDDimension;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

public class Track {
    public Media getMedia() throws QTException {
        return new Media();
    }

    public QDDimension getSize() throws StdQTException {
        return new QDDimension(Movie.WIDTH, Movie.HEIGHT);
    }
}
