/*
 * Exposes a liveness backend's HTTP API as suspend functions and as listener-based calls that run
 * through wrapSuspension on the given coroutine scope. setConnectionAsync authenticates an
 * OzConnection and installs the resulting client as either the core or the events API. Every core
 * request waits briefly for a core client, so calls made just after a connection is requested can
 * still succeed. Installing a core client also starts an A/B flag fetch into the config. Event
 * uploads prefer the events client and fall back to the core one, and media uploads retry
 * transient failures using the config's upload settings.
 */
package com.zenmebex.liveness.sdk.network

import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.statusListener
import com.zenmebex.liveness.sdk.customization.ABFlags
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.exceptions.ApiNotInitializedException
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.network.api.ApiFactory
import com.zenmebex.liveness.sdk.network.api.ApiType
import com.zenmebex.liveness.sdk.network.api.ZenmeBexAPI
import com.zenmebex.liveness.sdk.network.model.AddFolderResponse
import com.zenmebex.liveness.sdk.network.model.AnalysesRequest
import com.zenmebex.liveness.sdk.network.model.AnalysesResponse
import com.zenmebex.liveness.sdk.network.model.AuthRequest
import com.zenmebex.liveness.sdk.network.model.EventSessionsRequest
import com.zenmebex.liveness.sdk.network.model.FoldersResponse
import com.zenmebex.liveness.sdk.network.model.Media
import com.zenmebex.liveness.sdk.network.model.Token
import com.zenmebex.liveness.sdk.system.DeviceInfo
import com.zenmebex.liveness.sdk.utils.gson
import com.zenmebex.liveness.sdk.utils.wrapSuspension

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.MultipartBody
import okhttp3.RequestBody

import okio.BufferedSink

import retrofit2.HttpException

/**
 * The config supplies the camera choice, the base URL for the deprecated login and the upload
 * retry settings. The factory and device-info defaults can be replaced by passing other instances.
 */
internal class ZenmeBexService constructor (
    private val config: OzConfig,
    private val coroutineScope: CoroutineScope,
    internal val apiFactory: ApiFactory = ApiFactory,
    private val deviceInfo: DeviceInfo = DeviceInfo
) {
    /**
     * A null value means not logged in, because isLoggedIn is derived from it.
     */
    private var coreApi: ZenmeBexAPI? = null
    /**
     * Assigned directly when setConnectionAsync is given ApiType.EVENTS, including to null when
     * that call has no connection.
     */
    internal var eventsApi: ZenmeBexAPI? = null
    internal val isLoggedIn: Boolean get() = coreApi != null
    internal val hasEventsConnection: Boolean get() = eventsApi != null

    /**
     * Polls every 200 ms for up to 2000 ms, so it makes about ten checks. If no core client
     * appears, the timeout yields null and ApiNotInitializedException is thrown.
     */
    private suspend fun getApi(): ZenmeBexAPI {
        return withTimeoutOrNull(2_000) {
            while (!isLoggedIn) delay(200)
            coreApi
        } ?: throw ApiNotInitializedException()
    }

    /**
     * Waits up to 2 s for the events client and then falls back to getApi, which can wait another
     * 2 s. A caller with neither client can therefore wait about 4 s before it fails.
     */
    private suspend fun getEventsApi(): ZenmeBexAPI {
        return withTimeoutOrNull(2_000) {
            while (!hasEventsConnection) delay(200)
            eventsApi
        } ?: getApi()
    }

    /**
     * The field is assigned before updateABFlags runs, so the getApi call inside that fetch finds
     * the client at once. Passing null only clears the field and fetches nothing.
     */
    private fun setCoreApi(value: ZenmeBexAPI?) {
        coreApi = value
        value?.let {
            updateABFlags()
        }
    }

    /**
     * For TOKEN, a null token becomes an empty string and no request is made. For CREDENTIALS, it
     * calls the auth endpoint on a client without authorization built from the connection's base
     * URL, and a null expireDate stays null.
     */
    private suspend fun auth(connection: OzConnection): Token {
        return when (connection.type) {
            OzConnection.Type.TOKEN -> Token(connection.token ?: "")
            OzConnection.Type.CREDENTIALS -> {
                val nonAuthApi = apiFactory.createNonAuthApi(connection.baseUrl)
                val response = nonAuthApi.auth(
                        AuthRequest(AuthRequest.Credentials(connection.username, connection.password))
                )

                Token(response.accessToken, response.expireToken, response.expireDate?.toLong())
            }
        }
    }

    /**
     * The device payload uses the front camera when useMainCamera is false. Caller metadata is
     * merged into the "folder:meta_data" object, where a duplicate key overwrites the device
     * value, and it is dropped if that object is absent.
     */
    internal suspend fun addFolder(folderMeta: Map<String, String>? = null): AddFolderResponse {
        val folderPayload = gson.toJsonTree(deviceInfo.getFolderPayload(!config.useMainCamera)).asJsonObject
        folderPayload?.getAsJsonObject("folder:meta_data")?.apply {
            folderMeta?.forEach { (key, value) -> addProperty(key, value) }
        }
        val payloadString = folderPayload.toString()
        val api = getApi()
        val rb = RequestBody.create(null, payloadString)
        val payload = MultipartBody.Part.createFormData("payload", null, stripLength(rb))
        return api.addFolder(payload)
    }

    // Wraps the body so that its content length is not reported
    private fun stripLength(body: RequestBody) = object : RequestBody() {
        override fun contentType() = body.contentType()
        override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
    }

    internal suspend fun addFolderAnalyzes(folderId: String, analyzesRequest: AnalysesRequest): List<AnalysesResponse> {
        val api = getApi()
        return api.addFolderAnalyzes(folderId, analyzesRequest)
    }

    private suspend fun getAnalysis(analyseId: String): AnalysesResponse {
        val api = getApi()
        return api.getAnalysis(analyseId)
    }

    internal suspend fun getAnalyzesForFolder(folderId: String): List<AnalysesResponse> {
        val api = getApi()
        return api.getAnalyzesForFolder(folderId)
    }

    internal suspend fun getFolder(folderId: String): FoldersResponse {
        val api = getApi()
        return api.getFolder(folderId)
    }

    private suspend fun getFolderMedia(folderId: String): List<Media> {
        val api = getApi()
        return api.getFolderMedia(folderId)
    }

    /**
     * A null connection clears the client of the given type without authenticating. Any other
     * ApiType still authenticates but installs nothing. The listener receives the access token, or
     * null when the connection was cleared.
     */
    internal fun setConnectionAsync(
            connection: OzConnection?,
            type: ApiType,
            listener: StatusListener<String?>? = null
    ) = coroutineScope.wrapSuspension(
            {
                val (token, api) = if (connection == null) {
                    Pair(null, null)
                } else {
                    val token = auth(connection)
                    Pair(token, apiFactory.create(connection, token))
                }
                when (type) {
                    ApiType.EVENTS -> eventsApi = api
                    ApiType.CORE -> setCoreApi(api)
                    else -> { /* do nothing */ }
                }
                token
            },
            statusListener({ token -> listener?.onSuccess(token?.accessToken) }, { error -> listener?.onError(error) })
    )

    /**
     * A failed fetch is only logged, so the config keeps its current flags.
     */
    internal fun updateABFlags() = coroutineScope.wrapSuspension({
        getApi().getABTestingConfiguration()
    }, statusListener<ABFlags>(onSuccess = { flags-> config.updateABFlags(flags) }, onFailure = { error->
        OzLogger.logError("error by retrieving ABTesting Configuration: "+error.stackTraceToString())
    })
    )

    /**
     * Fails immediately through the listener and returns null only when neither client exists.
     * Otherwise the events client is used, falling back to the core one.
     */
    internal fun uploadEvents(entries: List<JournalEntry>, listener: StatusListener<Unit>?): Cancelable? =
        if (!hasEventsConnection && !isLoggedIn) {
            listener?.onError(ApiNotInitializedException())
            null
        }
        else coroutineScope.wrapSuspension({
            val request = EventSessionsRequest(entries)
            getEventsApi().uploadEvents(request)
        }, listener)

    @Deprecated(
            "Use method setApiConnection to setup connection",
            ReplaceWith("setApiConnection(connection)", "com.zenmebex.liveness.sdk.core.OzLivenessSDK")
    )
    /**
     * The OzException for a missing baseURL is thrown synchronously, before any coroutine starts.
     */
    @Throws(OzException::class)
    fun auth(email: String, password: String, listener: StatusListener<String?>?) =
            setConnectionAsync(
                    config.baseURL?.let { OzConnection.fromCredentials(it, email, password) }
                            ?: throw OzException("Please set OzConfig with baseURL != null"),
                    ApiType.CORE,
                    listener
            )

    /**
     * These public overloads differ from the internal suspend versions by the listener parameter
     * and report through it.
     */
    fun addFolder(folderMeta: Map<String, String>?, listener: StatusListener<AddFolderResponse>?) =
            coroutineScope.wrapSuspension({ addFolder(folderMeta) }, listener)

    fun addFolderAnalyzes(
            folderId: String,
            analyses: AnalysesRequest,
            listener: StatusListener<List<AnalysesResponse>>?
    ) = coroutineScope.wrapSuspension({ addFolderAnalyzes(folderId, analyses) }, listener)

    fun getAnalyzesForFolder(folderId: String, listener: StatusListener<List<AnalysesResponse>>?) =
            coroutineScope.wrapSuspension({ getAnalyzesForFolder(folderId) }, listener)

    fun uploadMedia(
            media: OzAbstractMedia,
            folderId: String,
            listener: StatusListener<Media?>?
    ) = coroutineScope.wrapSuspension({ uploadMediaInternal(folderId, media, null) }, listener)

    /**
     * The file is read into memory once and reused by every attempt. For tag null, additional tags
     * ["a"] and a video, the tag list is ["", "a", "video_selfie", "orientation_portrait"].
     */
    internal suspend fun uploadMediaInternal(
            folderId: String,
            media: OzAbstractMedia,
            uploadListener: ((attempt: Int, progress: Int) -> Unit)?
    ): Media? {
        var response: List<Media>? = null
        val mediaBytes = media.mediaFile.readBytes()
        val folderPayload = deviceInfo.getFolderPayload(!config.useMainCamera)
        val payload = folderPayload.copy(
                mediaTags = mapOf(media.mediaName to listOf(media.tag?.value ?: "") + media.additionalTags
                        + (listOf("video_selfie", "orientation_portrait")
                            .takeIf { media.isVideo } ?: emptyList())),
                mediaMetaData = mapOf(media.mediaName to media.metaData))

        // With attemptsCount 3: a timeout on attempt 1 retries, an HTTP 500 on attempt 2 retries,
        // and any failure on attempt 3 is rethrown because 3 < 3 is false. A 401, an HTTP code
        // below 300 or any other exception type is rethrown at once.
        var attemptCounter = 0

        // Retries the upload on timeouts, unknown hosts and HTTP errors other than 401
        do {
            try {
                attemptCounter++
                val api = getApi()
                // A new body is built for each attempt, so progress restarts from the beginning
                // and is reported together with the current attempt number.
                val rb = ProgressRequestBody(mediaBytes) { progress ->
                    uploadListener?.invoke(attemptCounter, progress)
                }
                val mediaPart = MultipartBody.Part.createFormData(media.mediaName, media.mediaFile.name, stripLength(rb))
                val payloadPart = MultipartBody.Part.createFormData("payload", null,
                    stripLength(RequestBody.create(null, gson.toJson(payload))))

                response = api.uploadMediaToFolderWithSpecificId(folderId, mediaPart, payloadPart)
            } catch(e: Throwable) {
                val needRetrying =
                    attemptCounter < config.uploadMediaSettings.attemptsCount &&
                            (when(e) {
                                is SocketTimeoutException, is TimeoutException, is UnknownHostException -> true
                                is HttpException -> e.code() >= 300 && e.code() != 401
                                else                    -> false
                            })
                if(needRetrying) { /* nothing */ } else throw e
            }
            // The delay runs after every attempt, including a successful one, so a success still
            // waits attemptsTimeout before returning.
            delay(config.uploadMediaSettings.attemptsTimeout)
        } while(response == null && attemptCounter < config.uploadMediaSettings.attemptsCount)

        // Returns the first uploaded media, or null if the server returned an empty list.
        return response?.firstOrNull()
    }

    /**
     * Goes straight to the core client and has no suspend counterpart.
     */
    fun deleteFolder(folderId: String, listener: StatusListener<Unit>?) = coroutineScope.wrapSuspension({
        getApi().deleteFolder(folderId)
    }, listener)

    fun getFolderMedia(folderId: String, listener: StatusListener<List<Media>>?) = coroutineScope.wrapSuspension({
        getFolderMedia(folderId)
    }, listener)

    fun getAnalysis(analyseId: String, listener: StatusListener<AnalysesResponse>?) =
        coroutineScope.wrapSuspension({ getAnalysis(analyseId) }, listener)
}
