/*
 * Defines the integer result codes the liveness flow reports. SUCCESS is -1 and failures are
 * positive values. It also tells which codes come from online license checking.
 */
package com.zenmebex.liveness.sdk.core

object OzLivenessResultCode {

    const val SUCCESS = -1
    const val ERROR = 3
    const val ATTEMPTS_EXHAUSTED_ERROR = 4
    const val VIDEO_RECORD_ERROR = 5
    const val NO_ACTIONS_ERROR = 6
    const val FORCE_CLOSED = 7
    const val DEVICE_HAS_NO_FRONT_CAMERA = 8
    const val DEVICE_HAS_NO_MAIN_CAMERA = 9
    const val DEVICE_CAMERA_CONFIGURATION_NOT_SUPPORTED = 10
    const val USER_CLOSED_LIVENESS = 13
    const val FACE_ALIGNMENT_TIMEOUT = 12
    const val INVALID_LICENSE_SERVER_REQUEST = 14
    const val CHECK_LICENSE_TEMPORARY_ERROR = 15
    const val CHECK_LICENSE_TIMEOUT = 16
    const val INVALID_LICENSE_PRODUCT_ID = 17
    const val INVALID_LICENSE_KEY = 19
    const val LICENSE_REVOKED = 18
    const val LICENSE_EXPIRED = 20
    const val LICENSE_SUSPENDED = 21
    const val LICENSE_LIMIT_REACHED = 22
    const val LICENSE_SERVER_NO_CONNECTION = 23
    const val LICENSE_FRAUD_DETECTED = 24
    const val INVALID_LICENSE_SERVER_RESPONSE = 25
    const val CHECK_LICENSE_UNKNOWN_ERROR = 26
    const val INVALID_LICENSE_DATA = 27
    const val SYNC_CHECK_LICENSE_METHOD_USED = 28
    const val LICENSE_BUNDLE_ERROR = 29
    const val LICENSE_NOT_INITIALIZED = 30
    const val LICENSE_PARSE_ERROR = 31
    const val LICENSE_ACTIVATION_LIMIT_REACHED = 32

    fun isOnlineLicenseResultCode(code: Int?): Boolean {
        // Codes 14 through 32 inclusive count as online license results, so USER_CLOSED_LIVENESS
        // (13) and FACE_ALIGNMENT_TIMEOUT (12) do not. A null code returns false. A new license
        // code outside 14..32 would not be classified as online.
        return code in 14..32
    }
}
