/*
 * Builds the scanner for a requested method name. A name missing from Settings.supportedScanners
 * is replaced by the first listed entry, and every name, "mlkit" included, yields an
 * FprBarcodeScanner built from the web view, handler and activity; args is never read.
 */
package com.jalvitia.shared;

import android.os.Handler;

import com.jalvitia.dev.MainActivity;

import java.util.Arrays;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class ScannerFactory {
    public static ScannerInterface makeScanner(String method, CordovaWebView webView, Handler handler, JSONObject args, MainActivity main) {
        // see if their preference is valid
        if(!Arrays.asList(Settings.supportedScanners).contains(method)){
            method = Settings.supportedScanners[0];
        }

        switch (method) {
            case "mlkit":
            default:
                return new FprBarcodeScanner(webView, handler, main);
        }
    }

}
