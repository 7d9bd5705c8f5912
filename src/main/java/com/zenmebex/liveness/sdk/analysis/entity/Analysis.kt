package com.zenmebex.liveness.sdk.analysis.entity

import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia

/**
 * One analysis of a request. params are sent to the server with a server-based analysis; strategy
 * decides what a hybrid analysis uploads after it has run on the device.
 */
data class Analysis(
    val type: Type,
    val mode: Mode,
    val mediaList: List<OzAbstractMedia>,
    val params: Map<String, Any> = emptyMap(),
    val strategy: SizeReductionStrategy? = null,
) {
    /**
     * Media results already known, carried along when the rest is rerun on the server.
     */
    var keepMedia: List<ResultMedia> = emptyList()

    enum class Type { QUALITY, BIOMETRY }

    enum class Mode { ON_DEVICE, SERVER_BASED, HYBRID }

    enum class SizeReductionStrategy { UPLOAD_ORIGINAL, UPLOAD_COMPRESSED, UPLOAD_BEST_SHOT, UPLOAD_NOTHING }
}
