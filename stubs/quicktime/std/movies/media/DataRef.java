// Stand-in for QuickTime for Java (quicktime.*): a reference to a movie's data (URL or file).
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.io.QTFile;

public class DataRef {
    /**
     * Ignores its argument; QuickTime makes a reference to that URL.
     */
    public DataRef(String url) throws QTException {
    }

    public DataRef(QTFile file) throws QTException {
    }
}
