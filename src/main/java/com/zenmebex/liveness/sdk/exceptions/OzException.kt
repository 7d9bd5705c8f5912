package com.zenmebex.liveness.sdk.exceptions

/**
 * Error reported by the SDK. apiErrorCode is the screen result code (see OzLivenessResultCode) or
 * the HTTP status, when there is one.
 */
open class OzException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null,
    val apiErrorCode: Int? = null,
) : Exception(message, cause) {
    constructor(cause: Throwable) : this(cause.toString(), cause)

    constructor(code: Int, message: String?) : this(message, null, code)

    constructor(code: Int, cause: Throwable) : this(cause.toString(), cause, code)
}
