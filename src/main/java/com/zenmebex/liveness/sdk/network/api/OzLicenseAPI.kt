package com.zenmebex.liveness.sdk.network.api

import com.zenmebex.liveness.sdk.network.model.IncrementAttributesRequest
import com.zenmebex.liveness.sdk.network.model.LicenseActivationRequest
import com.zenmebex.liveness.sdk.network.model.LicenseActivationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The online licence server. activate returns the raw response, because its caller reads the
 * status and the error body itself; incrementAttribute throws on an HTTP error.
 */
internal interface OzLicenseAPI {
    @POST("v3/activations")
    suspend fun activate(@Body request: LicenseActivationRequest): Response<LicenseActivationResponse>

    @POST("v3/activations/meter-attributes/{id}")
    suspend fun incrementAttribute(@Path("id") id: String, @Body request: IncrementAttributesRequest)
}
