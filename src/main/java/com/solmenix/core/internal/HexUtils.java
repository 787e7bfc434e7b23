package com.solmenix.core.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static helpers for hex formatting and location permission checks.
 */
public class HexUtils {

    /**
     * Convert a range of a byte array to a lowercase hex String.
     * @param arr  the byte array.
     * @param offset  index of the first byte to convert.
     * @param length  index one past the last byte to convert.
     * @return  hex representation of the bytes in the range.
     */
    public static String toHex(byte[] arr, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // The loop stops at the index `length`, not at offset plus length; offset 2 and length 5
        // convert bytes 2, 3 and 4.
        for (int i = offset; i < length; i++) {
            // Negative bytes format as two unsigned digits, so -1 becomes "FF" before lowercasing.
            sb.append(String.format("%02X", arr[i]));
        }

        return sb.toString().toLowerCase();
    }

    public static boolean hasLocationPermission(Context callingContext) {
        if (callingContext == null) {
            return false;
        }
        Context context = callingContext.getApplicationContext();
        // Coarse and fine location must both be granted; coarse alone returns false.
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
