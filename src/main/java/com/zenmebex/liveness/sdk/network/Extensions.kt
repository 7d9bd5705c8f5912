/*
 * Wraps a coroutine Job in the SDK's Cancelable interface, so calling cancel() on the wrapper
 * cancels that Job.
 */
package com.zenmebex.liveness.sdk.network

import com.zenmebex.liveness.sdk.core.Cancelable
import kotlinx.coroutines.Job

internal fun Job.toOzCancelable(): Cancelable = object : Cancelable {
    override fun cancel() {
        this@toOzCancelable.cancel()
    }
}
