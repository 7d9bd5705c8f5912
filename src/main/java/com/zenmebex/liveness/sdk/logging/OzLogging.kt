/*
 * Logging options: two switches, both on by default, and an optional journal observer.
 */
package com.zenmebex.liveness.sdk.logging

data class OzLogging(
    val allowDefaultLogging: Boolean = true,
    val allowFileLogging: Boolean = true,
    val journalObserver: JournalObserver? = null,
)
