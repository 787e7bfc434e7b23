// Stand-in for Google Play services' location API (com.google.android.gms.location), whose fix
// comes from the Play services host program that these machines lack. Here the fused provider's
// fix is the platform LocationManager's (see FusedLocationProviderClient).
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        // Here the activity serves only as a context; Play services also ties the client to the
        // activity.
        return new FusedLocationProviderClient(activity);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
