/*
 * Stand-in for the ZBar barcode reader's Android binding: a camera frame to be scanned.
 * Only the grey "Y800" format is read: the frame's first width x height bytes.
 */
package net.sourceforge.zbar;

public class Image {
    final int width, height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
