package com.zenmebex.liveness.sdk.core.model

/**
 * value is the tag the server receives with the media.
 */
enum class OzMediaTag(val value: String) {
    PhotoSelfie("photo_selfie"),
    VideoSelfieScan("video_selfie_scan"),
    VideoSelfieOneShot("video_selfie_oneshot"),
    Blank("video_selfie_blank"),
}
