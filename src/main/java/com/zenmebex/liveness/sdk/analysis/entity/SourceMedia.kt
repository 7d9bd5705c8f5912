package com.zenmebex.liveness.sdk.analysis.entity

import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia

/**
 * A media as the server knows it; ozMedia is the caller's media it came from, if any.
 */
data class SourceMedia(
    val ozMedia: OzAbstractMedia?,
    val mediaId: String? = null,
    val mediaType: String? = null,
    val tags: List<String>? = null,
    val originalName: String? = null,
)
