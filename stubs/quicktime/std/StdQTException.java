// Stand-in for QuickTime for Java (quicktime.*): the error of the standard toolbox calls.
package quicktime.std;

import quicktime.QTException;

public class StdQTException extends QTException {
    public StdQTException(String message) {
        super(message);
    }
}
