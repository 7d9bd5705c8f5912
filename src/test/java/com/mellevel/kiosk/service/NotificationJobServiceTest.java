/*
 * Checks that opening MainActivity from an inbox notification schedules a job, that the job's
 * service is protected by BIND_JOB_SERVICE, and that running the job emits notificationReceived.
 */
package com.mellevel.kiosk.service;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.mellevel.kiosk.activity.MainActivity;
import com.mellevel.kiosk.modules.ModuleTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class NotificationJobServiceTest extends ModuleTestBase {

    @Test
    public void openingFromAnInboxNotificationSchedulesTheJobThatTellsJavaScript() throws Exception {
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("inboxNotification", true));
        // The newIntent call alone must schedule the job, which is read as the first pending one.
        JobInfo job = activity.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, activity.getPackageManager().getServiceInfo(job.getService(), 0).permission);

        // Passing null for the job parameters works here, and false means all work finished inside
        // onStartJob.
        assertFalse(Robolectric.buildService(NotificationJobService.class).create().get().onStartJob(null)); // done, not left running
        assertEquals("notificationReceived", reactContext.getEmittedEvents().get(0).name());
    }
}
