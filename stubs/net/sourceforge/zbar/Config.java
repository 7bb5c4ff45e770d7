/*
 * Stand-in for the ZBar barcode reader's Android binding: the scanner settings ScanCodeActivity
 * sets. The reader behind this stand-in (ZXing) reads every pixel, so the densities set here
 * change nothing.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
