// Stand-in for QuickTime for Java (quicktime.*): the on-screen movie view.
package quicktime.app.view;

import quicktime.QTException;
import quicktime.std.movies.Movie;

public interface QTComponent {
    java.awt.Component asComponent();

    void setMovie(Movie movie) throws QTException;
}
