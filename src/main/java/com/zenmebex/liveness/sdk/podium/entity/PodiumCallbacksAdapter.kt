/*
 * Reads a JSON array of strings into PodiumCallback values by passing each string to
 * fetchNamedBracesValue under the name callback, then matching the result against the enum keys.
 */
package com.zenmebex.liveness.sdk.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import com.zenmebex.liveness.sdk.utils.fetchNamedBracesValue

internal class PodiumCallbacksAdapter : TypeAdapter<List<PodiumCallback>>() {
    override fun read(reader: JsonReader): List<PodiumCallback> {
        reader.beginArray()
        // The sequence is lazy, but toList consumes every element before endArray runs; strings
        // that yield no value or no matching key are dropped.
        val results = generateSequence {
            return@generateSequence if (reader.hasNext()) reader.nextString() else null
        }.mapNotNull { rawString ->
            fetchNamedBracesValue("callback", rawString)
        }.mapNotNull { subString ->
            PodiumCallback.values().firstOrNull { it.key == subString }
        }.toList()
        reader.endArray()

        return results
    }

    override fun write(out: JsonWriter?, value: List<PodiumCallback>?) {}
}
