/*
 * Turns one entry of an analysis output map into a "key: value" text line, using the value's
 * string property.
 */
package com.zenmebex.liveness.sdk.screens.presentation

import com.zenmebex.liveness.sdk.podium.entity.AnalysisOutput

internal object AnalysisOutputFormatter : (Map.Entry<String, AnalysisOutput>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, AnalysisOutput>): CharSequence {
        return "${entry.key}: ${entry.value.string}"
    }
}
