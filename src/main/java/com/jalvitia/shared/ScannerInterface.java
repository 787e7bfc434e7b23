/*
 * Expected order: onStart, onResume, onPause, onStop; FprBarcodeScanner relies on it.
 */
package com.jalvitia.shared;

// A code scanner as ScannerManager drives it through the activity's lifecycle.
public interface ScannerInterface {
    void onStart();

    void onResume();

    void onPause();

    void onStop();
}
