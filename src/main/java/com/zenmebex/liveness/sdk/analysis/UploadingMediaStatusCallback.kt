package com.zenmebex.liveness.sdk.analysis

import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia

/**
 * Turns an upload's (attempt, percent) progress for one media into an UploadingMedia status. The
 * media count is read from mediaList on every call.
 */
internal class UploadingMediaStatusCallback(
    private val onStatusChange: (AnalysisRequest.AnalysisStatus) -> Unit,
    private val media: OzAbstractMedia,
    private val index: Int,
    private val mediaList: List<OzAbstractMedia>,
) : (Int, Int) -> Unit {
    override fun invoke(attempt: Int, percent: Int) {
        onStatusChange(
            AnalysisRequest.AnalysisStatus.UploadingMedia(
                media = media,
                index = index,
                from = mediaList.size,
                uploadCount = attempt,
                percentage = percent
            )
        )
    }
}
