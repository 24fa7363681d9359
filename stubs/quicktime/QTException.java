// Stand-in for QuickTime for Java (quicktime.*), which no registry serves: the checked error of
// every QuickTime call.
package quicktime;

public class QTException extends Exception {
    public QTException(String message) {
        super(message);
    }
}
