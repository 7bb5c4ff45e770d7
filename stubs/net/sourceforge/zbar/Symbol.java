/*
 * Stand-in for the ZBar barcode reader's Android binding: one code found in a frame.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
