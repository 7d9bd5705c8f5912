package com.zenmebex.liveness.sdk

import android.content.Context
import android.os.Looper
import analysisserver.AnalysisServer
import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import com.zenmebex.liveness.sdk.analysis.entity.Resolution
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia.OzDocumentPhoto
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.core.statusListener
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.network.OzConnection
import com.zenmebex.liveness.sdk.network.model.AddFolderResponse
import com.zenmebex.liveness.sdk.network.model.Media
import com.zenmebex.liveness.sdk.security.LicenseSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK's server calls against the analysis server stand-in (no licence: init refuses it). */
@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val url = AnalysisServer.start("kiosk@example.com", "kiosk-pass")
    private val card = OzDocumentPhoto(OzMediaTag.PhotoSelfie, File("examples/card.jpg").absolutePath)
    private val service get() = OzLivenessSDK.service

    @Before
    fun init() {
        OzLivenessSDK.init(context, listOf(LicenseSource.LicenseFilePath("absent")))
    }

    /** Makes the call and runs the main thread until its listener is called. */
    private fun <T> await(call: (StatusListener<T>) -> Any?): Result<T> {
        var result: Result<T>? = null
        call(statusListener({ result = Result.success(it) }, { result = Result.failure(it) }))
        val end = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result ?: error("no answer")
    }

    private fun connect(password: String) =
        await<String?> { OzLivenessSDK.setApiConnection(OzConnection.fromCredentials(url, "kiosk@example.com", password), it) }

    private fun codeOf(result: Result<*>) = (result.exceptionOrNull() as OzException).apiErrorCode

    @Test
    fun connectionNeedsTheAccountsCredentials() {
        assertEquals(401, codeOf(connect("wrong")))
        assertTrue(connect("kiosk-pass").getOrThrow()!!.isNotEmpty())
        assertTrue(OzLivenessSDK.isLoggedIn())
    }

    @Test
    fun folderIsAddedWithItsMetaReadAndDeleted() {
        connect("kiosk-pass").getOrThrow()
        val id = await<AddFolderResponse> { service.addFolder(mapOf("kiosk" to "front desk"), it) }.getOrThrow().folderId
        assertEquals("front desk", AnalysisServer.folder(id)["meta_data"].asJsonObject["kiosk"].asString)
        await<Media?> { service.uploadMedia(card, id, it) }.getOrThrow()
        assertEquals(listOf("card.jpg"), await<List<Media>> { service.getFolderMedia(id, it) }.getOrThrow().map { it.originalName })
        await<Unit> { service.deleteFolder(id, it) }.getOrThrow()
        assertEquals(404, codeOf(await<List<Media>> { service.getFolderMedia(id, it) }))
    }

    @Test
    fun analysisResultsFollowTheMedia() {
        connect("kiosk-pass").getOrThrow()
        val text = File(context.filesDir, "text.jpg").apply { writeText("not a picture") }
        val request = AnalysisRequest.Builder().addAnalyses(listOf(card, OzDocumentPhoto(OzMediaTag.PhotoSelfie, text.path)).map {
            Analysis(Analysis.Type.QUALITY, Analysis.Mode.SERVER_BASED, listOf(it))
        }).build()
        val result = await<RequestResult> { l -> request.run({ l.onSuccess(it) }, { l.onError(it as OzException) }) }.getOrThrow()
        assertEquals(Resolution.FAILED, result.resolution)
        assertEquals(listOf("card.jpg SUCCESS SUCCESS", "text.jpg FAILED FAILED"), result.analysisResults.map {
            it.resultMedia.single().let { media -> "${media.sourceMedia.ozMedia?.mediaName} ${media.resolution} ${it.resolution}" }
        })
    }

    @Test
    fun expiredTokenIsRefreshed() {
        connect("kiosk-pass").getOrThrow()
        val id = await<AddFolderResponse> { service.addFolder(null, it) }.getOrThrow().folderId
        AnalysisServer.expireTokens()
        assertTrue(await<List<Media>> { service.getFolderMedia(id, it) }.isSuccess)
        val media = "GET /api/folders/$id/media/"
        assertEquals(listOf("$media -> 401", "POST /api/authorize/refresh -> 200", "$media -> 200"),
            AnalysisServer.log.toList().filter { it.startsWith(media) || it.contains("refresh") })
    }
}
