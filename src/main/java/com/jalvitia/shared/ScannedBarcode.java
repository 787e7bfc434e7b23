/*
 * Immutable value carried in a handler message; FprBarcodeScanner fills type with the ZXing format
 * name, such as QR_CODE, and fills source with its label.
 */
package com.jalvitia.shared;

// One code read by a scanner: its text, its symbology and the scanner that read it.
public class ScannedBarcode {
    private final String code;
    private final String type;
    private final String source;

    public ScannedBarcode(String code, String type, String source) {
        this.code = code;
        this.type = type;
        this.source = source;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }
}
