/*
 * Passes every result from the inspector's output flow to handleAnalysisResult, and suspends the
 * caller until the flow ends.
 */
package com.zenmebex.liveness.sdk.screens.presentation

import com.zenmebex.liveness.sdk.podium.PodiumRulesInspector
import kotlinx.coroutines.flow.onStart

internal suspend fun LivenessPresenter.collectAnalysisResults(inspector: PodiumRulesInspector) {
    inspector.output
        .onStart {
            // Runs once before the first value, using the liveness inspector's width or 0.6 when
            // it is null.
            livenessView.updateFrameRelativeHeight(
                livenessInspector?.frameRelativeWidth ?: 0.6f
            )
        }
        .collect { handleAnalysisResult(it) }
}
