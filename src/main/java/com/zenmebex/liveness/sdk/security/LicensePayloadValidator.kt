/*
 * Checks a parsed license payload against the running app and throws LicenseException at the first
 * broken rule. A payload with an online license only needs its key and product id. Any other
 * payload needs features and an expiry, a master-key signature or a listed package, and an expiry
 * that has not passed.
 */
package com.zenmebex.liveness.sdk.security

import android.content.Context
import android.os.Build
import com.zenmebex.liveness.sdk.exceptions.LicenseException
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import com.zenmebex.liveness.sdk.utils.decodeBase64
import com.zenmebex.liveness.sdk.utils.toBase64Bytes
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Date

internal class LicensePayloadValidator {
    /**
     * Returns true only when the signature verifies as SHA256withRSA over the package name bytes
     * under masterKey. Null input, or any exception (which is logged), gives false.
     */
    private fun verifyMasterLicence(context: Context, masterKey: String?, payloadSignature: String?): Boolean {
        if (masterKey == null || payloadSignature == null) return false

        // The return inside runCatching exits the whole function because the lambda is inlined, so
        // the final false is reached only after a failure.
        runCatching {
            val signature = Signature.getInstance("SHA256withRSA")

            // The key string goes through decodeBase64, loses its trailing newlines and PEM header
            // and footer, and goes through toBase64Bytes to give the bytes for X509EncodedKeySpec.
            signature.initVerify(
                KeyFactory.getInstance("RSA")
                    .generatePublic(
                        X509EncodedKeySpec(
                            masterKey.decodeBase64()
                                .trimEnd('\n')
                                .removeSurrounding("-----BEGIN PUBLIC KEY-----\n", "\n-----END PUBLIC KEY-----")
                                .toBase64Bytes()
                        )
                    )
            )
            signature.update(context.packageName.toByteArray())
            return signature.verify(payloadSignature.toBase64Bytes())
        }.onFailure {
            OzLogger.logError(it.message)
        }

        return false
    }

    fun validate(
        payload: LicensePayload,
        context: Context,
        licensePath: String?,
        signature: String?,
    ) {
        // An online license skips the features, app id, signature and expiry checks.
        if (payload.configs?.onlineLicense != null) {
            if (payload.configs?.onlineLicense?.licenseKey == null)
                throw LicenseException("License error. Cannot parse license${licensePath?.let { " at $it" } ?: ""}, invalid format (license_key)")
            if (payload.configs?.onlineLicense?.productId == null)
                throw LicenseException("License error. Cannot parse license${licensePath?.let { " at $it" } ?: ""}, invalid format (product_id)")
        } else {
            if (payload.features == null)
                throw LicenseException("License error. Cannot parse license${licensePath?.let { " at $it" } ?: ""}, invalid format")
            if (payload.expires == null)
                throw LicenseException("License error. Cannot parse license${licensePath?.let { " at $it" } ?: ""}, invalid format")

            // A verified master signature admits any package; otherwise a null app_ids list or one
            // without this package throws.
            if (!verifyMasterLicence(context, payload.configs?.masterLicenceKey, signature)) {
                if (payload.appIds?.contains(context.packageName) != true)
                    throw LicenseException(
                        "License error. Bundle ${context.packageName} is not in the list allowed by license (${payload.appIds?.joinToString()})"
                    )
            }

            val time = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Instant.now().toEpochMilli()
            } else {
                System.currentTimeMillis()
            }
            // expires is in seconds and time in milliseconds. For example, expires 100 becomes
            // 100,000 ms, and a current time of 100,001 gives a difference of 1, which throws; an
            // equal time passes.
            val difference = time.toFloat() - payload.expires * 1000

            if (difference > 0) {
                throw LicenseException(
                    "License error. Current date ${Date()} is later than license expiration date ${Date(payload.expires.toLong() * 1000)}"
                )
            }
        }
    }
}
