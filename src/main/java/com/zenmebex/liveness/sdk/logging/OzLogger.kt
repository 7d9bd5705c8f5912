package com.zenmebex.liveness.sdk.logging

import android.util.Log
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.system.FileHelper
import com.zenmebex.liveness.sdk.utils.gson
import java.util.Date
import java.util.UUID

/**
 * The SDK's log: messages go to Logcat and the log file as OzLogging allows; journal entries are
 * stored for upload (Persist) and passed to the journal observer.
 */
object OzLogger {
    private var logging = OzLogging()
    private var logLevel = LogLevel.DEBUG

    var eventsSessionId: String = UUID.randomUUID().toString()
    var scenarioSessionId: String? = null
    var actionSessionId: String? = null

    fun setLogging(logging: OzLogging) {
        this.logging = logging
    }

    fun setLogLevel(logLevel: LogLevel) {
        this.logLevel = logLevel
    }

    fun log(tag: String, message: String) {
        if (logLevel == LogLevel.DEBUG) write(Log.DEBUG, tag, message)
    }

    fun logError(message: String?) {
        write(Log.ERROR, OzLivenessSDK.LOG_TAG, message.toString())
    }

    fun logJournal(event: JournalEntry.Event, context: JournalEntry.Context) {
        val entry = JournalEntry(System.currentTimeMillis(), event, context, eventsSessionId, scenarioSessionId, actionSessionId)
        // Storing needs the SDK context; before init the entry only reaches the observer.
        runCatching { Persist.putJournalEntry(entry.timestamp, gson.toJson(entry)) }
        logging.journalObserver?.onEntry(entry)
    }

    fun readLog(): CharSequence = runCatching { FileHelper.logFile.readText() }.getOrDefault("")

    fun clearLog() {
        runCatching { FileHelper.logFile.writeText("") }
    }

    private fun write(priority: Int, tag: String, message: String) {
        if (logging.allowDefaultLogging) Log.println(priority, tag, message)
        if (logging.allowFileLogging) runCatching { FileHelper.logFile.appendText("${Date()} $tag: $message\n") }
    }
}
