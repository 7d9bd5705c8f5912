package com.zenmebex.liveness.sdk.logging

/**
 * DEBUG logs everything; ERROR logs errors only.
 */
enum class LogLevel {
    DEBUG,
    ERROR;

    companion object {
        fun fromApi(value: String): LogLevel? = values().find { it.name.equals(value, ignoreCase = true) }
    }
}
