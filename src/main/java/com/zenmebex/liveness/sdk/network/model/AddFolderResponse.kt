/*
 * Gson model of a folder-creation reply, mapping folder_id to folderId.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class AddFolderResponse(
    @SerializedName("folder_id")
    val folderId: String,
)
