// Stand-in for QuickTime for Java (quicktime.*): makes the movie view, here a blank black panel of
// the movie's natural size. Put on screen, it draws the movie's current frame, calling the
// drawing-complete procedure as a seek does.
package quicktime.app.view;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

public class QTFactory {
    public static QTComponent makeQTComponent(MovieController controller) throws QTException {
        return new BlankView(controller);
    }

    private static class BlankView extends JPanel implements QTComponent {
        private final MovieController controller;

        BlankView(MovieController controller) {
            this.controller = controller;
            setBackground(Color.black);
            setPreferredSize(new Dimension(Movie.WIDTH, Movie.HEIGHT));
        }

        public void addNotify() {
            super.addNotify();
            try {
                Movie movie = controller.getMovie();
                controller.goToTime(new TimeRecord(movie.getTimeScale(), movie.getTime()));
            } catch (QTException e) {
                throw new IllegalStateException(e);
            }
        }

        public java.awt.Component asComponent() {
            return this;
        }

        /**
         * Ignores the movie; in QuickTime this shows the given movie.
         */
        public void setMovie(Movie movie) {
        }
    }
}
