/*
 * Declares the server's HTTP endpoints as Retrofit suspend functions, covering authorization,
 * token refresh, event upload, A/B configuration, folders, analyses and media upload. Paths are
 * relative and resolve against the base URL given in ApiFactory, and the client's interceptors
 * apply to every call. On a 2xx response a suspend function returns the parsed body, and on any
 * other status it throws HttpException. Functions without a return type discard the body.
 */
package com.zenmebex.liveness.sdk.network.api

import com.zenmebex.liveness.sdk.customization.ABFlags
import com.zenmebex.liveness.sdk.network.model.AddFolderResponse
import com.zenmebex.liveness.sdk.network.model.AnalysesRequest
import com.zenmebex.liveness.sdk.network.model.AnalysesResponse
import com.zenmebex.liveness.sdk.network.model.AuthRequest
import com.zenmebex.liveness.sdk.network.model.AuthResponse
import com.zenmebex.liveness.sdk.network.model.EventSessionsRequest
import com.zenmebex.liveness.sdk.network.model.FoldersResponse
import com.zenmebex.liveness.sdk.network.model.Media
import com.zenmebex.liveness.sdk.network.model.RefreshTokenRequest
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

internal interface ZenmeBexAPI {

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    /**
     * Gson serializes AuthRequest as the JSON body, matching the explicit Content-Type header.
     */
    @POST("api/authorize/auth")
    suspend fun auth(@Body request: AuthRequest): AuthResponse

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    /**
     * The current token is passed as an argument and sent in the X-Forensic-Access-Token header,
     * together with the RefreshTokenRequest body.
     */
    @POST("api/authorize/refresh")
    suspend fun refreshToken(
        @Header("X-Forensic-Access-Token") token: String,
        @Body request: RefreshTokenRequest
    ): AuthResponse

    @POST("api/event_sessions")
    suspend fun uploadEvents(@Body request: EventSessionsRequest)

    @GET("api/ab-testings-configs")
    suspend fun getABTestingConfiguration(): ABFlags

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    @GET("api/analyses/{analyse_id}")
    suspend fun getAnalysis(@Path(value = "analyse_id") analyseId: String): AnalysesResponse

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    @GET("api/folders/{folder_id}/analyses")
    suspend fun getAnalyzesForFolder(@Path("folder_id") folderId: String): List<AnalysesResponse>

    /**
     * Retrofit sends the path as written, so the trailing slash on this path and the next is part
     * of the request URL.
     */
    @GET("api/folders/{folder_id}/media/")
    suspend fun getFolderMedia(@Path("folder_id") folderId: String): List<Media>

    @GET("api/folders/{folder_id}/")
    suspend fun getFolder(@Path("folder_id") folderId: String): FoldersResponse

    @DELETE("api/folders/{folder_id}")
    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    suspend fun deleteFolder(@Path("folder_id") folderId: String)

    @Multipart
    @POST("api/folders")
    suspend fun addFolder(
        @Part folderName: MultipartBody.Part,
    ): AddFolderResponse

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    /**
     * The response is parsed as a JSON array of AnalysesResponse for the given folder.
     */
    @POST("api/folders/{folder_id}/analyses")
    suspend fun addFolderAnalyzes(
        @Path("folder_id") folderId: String,
        @Body analysesRequest: AnalysesRequest
    ): List<AnalysesResponse>

    /**
     * The parts are sent in parameter order, media first and then metadata, and the response is
     * parsed as a list of Media.
     */
    @Multipart
    @POST("api/folders/{folder_id}/media")
    suspend fun uploadMediaToFolderWithSpecificId(
        @Path("folder_id") folderId: String,
        @Part media: MultipartBody.Part,
        @Part metadata: MultipartBody.Part
    ): List<Media>
}
