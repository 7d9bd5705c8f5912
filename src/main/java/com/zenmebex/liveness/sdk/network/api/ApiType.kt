/*
 * Enum with two constants, EVENTS and CORE, and no other members.
 */
package com.zenmebex.liveness.sdk.network.api

internal enum class ApiType {
    EVENTS,
    CORE;
}
