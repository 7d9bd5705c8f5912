package com.zenmebex.liveness.sdk

import android.content.Context
import android.graphics.RectF
import android.os.Build
import android.util.Base64
import androidx.fragment.app.FragmentFactory
import com.google.gson.JsonParser
import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.core.statusListener
import com.zenmebex.liveness.sdk.exceptions.LicenseException
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.podium.PodiumRulesInspector
import com.zenmebex.liveness.sdk.podium.entity.Transformation
import com.zenmebex.liveness.sdk.screens.LivenessFragment
import com.zenmebex.liveness.sdk.security.LicenseSource
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import com.zenmebex.liveness.sdk.utils.flipHorizontal
import java.io.File
import kotlin.math.PI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * OzLivenessSDK.init runs the real licence check (with the oz_native stand-in, which accepts no
 * signature); the screen then stays locked.
 */
@RunWith(RobolectricTestRunner::class)
class OzLivenessSDKTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val errors = mutableListOf<OzException>()

    /** Inits with the licence file and returns the error it reported, checking the screen is refused with it. */
    private fun refusalOf(file: File): String? {
        val payload = OzLivenessSDK.init(
            context, listOf(LicenseSource.LicenseFilePath(file.path)),
            statusListener<LicensePayload>({ fail("licence accepted") }, { errors += it })
        )
        assertNull(payload)
        val error = errors.single().message
        val refused = assertThrows(LicenseException::class.java) { OzLivenessSDK.createStartIntent(listOf(OzAction.Scan)) }
        assertEquals("License is not initialized ($error)", refused.message)
        return error
    }

    @Test
    fun licenceWithMadeUpSignatureIsRefused() {
        val payload = """{"expires": ${System.currentTimeMillis() / 1000 + 365 * 86400},
            "features": {"liveness": true}, "app_ids": ["${context.packageName}"]}"""
        val file = File(context.filesDir, "license.json")
        file.writeText(
            """{"payload_b64": "${Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP)}",
            "signature": "bWFkZSB1cA==", "enc_public_key": "bWFkZSB1cA=="}"""
        )
        assertEquals("License error. Cannot parse license at ${file.path}, invalid format", refusalOf(file))
    }

    @Test
    fun missingLicenceIsRefused() {
        val file = File(context.filesDir, "absent.json")
        assertEquals("License error. License at ${file.path} not found", refusalOf(file))
    }

    @Test
    fun phoneInfoDescribesThisDevice() {
        OzLivenessSDK.init(context, listOf(LicenseSource.LicenseFilePath("absent")))
        val meta = JsonParser.parseString(OzLivenessSDK.getPhoneInfo()).asJsonObject["folder:meta_data"].asJsonObject
        val phone = meta["phone_info"].asJsonObject
        assertEquals(Build.MODEL, phone["device_name"].asString)
        assertEquals(Build.MANUFACTURER, phone["device_os"].asString)
        assertEquals(Build.VERSION.SDK_INT.toString(), phone["device_sdk_os"].asString)
        assertEquals("true", meta["use_selfie_camera"].asString)
        assertEquals(OzLivenessSDK.getEventSessionId(), meta["event_session_id"].asString)
    }

    @Test
    fun clearActionVideosEmptiesTheVideoFolder() {
        OzLivenessSDK.init(context, listOf(LicenseSource.LicenseFilePath("absent")))
        val video = File(CoreInternal.context.getDir("oz_video", Context.MODE_PRIVATE), "action.mp4")
        video.writeText("video")
        OzLivenessSDK.clearActionVideos()
        assertFalse(video.exists())
    }

    @Test
    fun degreesTurnRadiansIntoDegrees() {
        assertEquals(90f, Transformation.DEGREES.apply(floatArrayOf((PI / 2).toFloat())), 1e-4f)
    }

    @Test
    fun frameWithoutTheCamerasWidthLeavesTheWidthUnset() {
        OzLivenessSDK.init(context, listOf(LicenseSource.LicenseFilePath("absent")))
        File(context.getDir("podium", Context.MODE_PRIVATE), "blank.json").writeText(
            """{"captureValues": [], "constants": [{"name": "frame", "value": {"rear_camera": 0.7}}]}"""
        )
        val inspector = PodiumRulesInspector(context, OzLivenessSDK.config, OzAction.Blank)
        assertNull(inspector.frameRelativeWidth)
        inspector.cancel()
    }

    @Test
    fun initAgainKeepsStoredMedia() {
        CoreInternal.applicationContext = context // already initialised: no first-init clear
        val shot = File(context.getDir("oz_media", Context.MODE_PRIVATE), "shot.jpg").apply { writeText("shot") }
        OzLivenessSDK.init(context, listOf(LicenseSource.LicenseFilePath("absent")))
        assertTrue(shot.exists())
    }

    @Test
    fun livenessFragmentCanBeRecreated() {
        FragmentFactory().instantiate(context.classLoader, LivenessFragment::class.java.name)
    }

    @Test
    fun flipHorizontalMirrorsBothEdges() {
        assertEquals(RectF(150f, 0f, 170f, 10f), RectF(30f, 0f, 50f, 10f).flipHorizontal(100))
    }
}
