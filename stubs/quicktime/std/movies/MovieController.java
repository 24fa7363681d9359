// Stand-in for QuickTime for Java (quicktime.*): the controller that plays and positions a movie.
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;

public class MovieController {
    private final Movie movie;

    public MovieController(Movie movie) throws QTException {
        this.movie = movie;
    }

    public Movie getMovie() {
        return movie;
    }

    public void goToTime(TimeRecord time) throws StdQTException {
        movie.draw(time.getValue() * movie.getTimeScale() / time.getScale());
    }

    /**
     * Only redraws the current frame; unlike QuickTime, nothing plays.
     */
    public void prerollAndPlay(float rate) throws StdQTException {
        movie.draw(movie.getTime());
    }
}
