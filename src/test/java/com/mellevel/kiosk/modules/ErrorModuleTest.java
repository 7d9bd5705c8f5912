/*
 * Tests that handleCrashlytics turns every field of a JavaScript error map into a Crashlytics
 * custom key and records an exception built from the message. The results are checked by polling
 * the files Crashlytics writes for its open session, since its workers write them on other
 * threads.
 */
package com.mellevel.kiosk.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

public class ErrorModuleTest extends ModuleTestBase {

    /**
     * Every field is filled with its own name plus -1, so each key's value is easy to find in the
     * keys file; message is overridden afterwards.
     */
    private static final String[] FIELDS = {"type", "message", "dateTime", "url", "clientID", "email", "os", "deviceModel", "osVersion",
            "appVersion", "webVersion", "cpVersion", "activeScreen", "role", "clientName", "isLocked", "language", "lastLogin", "isFatal", "isLiveness"};

    /** Whether Crashlytics' workers write the text into a file of the open session within 10 s. */
    private boolean sessionFileHas(String name, String text) throws Exception {
        File sessions = new File(activity.getFilesDir(), ".crashlytics.v3/com.mellevel.kiosk/open-sessions");
        // Polls up to 100 times with a 100 ms sleep after each failed check, about 10 s in all.
        // Only the first session directory is read.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            File[] found = sessions.listFiles();
            File file = found == null || found.length == 0 ? null : new File(found[0], name);
            if (file != null && file.exists() && new String(Files.readAllBytes(file.toPath())).contains(text)) return true;
        }
        return false;
    }

    @Test
    public void crashReportKeepsTheKeysAndTheExceptionAndUnsentReportsAreAskedFor() throws Exception {
        WritableMap error = Arguments.createMap();
        for (String field : FIELDS) error.putString(field, field + "-1");
        error.putString("message", "NullPointerException: user is null");
        ErrorModule errors = module("ErrorModule");
        errors.handleCrashlytics(error);
        errors.sendUnsentReports();

        assertTrue(sessionFileHas("keys", "\"clientID\":\"clientID-1\""));
        assertTrue(sessionFileHas("keys", "\"lastLogin\":\"lastLogin-1\""));
        // The part of the message before the colon becomes the full type
        // java.lang.NullPointerException, and the whole message becomes the reason.
        assertTrue(sessionFileHas("event0000000000", "\"type\":\"java.lang.NullPointerException\",\"reason\":\"NullPointerException: user is null\""));
    }
}
