/*
 * Closed set of outcomes for one analysed frame. Outcomes without data are singleton objects,
 * while hints, restarts, one-shot captures and failures carry their data.
 */
package com.zenmebex.liveness.sdk.podium.entity

import android.graphics.Bitmap
import androidx.annotation.StringRes
import com.zenmebex.liveness.sdk.customization.Icon

/**
 * What the rules made of one analysed frame.
 */
sealed class AnalysisResult {
    object NoAction : AnalysisResult()
    object NoFace : AnalysisResult()
    object Flare : AnalysisResult()
    object StartCapture : AnalysisResult()
    object GestureSuccess : AnalysisResult()
    object Success : AnalysisResult()
    object PreparingTimeOut : AnalysisResult()
    object ActionTimeOut : AnalysisResult()

    /**
     * messageResId must be a string resource, and icon may be null.
     */
    data class Hint(@StringRes val messageResId: Int, val icon: Icon?) : AnalysisResult()

    /**
     * rule defaults to null, so a restart need not name a Rule.
     */
    data class Restart(val rule: Rule? = null) : AnalysisResult()

    class OneShotSuccess(val bitmap: Bitmap) : AnalysisResult()

    class Failure(val throwable: Throwable) : AnalysisResult()
}
