// Stand-in for QuickTime for Java (quicktime.*): a movie file opened for reading; a missing file
// fails as in QuickTime.
package quicktime.io;

import quicktime.QTException;

public class OpenMovieFile {
    public static OpenMovieFile asRead(QTFile file) throws QTException {
        if (!file.isFile()) throw new QTException("File not found: " + file.getPath());
        return new OpenMovieFile();
    }
}
