/*
 * Named float reducers, each applied to an input array to yield one value and looked up by its key
 * string; ABS_DEGREES and ABS_MULTI_AND_DIFF build on other entries.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep

@Keep
enum class Transformation(val key: String, val apply: (floatArray: FloatArray) -> Float) {
    DIFF("diff", { floatArray -> floatArray[0] - floatArray[1] }),
    /**
     * Divides the first element by the second.
     */
    SUB("sub", { floatArray -> floatArray[0] / floatArray[1] }),
    ABS("abs", { floatArray -> Math.abs(floatArray[0]) }),
    DEGREES("degrees", { floatArray -> floatArray[0] * 180F / Math.PI.toFloat() }),
    IDENT("ident", { floatArray -> floatArray[0] }),
    ABS_DEGREES("abs_degrees", { floatArray -> ABS.apply(floatArrayOf(DEGREES.apply(floatArray))) }),
    /**
     * With one element, the comparison is against the float maximum, so the first element is
     * returned unchanged.
     */
    MIN("min", { floatArray -> Math.min(floatArray[0], if (1 <= floatArray.lastIndex) floatArray[1] else Float.MAX_VALUE) }),
    MAX("max", { floatArray -> Math.max(floatArray[0], if (1 <= floatArray.lastIndex) floatArray[1] else -Float.MAX_VALUE) }),
    MEAN("mean", { floatArray -> floatArray.average().toFloat() }),
    /**
     * Averages only when exactly ten values are present; any other count yields 0.
     */
    MEAN_STRONG("mean_strong", { floatArray -> if (floatArray.size == 10) floatArray.average().toFloat() else 0F }),
    /**
     * Weights element i by i+1, so [2, 4] gives (2 + 8) / 3 ≈ 3.33.
     */
    WEIGHTED_MEAN("weighted_mean", { floatArray -> floatArray.mapIndexed { index, fl -> fl * (index +1) }.sum() / (1..floatArray.size).sum()},),
    MULTI_AND_DIFF("multi_and_diff", { floatArray -> floatArray[0] * floatArray[1] - floatArray[2] }),
    ABS_MULTI_AND_DIFF("abs_multi_and_diff", { floatArray -> ABS.apply(floatArrayOf(MULTI_AND_DIFF.apply(floatArray))) })
}
