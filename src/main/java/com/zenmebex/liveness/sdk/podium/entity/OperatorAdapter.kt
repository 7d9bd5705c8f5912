/*
 * Turns a JSON string into the Operator whose key matches it exactly, such as ">=" to GE.
 */
package com.zenmebex.liveness.sdk.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class OperatorAdapter : TypeAdapter<Operator>()  {
    override fun read(reader: JsonReader?): Operator? {
         val operatorName = reader?.nextString()
         // An unknown symbol, or a null reader that gives a null name, matches no key and returns
         // null.
         return Operator.values().find { operatorName == it.key }
    }

    override fun write(out: JsonWriter?, value: Operator?) {}
}
