/*
 * Gson adapter that maps one JSON string to the UnionOperator with that key; an unknown key or a
 * null reader gives null, and writing outputs nothing.
 */
package com.zenmebex.liveness.sdk.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class UnionOperatorAdapter : TypeAdapter<UnionOperator>() {
    override fun write(out: JsonWriter?, value: UnionOperator?) {}

    override fun read(reader: JsonReader?): UnionOperator? {
        val str = reader?.nextString()
        return UnionOperator.values().find { it.key == str }
    }
}
