/*
 * Bridges Kotlin to the oz_native JNI library for image-plane copying, asset and log-data
 * encryption, and license checks. It also verifies JWT activation tokens against a public key the
 * native side supplies. init must load the library before any external function is called.
 * decryptAsset also needs CoreInternal to hold a context.
 */
package com.zenmebex.liveness.sdk.core

import android.content.res.AssetManager
import android.os.Build
import android.util.Base64
import androidx.annotation.Keep
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.zenmebex.liveness.sdk.security.model.License
import com.zenmebex.liveness.sdk.system.SupportJWTVerifier
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import org.tensorflow.lite.Interpreter

@Suppress("FunctionName", "KotlinJniMissingFunction")
internal object NativeLibWrapper {

    @Keep
    external fun copyPlane(
        from: ByteArray,
        fromOffset: Int,
        fromRowStride: Int,
        fromPixelStride: Int,
        to: ByteBuffer,
        toRowStride: Int,
        toPixelStride: Int,
        width: Int,
        height: Int,
    ): Boolean

    @Keep
    external fun extractPlaneCropped(
        from: ByteBuffer,
        fromRowStride: Int,
        fromPixelStride: Int,
        fromLeft: Int,
        fromTop: Int,
        fromRight: Int,
        fromBottom: Int,
        to: ByteArray,
        toOffset: Int,
        toPixelStride: Int,
        toShift: Int,
    ): Boolean

    @Keep
    external fun putPairsSwapped(
        to: ByteBuffer,
        position: Int,
        from: ByteArray,
        offset: Int,
        count: Int,
    ): Boolean

    @Keep
    external fun sampleNV12(to: ByteArray, from: ByteArray, width: Int, height: Int, sample: Int): Boolean

    private external fun isLicenseValid(jarray: ByteArray, message: ByteArray, sign: ByteArray): Boolean

    private external fun encryptAsset(assets: AssetManager, filename: String): Interpreter

    private external fun decryptAsset(assets: AssetManager, filename: String): Interpreter

    private external fun encryptByteArray(data: ByteArray): ByteArray

    private external fun decryptByteArray(data: ByteArray): ByteArray

    private external fun getJWTToken(): String

    /**
     * CoreInternal.init calls this on every init, before any external function is used.
     */
    internal fun init() {
        System.loadLibrary("oz_native")
    }

    /**
     * Gets the AssetManager from CoreInternal.context, so this throws if CoreInternal.init has not
     * run.
     */
    fun decryptAsset(filename: String): Interpreter {
        val assets = CoreInternal.context.assets
        return decryptAsset(assets, filename)
    }

    /**
     * Log data encryption and decryption are handed straight to the native byte-array functions.
     */
    fun encryptLogData(data: ByteArray) = encryptByteArray(data)

    fun decryptLogData(data: ByteArray) = decryptByteArray(data)

    internal fun verifyJWTToken(activationToken: String) {
        // The verification public key is provided by the native library
        val decoded = Base64.decode(getJWTToken(), Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(decoded)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        // From API 26 the java-jwt library verifies with RS256 and skips the issued-at check.
        // Older devices use SupportJWTVerifier. The method returns nothing, so a rejected token
        // can only surface as a thrown exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JWT.require(Algorithm.RSA256(publicKey as RSAPublicKey, null))
                .ignoreIssuedAt()
                .build()
                .verify(activationToken)
        } else {
            val verifier = SupportJWTVerifier()
            verifier.verify(activationToken, publicKey as RSAPublicKey)
        }
    }

    internal fun isLicenseValid(license: License): Boolean {
        // Passes the license's public key, Base64 payload and signature to the native check as the
        // UTF-8 bytes of their strings.
        return isLicenseValid(
            license.encodedPublicKey.toByteArray(),
            license.payloadB64.toByteArray(),
            license.signature.toByteArray()
        )
    }
}
