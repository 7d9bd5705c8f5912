/*
 * Returns the list of FPS ranges held in a map entry with an integer key and drops the key.
 */
package com.zenmebex.liveness.sdk.screens.presentation

import android.util.Range

private object FpsRangesOfEntry : (Map.Entry<Int, List<Range<Int>>>) -> List<Range<Int>> {
    override fun invoke(entry: Map.Entry<Int, List<Range<Int>>>): List<Range<Int>> {
        return entry.value
    }
}
