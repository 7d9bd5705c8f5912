/*
 * Forwards each map of analysis outputs that this collector receives to the presenter's
 * updateAnalysisOutput, unchanged.
 */
package com.zenmebex.liveness.sdk.screens.presentation

import com.zenmebex.liveness.sdk.podium.entity.AnalysisOutput
import kotlinx.coroutines.flow.FlowCollector

internal class DebugOutputCollector(private val presenter: LivenessPresenter) : FlowCollector<Map<String, AnalysisOutput>> {

    override suspend fun emit(value: Map<String, AnalysisOutput>) {
        presenter.updateAnalysisOutput(value)
    }
}
