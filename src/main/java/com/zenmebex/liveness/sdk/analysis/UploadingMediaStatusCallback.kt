package com.zenmebex.liveness.sdk.analysis

import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia

/**
 * Turns byte progress (current, total) for one media into an UploadingMedia status. mediaCount is
 * read from mediaList on every call.
 */
internal class UploadingMediaStatusCallback(
    private val onStatusChange: (AnalysisRequest.AnalysisStatus) -> Unit,
    private val media: OzAbstractMedia,
    private val index: Int,
    private val mediaList: List<OzAbstractMedia>,
) : (Int, Int) -> Unit {
    override fun invoke(current: Int, total: Int) {
        onStatusChange(
            AnalysisRequest.AnalysisStatus.UploadingMedia(
                media = media,
                index = index,
                mediaCount = mediaList.size,
                openedBytes = current,
                contentLengthBytes = total
            )
        )
    }
}
