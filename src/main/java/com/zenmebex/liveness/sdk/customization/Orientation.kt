package com.zenmebex.liveness.sdk.customization

/**
 * The edge of the face frame a hint icon sits on.
 */
enum class Orientation { TOP, BOTTOM, LEFT, RIGHT }
