// Stand-in for an app that calls the liveness SDK's server side (the kiosk app never calls it), for
// the start command's {"device": "sdkAnalysis"}: connects with credentials, runs a server-based
// QUALITY analysis of each media file in one AnalysisRequest, prints the RequestResult, then lists
// the folder's media, deletes the folder and asks for its media again.
package jshost

import android.content.Context
import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.core.statusListener
import com.zenmebex.liveness.sdk.network.OzConnection
import com.zenmebex.liveness.sdk.network.model.Media
import com.zenmebex.liveness.sdk.security.LicenseSource

object SdkCaller {
    @JvmStatic
    fun analyse(context: Context, url: String, login: String, password: String, files: List<String>) {
        // The SDK keeps the context from init; with no licence file the licence stays refused (server calls need none).
        OzLivenessSDK.init(context, listOf(LicenseSource.LicenseFilePath("absent")))
        OzLivenessSDK.setApiConnection(OzConnection.fromCredentials(url, login, password), statusListener({
            println("sdk connected as $login, logged in: ${OzLivenessSDK.isLoggedIn()}")
            AnalysisRequest.Builder()
                .addAnalyses(files.map { Analysis(Analysis.Type.QUALITY, Analysis.Mode.SERVER_BASED, listOf(OzAbstractMedia.OzDocumentPhoto(OzMediaTag.PhotoSelfie, it))) })
                .build().run({ result -> println("sdk result " + describe(result)); folder(result.folderId!!) }, { println("sdk analysis failed: ${it.message}") })
        }, { println("sdk connection refused: ${it.message}") }))
    }

    fun describe(result: RequestResult) = "${result.resolution} (folder ${result.folderId})" + result.analysisResults.joinToString("") {
        "\n  ${it.type} ${it.mode} ${it.resolution}: " + it.resultMedia.joinToString { m -> "${m.sourceMedia.ozMedia?.mediaName} ${m.resolution} ${m.confidenceScore}" } +
            (it.sdkError?.let { e -> " (${e.message})" } ?: "")
    }

    private fun folder(id: String) {
        val service = OzLivenessSDK.service
        val media = { then: () -> Unit -> statusListener<List<Media>>({ println("sdk folder media ${it.map(Media::originalName)}"); then() }, { println("sdk folder media: ${it.message}") }) }
        service.getFolderMedia(id, media {
            service.deleteFolder(id, statusListener({ println("sdk folder deleted"); service.getFolderMedia(id, media {}) }, { println("sdk folder delete: ${it.message}") }))
        })
    }
}
