// Stand-in for QuickTime for Java (quicktime.*): makes the movie view, here a blank black panel of
// the movie's natural size.
package quicktime.app.view;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

public class QTFactory {
    public static QTComponent makeQTComponent(MovieController controller) throws QTException {
        return new BlankView();
    }

    private static class BlankView extends JPanel implements QTComponent {
        BlankView() {
            setBackground(Color.black);
            setPreferredSize(new Dimension(Movie.WIDTH, Movie.HEIGHT));
        }

        public java.awt.Component asComponent() {
            return this;
        }

        public void setMovie(Movie movie) {
        }
    }
}
