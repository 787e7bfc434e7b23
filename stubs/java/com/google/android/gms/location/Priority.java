// Stand-in for Google Play services' location priority constants (see LocationServices).
package com.google.android.gms.location;

public final class Priority {
    /**
     * Only high accuracy exists here; Play services also defines balanced, low-power and passive
     * priorities.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
