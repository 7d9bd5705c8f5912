/*
 * Lets JavaScript read and write a local SQLite error log through one DBManager. Inserts and
 * age-based deletes are delegated to DatabaseUtil, and each promise resolves with whatever that
 * call returns. getAllErrorLog reads the rows of a named table straight from a cursor and turns
 * each row into a map of id, date, action and remarks.
 */
package com.mellevel.kiosk.modules;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.mellevel.kiosk.database.DBManager;
import com.mellevel.kiosk.utils.DatabaseUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

/**
 * Summary:
 * This class is used to connect from react native to android native
 * to read and write the local SQLite error log
 * @access public
 */
public class DatabaseModule extends ReactContextBaseJavaModule {

    private final DBManager dbManager;
    public DatabaseModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // One DBManager per module instance, shared by all three bridge methods.
        dbManager = new DBManager(reactContext);
    }

    @ReactMethod
    public void insertErrorLog(String action, String remarks,String date, Promise promise) {
        promise.resolve(DatabaseUtil.insertErrorLog(dbManager, action,remarks, date));
    }

    @NonNull
    @Override
    public String getName() {
        return "DatabaseModule";
    }

    @ReactMethod
    public void deleteRecordThanThreeMonths(String tableName, Promise promise) {
        // The table name comes from JavaScript unchanged, and the promise resolves with
        // DatabaseUtil's result as is.
        promise.resolve(DatabaseUtil.deleteRecordThanThreeMonths(tableName, dbManager));
    }

    @ReactMethod
    public void getAllErrorLog(String tableName,Promise promise) {

        // The database is opened before the fetch. This method closes only the cursor, not
        // dbManager.
        dbManager.open();
        Cursor cursor = dbManager.fetch(tableName);
        WritableArray list = Arguments.createArray();
        if (cursor != null) {
            // Rows are read starting from the cursor's current position. No moveToFirst call is
            // made here.
            while (!cursor.isAfterLast()) {
                int idIndex = cursor.getColumnIndex("_id");
                String actions = cursor.getString(cursor.getColumnIndex("actions"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                long dateTime = cursor.getLong(cursor.getColumnIndex("dateTime"));
                WritableMap data = Arguments.createMap();
                data.putInt("id", cursor.getInt(idIndex));
                // The long timestamp is sent as a decimal string, for example 12345 becomes
                // "12345". JavaScript has to parse it.
                data.putString("date", String.valueOf(dateTime));
                data.putString("action", actions);
                data.putString("remarks", description);
                list.pushMap(data);
                cursor.moveToNext();
            }
            cursor.close();
        }
        // A null cursor resolves with an empty array rather than rejecting.
        promise.resolve(list);
    }
}
