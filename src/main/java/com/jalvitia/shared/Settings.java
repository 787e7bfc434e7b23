package com.jalvitia.shared;

// General settings
public class Settings {
    /**
     * This array must stay non-empty, because ScannerFactory reads index 0.
     */
    public static String[] supportedScanners = new String[] {
            // Supported scanners. A requested scanner not found in this
            // array is replaced by the first one listed here.
            "mlkit"
    };

    public static int AppBootRestartTimer = 0;
}
