/*
 * Request body that streams an in-memory byte array to OkHttp in buffer-sized chunks, reporting
 * upload progress as an integer percentage to an optional listener before each chunk is written.
 */
package com.zenmebex.liveness.sdk.network

import java.io.ByteArrayInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * if you want to listen progress of uploading
 */
internal class ProgressRequestBody(
    private val bytes: ByteArray,
    private val listener: ((percent: Int) -> Unit)?,
) : RequestBody() {
    /**
     * Returning null means this body supplies no media type of its own.
     */
    override fun contentType(): MediaType? = null

    /**
     * A known length lets OkHttp send a Content-Length header instead of chunked encoding.
     */
    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        val total = bytes.size.toLong()
        var progress = 0L
        val array = ByteArray(DEFAULT_BUFFER_SIZE)
        var read: Int
        ByteArrayInputStream(bytes).use { ins ->
            while (ins.read(array).also { read = it } != -1) {
                // The percentage counts only bytes written before this chunk, so 10,000 bytes with
                // the 8,192-byte default buffer give 0 and then 81. An empty array ends the loop
                // at once, so total is never zero at this point.
                val percentage = (progress * 100f / total).toInt()
                listener?.invoke(percentage)
                progress += read.toLong()
                sink.write(array, 0, read)
            }
        }
    }
}
