/*
 * Holds a width and a height with no setters, plus four preset sizes. The constructor takes the
 * width first, and toString prints it first, so VGA prints as "(640, 480)".
 */
package jp.co.sellerex.camerakit;

public class ImageSize {
    public static final ImageSize QVGA = new ImageSize(320, 240);
    public static final ImageSize SVGA = new ImageSize(800, 600);
    public static final ImageSize VGA = new ImageSize(640, 480);
    public static final ImageSize XGA = new ImageSize(1024, 768);
    private int height;
    private int width;

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public ImageSize(int widthIn, int heightIn) {
        this.width = widthIn;
        this.height = heightIn;
    }

    @Override
    public String toString() {
        return String.format("(%d, %d)", this.width, this.height);
    }
}
