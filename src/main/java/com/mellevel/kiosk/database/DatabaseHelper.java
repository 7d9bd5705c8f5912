/*
 * Defines the log table's name, columns and schema, which DBManager uses for every query. It opens
 * the KIOSK.DB file through SQLiteOpenHelper, which calls onCreate the first time and onUpgrade
 * when the stored version is older.
 */
package com.mellevel.kiosk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Table Name
    public static final String TABLE_NAME = "ERROR_LOG";

    // Table columns
    public static final String _ID = "_id";
    /**
     * Each constant holds the real column name, which can differ from the constant's name: ACTION
     * maps to "actions" and REMARKS to "description".
     */
    public static final String ACTION = "actions";
    public static final String REMARKS = "description";
    public static final String DATE_TIME = "dateTime";
    public static final String CLIENT_ID = "clientID";

    // Database Information
    static final String DB_NAME = "KIOSK.DB";

    // database version
    static final int DB_VERSION = 5;

    // Creating table query
    private static final String CREATE_TABLE = "create table " + TABLE_NAME
            + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+CLIENT_ID+" TEXT NOT NULL, " + ACTION
            + " INTEGER NOT NULL, "+ REMARKS + " TEXT , "+ DATE_TIME + " INTEGER);";


    /**
     * Passing DB_VERSION here means any raise of that number sends existing databases through
     * onUpgrade.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and rebuilds it, so every stored row is lost on a version
        // change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
