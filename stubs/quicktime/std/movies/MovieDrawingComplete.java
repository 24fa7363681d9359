// Stand-in for QuickTime for Java (quicktime.*): called after the movie has drawn a frame.
package quicktime.std.movies;

public interface MovieDrawingComplete {
    int execute(Movie movie);
}
