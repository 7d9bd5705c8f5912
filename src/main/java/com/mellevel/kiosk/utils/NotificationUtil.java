/*
 * Schedules a one-off run of NotificationJobService through JobScheduler.
 */
package com.mellevel.kiosk.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.mellevel.kiosk.service.NotificationJobService;

public class NotificationUtil {
    /**
     * The job may start no sooner than 1 second and must start within 3 seconds. The job ID is
     * fixed at 0, so scheduling again replaces any pending job with that ID.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void scheduleJob(Context context) {
        Log.e("schedule job", "test");
        ComponentName componentName = new ComponentName(context, NotificationJobService.class);
        JobInfo info = new JobInfo.Builder(0, componentName)
                .setMinimumLatency(1000)
                .setOverrideDeadline(3000).build();

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.schedule(info);
    }
}
