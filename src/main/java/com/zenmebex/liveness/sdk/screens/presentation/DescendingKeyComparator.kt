/*
 * Orders map entries by integer key with the largest first, so keys 3, 1, 2 sort as 3, 2, 1.
 */
package com.zenmebex.liveness.sdk.screens.presentation

private class DescendingKeyComparator<T> : Comparator<Map.Entry<Int, T>> {
    override fun compare(entry1: Map.Entry<Int, T>, entry2: Map.Entry<Int, T>): Int =
        compareValues(entry2.key, entry1.key)
}
