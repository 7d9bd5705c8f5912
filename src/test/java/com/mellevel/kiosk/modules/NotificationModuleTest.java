/*
 * Tests three NotificationModule answers: Play services availability, whether the app may post
 * notifications, and the messaging token. The first is a direct return value, the second a
 * promise, and the third comes from another thread and is awaited with settled().
 */
package com.mellevel.kiosk.modules;

import android.app.NotificationManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationModuleTest extends ModuleTestBase {

    @Test
    public void playServicesNotSignedByGoogleAreReportedNotAvailable() {
        // The Play services that ModuleTestBase installs are not signed by Google, so availability
        // must read "notAvailable".
        assertEquals("notAvailable", ((NotificationModule) module("NotificationModule")).checkServiceAvailablilityOnDevices());
    }

    @Test
    public void permissionFollowsWhetherTheAppMayPostNotifications() {
        NotificationModule notifications = module("NotificationModule");
        RecordingPromise allowed = new RecordingPromise();
        RecordingPromise blocked = new RecordingPromise();
        notifications.hasNotificationPermission(allowed);
        // Notifications are switched off between the two calls, so the same method must give
        // opposite answers.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        notifications.hasNotificationPermission(blocked);
        assertEquals(true, allowed.value);
        assertEquals(false, blocked.value);
    }

    @Test
    public void tokenComesFromPlayServices() throws Exception {
        RecordingPromise token = new RecordingPromise();
        ((NotificationModule) module("NotificationModule")).getToken(token);
        settled(token);
        // On failure the assertion message is the recorded rejection, which shows why no token
        // came.
        assertTrue(token.rejection, token.value instanceof String && !((String) token.value).isEmpty());
    }
}
