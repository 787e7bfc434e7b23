/*
 * Turns the app's location permission state into one of four status strings and reports it through
 * the ExecLogRecorder. Both collaborators arrive through setters and may still be null. A null
 * context gives "Not Determined", and a missing logger means nothing is reported.
 */
package com.solmenix.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.solmenix.core.recording.ExecLogRecorder;

public class LocationStatusLogger {

    private Context context;
    private ExecLogRecorder logger;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLogger(ExecLogRecorder recorder) {
        this.logger = recorder;
    }


    public void logLocationStatus(){
        String status;
        if (this.context!= null)
        {
            // Without coarse location permission the status is "Authorized Never". The background
            // permission is only checked after coarse permission has been granted.
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                // Background permission is checked from API level 29 (Q) on. Below it a granted coarse
                // permission reports "Authorized While in Use".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    status = "Authorized Always";
                } else {
                    status = "Authorized While in Use";
                }

            } else {


                status = "Authorized Never";
            }
        } else {
            status = "Not Determined";
        }

        // The status is worked out even when no logger is set, but then it is simply dropped.
        if (this.logger != null)
        {
            String msg = "Location Service Status: "+status;
            this.logger.reportInfoMessage(msg);
        }
    }


}
