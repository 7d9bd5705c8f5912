/*
 * Gson adapter that reads a JSON array of key strings into a Transformation list and drops keys
 * matching no entry; writing outputs nothing.
 */
package com.zenmebex.liveness.sdk.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class TransformationsAdapter : TypeAdapter<List<Transformation>>() {
    override fun write(out: JsonWriter?, value: List<Transformation>?) {}

    override fun read(reader: JsonReader): List<Transformation> {
        reader.beginArray()
        // endArray runs only after toList has drained every string.
        return generateSequence { if (reader.hasNext()) reader.nextString() else null }
            .mapNotNull { key -> Transformation.values().find { it.key == key } }
            .toList()
            .also { reader.endArray() }
    }
}
