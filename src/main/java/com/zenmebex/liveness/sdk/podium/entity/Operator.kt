/*
 * Pairs each comparison symbol with a Float predicate that puts a on the left, so GT.validate(3f,
 * 2f) is true.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep

@Keep
enum class Operator(val key: String, val validate: (a: Float, b: Float) -> Boolean) {
    LT("<", { a, b -> a < b }),
    LE("<=", { a, b -> a <= b }),
    GT(">", { a, b -> a > b }),
    GE(">=", { a, b -> a >= b }),
    EQ("==", { a, b -> a == b }),
    NE("!=", { a, b -> a != b }),
}
