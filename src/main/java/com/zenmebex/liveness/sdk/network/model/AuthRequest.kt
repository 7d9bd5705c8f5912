/*
 * Gson request body for a login, nesting the email and password under a credentials object.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class AuthRequest(
    @SerializedName("credentials")
    val credentials: Credentials,
) {
    /**
     * Both fields are nullable.
     */
    @Keep
    data class Credentials(
        @SerializedName("email")
        val email: String?,
        @SerializedName("password")
        val password: String?,
    )
}
