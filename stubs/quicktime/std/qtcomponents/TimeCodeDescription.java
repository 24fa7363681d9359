// Stand-in for QuickTime for Java (quicktime.*): the description of a time-code sample.
package quicktime.std.qtcomponents;

import quicktime.std.movies.media.SampleDescription;

public class TimeCodeDescription extends SampleDescription {
    private final TimeCodeDef timeCodeDef = new TimeCodeDef();

    public TimeCodeDef getTimeCodeDef() {
        return timeCodeDef;
    }
}
