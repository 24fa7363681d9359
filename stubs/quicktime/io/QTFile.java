// Stand-in for QuickTime for Java (quicktime.*): a movie file.
package quicktime.io;

public class QTFile extends java.io.File {
    public QTFile(java.io.File file) {
        super(file.getPath());
    }
}
