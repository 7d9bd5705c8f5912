/*
 * Checks that an FCM data message reaching FirebaseMessagingController posts a notification and
 * tells JavaScript. It also covers raising the stored badge count when no module has its React
 * context yet, and the wipe message that clears app data and kills the process. push() resolves
 * the service from the manifest, builds the message from key/value pairs, delivers it and returns
 * the notification posted with id 0.
 */
package com.mellevel.kiosk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.mellevel.kiosk.modules.GeneralModule;
import com.mellevel.kiosk.modules.ModuleTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseMessagingControllerTest extends ModuleTestBase {

    /** Delivers a data message to the service the manifest registers for FCM, as the device does. */
    private Notification push(String... data) {
        // Resolving the MESSAGING_EVENT action proves the manifest routes pushes to this
        // controller and not to another service.
        String service = activity.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName()), 0).serviceInfo.name;
        assertEquals(FirebaseMessagingController.class.getName(), service);
        RemoteMessage.Builder message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com");
        // Arguments are read as key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.buildService(FirebaseMessagingController.class).create().get().onMessageReceived(message.build());
        // Only the notification posted with id 0 is returned.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void pushPostsTheNotificationAndTellsJavaScript() {
        Notification shown = push("title", "Inbox", "body", "A new message");
        assertEquals("Inbox", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new message", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent must be immutable, as Android 12 and later require a declared
        // mutability.
        assertTrue(shown.contentIntent.isImmutable());
        assertEquals("notificationReceived", reactContext.getEmittedEvents().get(0).name());
    }

    @Test
    public void pushBeforeAnyModuleRaisesTheStoredBadgeCount() {
        activity.getSharedPreferences("messageNumber", Context.MODE_PRIVATE).edit().putInt("messageNumber", 3).commit();
        // Clearing GeneralModule's static context makes it look as if no module had been created
        // yet.
        ReflectionHelpers.setStaticField(GeneralModule.class, "reactContext", null);
        push("title", "Inbox", "body", "A new message");
        // The stored count goes from 3 to 4 even without a context, and no event is emitted.
        assertEquals(4, activity.getSharedPreferences("messageNumber", Context.MODE_PRIVATE).getInt("messageNumber", 0));
        assertTrue(reactContext.getEmittedEvents().isEmpty());
    }

    @Test
    public void wipeMessageClearsTheAppDataAndEndsTheProcess() throws Exception {
        File stored = new File(activity.getFilesDir(), "data.txt");
        assertTrue(stored.createNewFile());
        Notification shown = push("type", "wipeData", "title", "Device reset");
        // A wipeData message shows fixed text instead of the sent title, deletes the files and
        // kills this process.
        assertEquals("Wipe Application Data", shown.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(stored.exists());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
