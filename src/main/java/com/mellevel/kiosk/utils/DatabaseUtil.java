package com.mellevel.kiosk.utils;

import com.mellevel.kiosk.database.DBManager;

import java.io.IOException;

import okhttp3.Call;

/**
 * Opens the error log for each call and closes it again.
 */
public class DatabaseUtil {

    /**
     * The fourth argument is the client the entry belongs to; the entry's time is the insert time.
     */
    public static boolean insertErrorLog(DBManager dbManager, String action, String remarks, String clientId) {
        dbManager.open();
        dbManager.insert(action, remarks, clientId);
        dbManager.close();
        return true;
    }

    public static boolean deleteRecordThanThreeMonths(String clientId, DBManager dbManager) {
        dbManager.open();
        dbManager.deleteOlderThanThreeMonths(clientId);
        dbManager.close();
        return true;
    }

    /**
     * Logs a request that failed to reach the server, with its address and the error.
     */
    public static void handleErrorLog(DBManager dbManager, String action, String source, String clientId, Call call, IOException e) {
        insertErrorLog(dbManager, action, source + " " + call.request().url() + " " + e.getMessage(), clientId);
    }
}
