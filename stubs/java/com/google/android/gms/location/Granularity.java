// Stand-in for Google Play services' location granularity constants (see LocationServices).
package com.google.android.gms.location;

public final class Granularity {
    /**
     * Only the fine level exists here; Play services also defines coarse and permission-level
     * granularity.
     */
    public static final int GRANULARITY_FINE = 2;

    private Granularity() {
    }
}
