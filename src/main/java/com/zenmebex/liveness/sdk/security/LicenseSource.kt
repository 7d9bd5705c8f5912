/*
 * Says where a license comes from, either an integer asset id or a file path.
 */
package com.zenmebex.liveness.sdk.security

sealed class LicenseSource {
    data class LicenseAssetId(val id: Int) : LicenseSource()

    data class LicenseFilePath(val path: String) : LicenseSource()
}
