/*
 * Keeps a log of client actions in a SQLite table. open() must run before any other call, because
 * it builds the helper and the writable database that every other method uses, and close()
 * releases the helper. insert stamps each row with the current time in milliseconds. fetch reads
 * one client's rows newest first, update and delete work on a single row id, and
 * deleteOlderThanThreeMonths prunes a client's old rows. fetchDataAndProcess reads rows through
 * fetch and writes each one to the debug log.
 */
package com.mellevel.kiosk.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;

public class DBManager {

    private DatabaseHelper dbHelper;

    private final Context context;

    private SQLiteDatabase database;

    public DBManager(Context c) {
        this.context = c;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The id is joined straight into the where clause with no bound arguments, so only the row
     * whose _id equals it is removed.
     */
    public void delete(long _id) {
        database.delete(DatabaseHelper.TABLE_NAME, DatabaseHelper._ID + "=" + _id, null);
    }

    /**
     * The cutoff is now minus three calendar months, in epoch milliseconds, the same unit insert
     * stores. Rows stamped at or before it for this client are deleted; newer rows and other
     * clients' rows stay.
     */
    public void deleteOlderThanThreeMonths(String clientID){
        Calendar beforeThreeMonthDate = Calendar.getInstance();
        beforeThreeMonthDate.add(Calendar.MONTH, -3);
        long beforeThreeMonthDateUnixTimeStamp = beforeThreeMonthDate.getTimeInMillis();

        String beforeThreeMonthDateUnixTimeStampString = Long.toString(beforeThreeMonthDateUnixTimeStamp);

        String whereClause = DatabaseHelper.DATE_TIME +" <= ? AND "+DatabaseHelper.CLIENT_ID+" = ?";

        database.delete(DatabaseHelper.TABLE_NAME, whereClause , new String[] {beforeThreeMonthDateUnixTimeStampString, clientID});
    }

    /**
     * The returned cursor is already on its first row, or past the end if nothing matched, and the
     * caller must close it.
     */
    public Cursor fetch(String clientID) {
        String[] columns = new String[]{DatabaseHelper._ID, DatabaseHelper.ACTION, DatabaseHelper.REMARKS, DatabaseHelper.CLIENT_ID, DatabaseHelper.DATE_TIME};
        String whereClause = DatabaseHelper.CLIENT_ID+" = ?";
        Cursor cursor = database.query(DatabaseHelper.TABLE_NAME, columns, whereClause, new String[]{clientID}, null, null, DatabaseHelper.DATE_TIME+" DESC");

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public void fetchDataAndProcess() {
        String clientID = ""; // spécifiez le clientID ici
        Cursor cursor = fetch(clientID);

        // fetch already moved to the first row, so this call only reports whether any row exists;
        // on an empty result the loop is skipped.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                @SuppressLint("Range") int id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper._ID));
                @SuppressLint("Range") String remarks = cursor.getString(cursor.getColumnIndex(DatabaseHelper.REMARKS));
                @SuppressLint("Range") String action = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ACTION));

                // Utilisez Log.d pour afficher les valeurs des variables
                Log.d("Database", "ID: " + id + ", Subject: " + remarks + ", Desc: " + action);

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }


    public void insert(String action, String remarks, String clientID) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseHelper.ACTION, action);
        contentValues.put(DatabaseHelper.REMARKS, remarks);
        contentValues.put(DatabaseHelper.CLIENT_ID, clientID);
        // Milliseconds since the epoch, the value deleteOlderThanThreeMonths compares against and
        // fetch sorts by.
        contentValues.put(DatabaseHelper.DATE_TIME, System.currentTimeMillis());
        database.insert(DatabaseHelper.TABLE_NAME, null, contentValues);
    }

    /**
     * Returns this so a caller can write new DBManager(c).open() in one expression.
     */
    public DBManager open() {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has that id.
     */
    public int update(long _id, int action, String remarks) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseHelper.ACTION, action);
        contentValues.put(DatabaseHelper.REMARKS, remarks);
        return database.update(DatabaseHelper.TABLE_NAME, contentValues, DatabaseHelper._ID + " = " + _id, null);
    }
}
