// Stand-in for QuickTime for Java (quicktime.*): its unchecked error. The stand-in never throws it.
package quicktime;

public class QTRuntimeException extends RuntimeException {
}
