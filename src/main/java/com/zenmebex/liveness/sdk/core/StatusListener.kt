package com.zenmebex.liveness.sdk.core

import com.zenmebex.liveness.sdk.exceptions.OzException

interface StatusListener<T> {
    fun onSuccess(result: T)
    fun onError(error: OzException)
    /**
     * This has a no-op default, so implementers only have to provide the two result methods.
     */
    fun onStatusChanged(status: String?) {}
}

/**
 * Builds a StatusListener from lambdas; status updates are ignored unless a handler is given.
 */
fun <T> statusListener(
    onSuccess: (T) -> Unit,
    onFailure: (OzException) -> Unit,
    onStatusChanged: (String?) -> Unit = {}
) = object : StatusListener<T> {
    // The parameters share names with the overridden members, so they are invoked explicitly
    override fun onSuccess(result: T) = onSuccess.invoke(result)

    override fun onError(error: OzException) = onFailure(error)

    override fun onStatusChanged(status: String?) = onStatusChanged.invoke(status)
}
