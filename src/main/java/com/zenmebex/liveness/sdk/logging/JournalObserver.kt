package com.zenmebex.liveness.sdk.logging

/**
 * Receives every journal entry as it is written.
 */
fun interface JournalObserver {
    fun onEntry(entry: JournalEntry)
}
