/*
 * Two operators, each parsed from its lowercase key.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep

@Keep
enum class UnionOperator(val key: String) {
    OR("or"),
    AND("and")
}
