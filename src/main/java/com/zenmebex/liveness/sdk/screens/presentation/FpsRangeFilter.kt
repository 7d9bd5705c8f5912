/*
 * Accepts an FPS range only if its upper bound is at most 30 and its lower bound at most 20, so
 * 15–30 passes and 24–30 fails.
 */
package com.zenmebex.liveness.sdk.screens.presentation

import android.util.Range

private object FpsRangeFilter : (Range<Int>) -> Boolean {
    override fun invoke(range: Range<Int>): Boolean {
        return range.upper <= 30 && range.lower <= 20
    }
}
