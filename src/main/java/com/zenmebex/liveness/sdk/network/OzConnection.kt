/*
 * Describes how to reach and authenticate to a server: a base URL plus either a token or a
 * username and password, chosen by Type. The companion factories fill only the fields for their
 * Type and leave the rest null, but the primary constructor does not check that pairing.
 */
package com.zenmebex.liveness.sdk.network

data class OzConnection(
    val baseUrl: String,
    val type: Type,
    val token: String? = null,
    val username: String? = null,
    val password: String? = null
) {
    enum class Type { TOKEN, CREDENTIALS }

    companion object {
        fun fromServiceToken(host: String, token: String): OzConnection {
            return OzConnection(baseUrl = host, type = Type.TOKEN, token = token)
        }

        fun fromCredentials(host: String, username: String, password: String): OzConnection {
            return OzConnection(baseUrl = host, type = Type.CREDENTIALS, username = username, password = password)
        }
    }
}
