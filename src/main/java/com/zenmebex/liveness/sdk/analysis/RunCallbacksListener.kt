/*
 * Adapts three Kotlin functions to the AnalysisRequest.AnalysisListener interface, passing each
 * error, status change and success straight to the matching function without any other logic.
 */
package com.zenmebex.liveness.sdk.analysis

import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import com.zenmebex.liveness.sdk.exceptions.OzException

class RunCallbacksListener internal constructor(
        private val failureCallback: (Exception) -> Unit,
        private val successCallback: (RequestResult) -> Unit,
        private val statusCallback: ((AnalysisRequest.AnalysisStatus) -> Unit)?
) : AnalysisRequest.AnalysisListener {

    override fun onError(error: OzException) {
        failureCallback(error)
    }

    override fun onStatusChange(status: AnalysisRequest.AnalysisStatus) {
        // The status callback is optional, so status updates are dropped when it is null.
        statusCallback?.invoke(status)
    }

    override fun onSuccess(result: RequestResult) {
        successCallback(result)
    }
}
