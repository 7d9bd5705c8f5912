package com.zenmebex.liveness.sdk.core.model

import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.podium.entity.AnalysisResult

/**
 * Actions travel as ordinals, so the declaration order is part of the intent format. duration and
 * timeToEndTarget are in milliseconds.
 */
enum class OzAction(
    val duration: Int,
    val timeToEndTarget: Int,
    val ozMediaTag: OzMediaTag,
    val hint: AnalysisResult.Hint?,
) {
    Blank(3000, 500, OzMediaTag.Blank, AnalysisResult.Hint(R.string.action_hint_hold_still, null)),
    OneShot(3000, 0, OzMediaTag.VideoSelfieOneShot, AnalysisResult.Hint(R.string.action_hint_hold_still, null)),
    Scan(5000, 500, OzMediaTag.VideoSelfieScan, AnalysisResult.Hint(R.string.action_hint_scan, null)),
}
