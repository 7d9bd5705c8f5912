/*
 * Gson request body that sends a batch of journal entries under the events key.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.zenmebex.liveness.sdk.logging.JournalEntry

@Keep
internal data class EventSessionsRequest(
    @SerializedName("events")
    val entries: List<JournalEntry>,
)
