// Stand-in for QuickTime for Java (quicktime.*): one media sample and its description.
package quicktime.std.movies.media;

public class MediaSample {
    public SampleDescription description;
}
