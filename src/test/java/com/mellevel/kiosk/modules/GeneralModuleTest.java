/*
 * Drives GeneralModule through the app's React host the way JavaScript calls it, then checks the
 * result against state the Robolectric device exposes: shared preferences, window flags, posted
 * notifications, broadcasts, files and emitted events. Each test starts from the fresh
 * MainActivity and React context that ModuleTestBase builds. It sets the device up through
 * preferences, shadows or device() JSON events, then calls the module. Answers are read from
 * callback argument arrays or RecordingPromise fields. Some tests call a method twice to show that
 * a flag is reported once and then reset.
 */
package com.mellevel.kiosk.modules;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.mellevel.kiosk.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeneralModuleTest extends ModuleTestBase {

    @Test
    public void cookieIsStoredAndTheExpiryIsReadOnce() {
        // The module is looked up by its registered name, so this is the same instance JavaScript
        // would reach, not a new object.
        GeneralModule general = module("GeneralModule");
        general.setCookie("session=abc");
        general.setIsSetCookie(true);
        ReadableMap cookie = general.getCookie();
        assertEquals("session=abc", cookie.getString("cookie"));
        assertTrue(cookie.getBoolean("isSetCookie"));

        // The flag is written straight into the default preferences, so the module has to read it
        // from there. commit() is synchronous, so the value is stored before the next call.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isExpired", true).commit();
        assertTrue(general.getIsExpired());
        // The first read gives true and the second false, so reading the flag also clears it and
        // an expiry is reported once only.
        assertFalse(general.getIsExpired());
    }

    @Test
    public void mainActivityKeepsAppVersionDeploymentKeyAndLanguage() {
        GeneralModule general = module("GeneralModule");
        general.setCurrentAppVersion("2.4.1");
        general.setDeploymentKeyCodePush("deployment-key");
        general.setLanguage("zh-Hans");
        assertEquals("2.4.1", general.getCurrentAppVersion());
        assertEquals("deployment-key", general.getDeploymentKeyCodePush());
        // The language is checked in the "faceRecogniton" preferences file under the name spelled
        // as the module writes it. The other two values are only read back through the module's
        // getters.
        assertEquals("zh-Hans", activity.getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE).getString("language", ""));
    }

    @Test
    public void inboxNotificationOpensTheInboxOnce() {
        // newIntent hands the extra to the running activity, as opening it from an inbox
        // notification would. The module learns of it only through the activity.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("inboxNotification", true));
        GeneralModule general = module("GeneralModule");
        RecordingPromise first = new RecordingPromise();
        RecordingPromise second = new RecordingPromise();
        general.getIsGoToInboxPage(first);
        general.getIsGoToInboxPage(second);
        assertEquals(true, first.value);
        // The second call answers false, so the inbox request is consumed by the first read.
        assertEquals(false, second.value);
    }

    @Test
    public void hiddenContentSecuresTheWindowWhenLeaving() {
        GeneralModule general = module("GeneralModule");
        // The flag is only checked after a pause, because the test expects FLAG_SECURE to be
        // applied when the activity leaves the foreground.
        general.hideContentOnRecentMenu(true);
        controller.pause();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Resuming first makes the next pause a real transition. Without it, the second check
        // would not see the flag re-evaluated.
        controller.resume();
        general.hideContentOnRecentMenu(false);
        controller.pause();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void installedAppsAreFound() {
        GeneralModule general = module("GeneralModule");
        RecordingPromise own = new RecordingPromise();
        RecordingPromise missing = new RecordingPromise();
        // The test's own package is always installed, so it serves as the positive case.
        general.appInstalledOrNot(activity.getPackageName(), own);
        general.appInstalledOrNot("com.example.missing", missing);
        assertEquals(true, own.value);
        assertEquals(false, missing.value);
    }

    @Test
    public void customDefaultKeyboardIsReported() throws Exception {
        // Two enabled keyboards: one third-party, and one marked system. The default is the
        // third-party one.
        device("{\"device\":\"keyboards\",\"enabled\":[{\"package\":\"com.example.keyboard\"},{\"package\":\"com.android.latin\",\"system\":true}],\"default\":\"com.example.keyboard\"}");
        GeneralModule general = module("GeneralModule");
        // Callbacks receive their arguments as an array, so each slot keeps one whole answer. They
        // are only read after the device() call below has idled the main looper.
        Object[][] answers = new Object[4][];
        general.getDefaultKeyboard(args -> answers[0] = args);
        general.isUsingCustomInputMethod(args -> answers[1] = args);
        general.getKeyboardInstalled(args -> answers[2] = args);
        // Switching the default to the system keyboard must turn the custom-input answer to false.
        device("{\"device\":\"keyboards\",\"enabled\":[{\"package\":\"com.android.latin\",\"system\":true}],\"default\":\"com.android.latin\"}");
        general.isUsingCustomInputMethod(args -> answers[3] = args);
        assertEquals("com.example.keyboard", answers[0][0]);
        assertEquals(true, answers[1][0]);
        // The installed list keeps both enabled keyboards, system one included, in the order the
        // device listed them.
        assertEquals("[\"com.example.keyboard\",\"com.android.latin\"]", answers[2][0].toString());
        assertEquals(false, answers[3][0]);
    }

    @Test
    public void rootIsDetectedOnARootedDeviceOnly() {
        GeneralModule general = module("GeneralModule");
        Object[][] answers = new Object[2][];
        // This first answer comes from the untouched emulator and must be false.
        general.isRootDetected(args -> answers[0] = args);
        // Both test-keys build tags and a running process under the listed package are set before
        // the second check. The test therefore only shows that the two together give true, not
        // which one alone would.
        ShadowBuild.setTags("test-keys");
        shadowOf(reactContext.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.topjohnwu.magisk", 4242, null)));
        general.isRootDetected(args -> answers[1] = args);
        assertEquals(false, answers[0][0]);
        assertEquals(true, answers[1][0]);
    }

    @Test
    public void integrityChecksAnswerForThisDevice() {
        GeneralModule general = module("GeneralModule");
        Object[][] answers = new Object[3][];
        general.isDebugDetected(args -> answers[0] = args);
        // Turning ADB on flips debug detection from false to true.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        general.isDebugDetected(args -> answers[1] = args);
        assertEquals(false, answers[0][0]);
        assertEquals(true, answers[1][0]);

        RecordingPromise jailbroken = new RecordingPromise();
        // Even with ADB on, validateJailbroken stays false, so debugging alone does not count as
        // jailbroken.
        general.validateJailbroken(jailbroken);
        assertEquals(false, jailbroken.value);
    }

    @Test
    public void unsignedBuildIsReportedModified() throws Exception {
        GeneralModule general = module("GeneralModule");
        Object[] answer = new Object[1];
        // The test build carries no signature the module accepts, so isModified answers true.
        general.isModified(args -> answer[0] = args[0]);
        assertEquals(true, answer[0]);
    }

    @Test
    public void badgeNumberPostsTheInboxNotificationAndZeroClearsIt() {
        GeneralModule general = module("GeneralModule");
        // Badge 3 must post exactly one notification on channel_002, with number 3, and store 3
        // under "messageNumber".
        general.setApplicationBadgeNumber(3, "Inbox", "3 new messages");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("channel_002", posted.get(0).getChannelId());
        assertEquals(3, posted.get(0).number);
        // Android 12 and later require a PendingIntent to declare its mutability; this asserts the
        // immutable flag was chosen.
        assertTrue(posted.get(0).contentIntent.isImmutable());
        assertEquals(3, activity.getSharedPreferences("messageNumber", Context.MODE_PRIVATE).getInt("messageNumber", 0));

        general.setApplicationBadgeNumber(0, "", "");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The default here is -1, so reading 0 proves that zero was actually written, not that the
        // key was removed.
        assertEquals(0, activity.getSharedPreferences("messageNumber", Context.MODE_PRIVATE).getInt("messageNumber", -1));

        // With the activity destroyed, the badge still posts and stores 2, so setting it does not
        // depend on a live activity.
        controller.pause().stop().destroy();
        general.setApplicationBadgeNumber(2, "Inbox", "2 new messages");
        assertEquals(2, shadowOf(manager).getAllNotifications().get(0).number);
        assertEquals(2, activity.getSharedPreferences("messageNumber", Context.MODE_PRIVATE).getInt("messageNumber", 0));
    }

    @Test
    public void eventsReachJavaScriptThroughTheModulesContext() {
        WritableMap params = Arguments.createMap();
        params.putBoolean("isReceiveNotification", true);
        // The activity is passed in, yet the event is expected on the React context's emitted
        // list.
        GeneralModule.sendEvent("notificationReceived", params, activity);
        assertEquals("notificationReceived", reactContext.getEmittedEvents().get(0).name());
    }

    @Test
    public void deviceCountryComesFromTheNetwork() throws Exception {
        // The country is the network ISO code, returned exactly as the device gave it ("sg").
        device("{\"device\":\"networkCountry\",\"iso\":\"sg\"}");
        RecordingPromise country = new RecordingPromise();
        ((GeneralModule) module("GeneralModule")).getDeviceCountry(country);
        assertEquals("sg", country.value);
    }

    @Test
    public void applicationDataIsCleared() throws Exception {
        // A file in the app's files directory shows whether clearing really deletes stored data.
        File stored = new File(activity.getFilesDir(), "data.txt");
        assertTrue(stored.createNewFile());
        RecordingPromise cleared = new RecordingPromise();
        ((GeneralModule) module("GeneralModule")).clearApplicationData(cleared);
        assertEquals(true, cleared.value);
        assertFalse(stored.exists());
    }

    @Test
    public void mediaScanIsBroadcast() {
        ((GeneralModule) module("GeneralModule")).callBroadCast("file:///sdcard/photo.png");
        // The shadow application records every sent broadcast. The first one must be the
        // media-scanner request carrying the given URI.
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.getAction());
        assertEquals(Uri.parse("file:///sdcard/photo.png"), broadcast.getData());
    }
}
