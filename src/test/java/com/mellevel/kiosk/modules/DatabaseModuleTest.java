/*
 * Tests of the error log that DatabaseModule keeps in KIOSK.DB. Listing is per client id with the
 * newest entry first. The delete call drops a row aged 120 days and keeps a fresh one for the same
 * client. errorLog reads a client's list through getAllErrorLog and its promise.
 */
package com.mellevel.kiosk.modules;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.ReadableArray;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DatabaseModuleTest extends ModuleTestBase {

    private ReadableArray errorLog(String clientId) {
        RecordingPromise list = new RecordingPromise();
        ((DatabaseModule) module("DatabaseModule")).getAllErrorLog(clientId, list);
        return (ReadableArray) list.value;
    }

    @Test
    public void errorLogIsListedNewestFirstForItsClient() throws Exception {
        DatabaseModule database = module("DatabaseModule");
        RecordingPromise inserted = new RecordingPromise();
        database.insertErrorLog("1", "Attendance failed", "client-7", inserted);
        // Without the 5 ms pause both inserts could share a millisecond, and the newest-first
        // order would not be decided.
        Thread.sleep(5);
        database.insertErrorLog("2", "Server offline", "client-7", new RecordingPromise());
        // The row for client-8 shows that listing filters by client.
        database.insertErrorLog("3", "Other client", "client-8", new RecordingPromise());

        assertEquals(true, inserted.value);
        ReadableArray log = errorLog("client-7");
        assertEquals(2, log.size());
        // Index 0 is the second insert, and the listing returns the description argument under the
        // key remarks.
        assertEquals("Server offline", log.getMap(0).getString("remarks"));
        assertEquals("1", log.getMap(1).getString("action"));
    }

    @Test
    public void entriesOlderThanThreeMonthsAreDeleted() {
        DatabaseModule database = module("DatabaseModule");
        database.insertErrorLog("1", "old", "client-7", new RecordingPromise());
        database.insertErrorLog("2", "recent", "client-7", new RecordingPromise());
        // The old entry's dateTime is rewritten through a separate connection to the same database
        // file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("KIOSK.DB").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues fourMonthsAgo = new ContentValues();
        // 120 days in milliseconds is 120 × 24 × 3600 × 1000 = 10,368,000,000, which exceeds int
        // range; the 120L literal keeps the product in long.
        fourMonthsAgo.put("dateTime", System.currentTimeMillis() - 120L * 24 * 3600 * 1000);
        db.update("ERROR_LOG", fourMonthsAgo, "description = ?", new String[]{"old"});
        db.close();

        RecordingPromise deleted = new RecordingPromise();
        database.deleteRecordThanThreeMonths("client-7", deleted);
        assertEquals(true, deleted.value);
        ReadableArray log = errorLog("client-7");
        assertEquals(1, log.size());
        assertEquals("recent", log.getMap(0).getString("remarks"));
    }
}
