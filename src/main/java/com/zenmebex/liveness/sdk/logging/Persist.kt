/*
 * Keeps journal entries in a local SQLite table and hands them out oldest first in batches of at
 * most 100. A caller reads a batch with takeJournalEntries, then passes its lastRowId to
 * consumeJournalEntries to delete exactly those rows; hasMore tells whether another batch is
 * waiting. The database opens lazily on first use, and each open drops entries older than 14 days.
 */
package com.zenmebex.liveness.sdk.logging

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zenmebex.liveness.sdk.core.CoreInternal
import java.util.Calendar

@SuppressLint("Recycle")
internal object Persist {

    private const val KEEP_DAYS = 14
    private const val LIMIT = 100

    /**
     * The first access opens the database and runs Helper.onOpen, so CoreInternal.context must be
     * ready by then.
     */
    private val database by lazy { Helper(CoreInternal.context).writableDatabase }

    class JournalEntries(
        val entries: List<String>,
        val lastRowId: Long,
        val hasMore: Boolean,
    )

    fun consumeJournalEntries(lastRowId: Long) {
        /**
         * Removes every row up to and including lastRowId; with the -1 from an empty batch, no
         * auto-assigned row matches.
         */
        database.delete("journal", "rowid <= ?", arrayOf(lastRowId.toString()))
    }

    fun putJournalEntry(timestamp: Long, entry: String) {
        val values = ContentValues()
        values.put("timestamp", timestamp)
        values.put("entry", entry)
        database.insert("journal", null, values)
    }

    fun takeJournalEntries(): JournalEntries {
        // One row more than the limit is read to tell whether more entries remain
        val list = database
            .query(
                "journal", arrayOf("rowid", "entry"), null, null, null, null,
                "rowid ASC", "${LIMIT + 1}"
            )
            ?.use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor else null }
                    .map { it.getLong(0) to it.getString(1)!! }
                    .toList()
            }
            .orEmpty()
        // Example: with 101 rows read, 100 entries come back, lastRowId is the 100th row's id, and
        // hasMore is true.
        return JournalEntries(
            entries = list.asSequence().take(LIMIT).map { it.second }.toList(),
            lastRowId = list
                .asSequence()
                .take(LIMIT)
                .lastOrNull()
                ?.first
                ?: -1L,
            hasMore = list.size > LIMIT
        )
    }

    internal class Helper(context: Context) : SQLiteOpenHelper(context, "oz-persist", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE journal (timestamp INTEGER NOT NULL, entry TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Nothing to upgrade
        }

        override fun onOpen(db: SQLiteDatabase) {
            db.delete("journal", "timestamp < ?", arrayOf(Calendar
                .getInstance()
                .apply { add(Calendar.DAY_OF_YEAR, -KEEP_DAYS) }
                .timeInMillis.toString()))
        }
    }
}
