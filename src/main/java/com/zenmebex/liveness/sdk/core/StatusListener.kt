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
