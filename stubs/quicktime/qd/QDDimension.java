// Stand-in for QuickTime for Java (quicktime.*): a width and height, equal when both are.
package quicktime.qd;

public class QDDimension {
    private final int width, height;

    public QDDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean equals(Object o) {
        return o instanceof QDDimension && ((QDDimension)o).width == width && ((QDDimension)o).height == height;
    }

    public int hashCode() {
        return width * 31 + height;
    }
}
