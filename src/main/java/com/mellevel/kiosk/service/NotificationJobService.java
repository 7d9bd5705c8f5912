/*
 * Runs as a scheduled job whose only work is to send a notificationReceived event to the React
 * Native side.
 */
package com.mellevel.kiosk.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.mellevel.kiosk.modules.GeneralModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class NotificationJobService extends JobService {
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean onStartJob(JobParameters params) {
        WritableMap notificationDetails = new WritableNativeMap();
        notificationDetails.putBoolean("isReceiveNotification", true);
        GeneralModule.sendEvent("notificationReceived", notificationDetails, getApplicationContext());
        // The event is sent above, so the job is done: returning false ends it.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped before it
        // finishes.
        return true;
    }
}
