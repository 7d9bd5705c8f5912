package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep

/**
 * The server's media info; none of its fields is read.
 */
@Keep
internal class Info
