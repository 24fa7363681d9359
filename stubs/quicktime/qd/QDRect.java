// Stand-in for QuickTime for Java (quicktime.*): a rectangle.
package quicktime.qd;

public class QDRect {
    private final float width, height;

    public QDRect(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public float getWidthF() {
        return width;
    }

    public float getHeightF() {
        return height;
    }
}
