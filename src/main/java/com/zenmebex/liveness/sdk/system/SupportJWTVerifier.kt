/*
 * Checks an RS256-signed JWT against a given RSA public key by fitting the Android JWT parser to
 * the interfaces the auth0 java-jwt verifier expects. verify() parses the token and wraps the
 * parsed claims and the raw dot-separated segments in a DecodedJWT. It then builds a verifier
 * whose custom Algorithm recomputes the SHA256withRSA signature over header.payload. A bad
 * signature throws IllegalStateException, and the library's claim checks also throw from the final
 * verify call, so returning normally means the token passed.
 */
package com.zenmebex.liveness.sdk.system

import android.util.Base64
import com.auth0.android.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.interfaces.Claim
import com.auth0.jwt.interfaces.DecodedJWT
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Date

internal class SupportJWTVerifier {
    fun verify(token: String, publicKey: RSAPublicKey) {
        // Segments are kept as raw base64url text: index 0 is the header, 1 the payload and 2 the
        // signature. The signature is checked over these exact strings, not over re-encoded JSON.
        val parts = token.split(".")
        val jwt = JWT(token)
        val decodedJWT = object : DecodedJWT {
            override fun getIssuer(): String? = jwt.issuer

            override fun getExpiresAt(): Date? = jwt.expiresAt

            override fun getType(): String? = jwt.header["typ"] as String?

            override fun getSignature(): String = parts[2]

            override fun getPayload(): String = parts[1]

            override fun getSubject(): String? = jwt.subject

            // The key id is read from a payload claim named "key", not from a header field.
            override fun getKeyId(): String? = jwt.getClaim("key").asString()

            override fun getToken(): String = token

            override fun getId(): String? = jwt.id

            override fun getContentType(): String? = null

            // Each map value is built through getClaim below, so the map and single lookups use
            // the same adapter.
            override fun getClaims(): MutableMap<String, Claim> =
                jwt.claims.keys.associateWith(::getClaim).toMutableMap()

            override fun getAudience(): MutableList<String>? = jwt.audience

            override fun getHeaderClaim(name: String?): Claim? = null

            override fun getAlgorithm(): String? = jwt.header["alg"] as String?

            override fun getHeader(): String = parts[0]

            override fun getNotBefore(): Date? = jwt.notBefore

            // Fits the Android library's claim to the java-jwt Claim interface by passing each
            // typed accessor through, with the requested class for object, list and array
            // conversions.
            override fun getClaim(name: String): Claim {
                val claim = jwt.getClaim(name)
                return object : Claim {
                    override fun isNull(): Boolean = claim == null

                    override fun asBoolean(): Boolean? = claim.asBoolean()

                    override fun asInt(): Int? = claim.asInt()

                    override fun <T : Any?> asList(tClazz: Class<T>?): List<T>? = claim.asList(tClazz)

                    override fun asLong(): Long? = claim.asLong()

                    override fun asDouble(): Double? = claim.asDouble()

                    override fun asDate(): Date? = claim.asDate()

                    override fun asMap(): MutableMap<String, Any> {
                        return mutableMapOf()
                    }

                    override fun asString(): String? = claim.asString()

                    override fun <T : Any?> `as`(tClazz: Class<T>?): T? = claim.asObject(tClazz)

                    override fun <T : Any?> asArray(tClazz: Class<T>?): Array<T>? = claim.asArray(tClazz)
                }
            }

            override fun getIssuedAt(): Date? = jwt.issuedAt
        }
        val algorithm = object : Algorithm("RS256", "SHA256withRSA") {
            override fun verify(jwt: DecodedJWT?) {
                // The signed input is the header bytes, a single '.' byte, then the payload bytes,
                // which is the JWS signing input. The signature segment is decoded with the
                // URL_SAFE alphabet before the comparison. The check reads decodedJWT from the
                // enclosing scope rather than the jwt parameter.
                if (!Signature.getInstance("SHA256withRSA").apply {
                        initVerify(publicKey)
                        update(decodedJWT.header.toByteArray())
                        update('.'.toByte())
                        update(decodedJWT.payload.toByteArray())
                    }.verify(
                        Base64.decode(
                            /* str = */ decodedJWT.signature,
                            /* flags = */ Base64.URL_SAFE,
                        ),
                    )
                ) {
                    throw IllegalStateException("Verification failed")
                }
            }

            @Deprecated("Deprecated in Java", ReplaceWith("byteArrayOf()"))
            override fun sign(contentBytes: ByteArray?): ByteArray {
                return byteArrayOf()
            }
        }
        // ignoreIssuedAt turns off the issued-at check, so a token whose iat lies in the future
        // still passes.
        com.auth0.jwt.JWT.require(algorithm)
            .ignoreIssuedAt()
            .build()
            .verify(decodedJWT)
    }

}
