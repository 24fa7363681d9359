// Stand-in for QuickTime for Java (quicktime.*): the description of a media sample.
package quicktime.std.movies.media;

public class SampleDescription {
}
