/*
 * Builds Retrofit clients for the SDK's server API and for the license service. Every client
 * starts from one OkHttp builder setup: header and logging interceptors, 90-second timeouts and,
 * on Android 7.0 and older, a trust store that joins a bundled certificate to the system ones. The
 * authenticated API comes from a connection and a token, and carries a TokenInterceptor that is
 * handed its own unauthenticated API instance. Each call builds a new OkHttpClient, and nothing is
 * cached between calls.
 */
package com.zenmebex.liveness.sdk.network.api

import android.os.Build
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.network.OzConnection
import com.zenmebex.liveness.sdk.network.interceptors.AddHeadersInterceptor
import com.zenmebex.liveness.sdk.network.interceptors.LoggingInterceptor
import com.zenmebex.liveness.sdk.network.interceptors.TokenInterceptor
import com.zenmebex.liveness.sdk.network.model.Token
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.text.Charsets
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object ApiFactory {

    /**
     * Returns a fresh builder on each call, so callers can add interceptors or override timeouts
     * without affecting other clients; interceptors run in the order they are added.
     */
    private fun getOkHttpClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .addInterceptor(AddHeadersInterceptor())
            .addInterceptor(LoggingInterceptor())
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .apply {
                // The socket factory is replaced only on API 24 and below; newer versions keep the
                // platform trust store unchanged.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    val tmf = getTrustManagerFactory()
                    val sslContext = SSLContext.getInstance("TLS").apply {
                        init(null, tmf.trustManagers, null)
                    }

                    // OkHttp needs the X509TrustManager alongside the factory; the first trust
                    // manager is cast, so a factory whose first manager is another type would
                    // throw ClassCastException here.
                    sslSocketFactory(
                        sslContext.socketFactory,
                        tmf.trustManagers[0] as X509TrustManager
                    )
                }
            }

    /**
     * Produces a factory that trusts the raw resource isrgrootx1 plus every issuer the system
     * default trust manager accepts, all held in one in-memory KeyStore.
     */
    private fun getTrustManagerFactory(): TrustManagerFactory {
        // The resource is read as UTF-8 text and re-encoded to bytes, which passes text such as a
        // PEM certificate through unchanged.
        val isrgrootx1 = InputStreamReader(
            CoreInternal.context.resources.openRawResource(R.raw.isrgrootx1),
            Charsets.UTF_8
        ).use { it.readText() }
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val certificate =
            certificateFactory.generateCertificate(
                ByteArrayInputStream(isrgrootx1.toByteArray(StandardCharsets.UTF_8))
            )
        val keyStore: KeyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null, null) initializes an empty store; setCertificateEntry throws
            // KeyStoreException on a KeyStore that was never loaded.
            load(null, null)
            setCertificateEntry("isrg_root", certificate)
        }
        // Initializing with a null KeyStore selects the system trust store. Each of its accepted
        // issuers is copied under the aliases "0", "1" and so on, which cannot collide with
        // "isrg_root".
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers
        }[0].let { it as X509TrustManager }.acceptedIssuers.forEachIndexed { i, x509 ->
            keyStore.setCertificateEntry(i.toString(), x509)
        }
        // A second factory is initialized with the combined store; the caller takes both its
        // SSLContext trust managers and its X509TrustManager from this one.
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(keyStore)
            this
        }
    }

    /**
     * Retrofit resolves the relative paths in ZenmeBexAPI against baseUrl, which must end in "/"
     * or Builder.baseUrl throws IllegalArgumentException. This client has no TokenInterceptor.
     */
    internal fun createNonAuthApi(baseUrl: String) =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(getOkHttpClientBuilder().build())
            .build()
            .create(ZenmeBexAPI::class.java)

    /**
     * Creates two clients: the unauthenticated one is passed to TokenInterceptor together with the
     * token, and the returned one runs that interceptor after the header and logging interceptors
     * on every request.
     */
    internal fun create(connection: OzConnection, token: Token): ZenmeBexAPI {
        val zenmeBexApi = createNonAuthApi(connection.baseUrl)

        return Retrofit.Builder()
            .baseUrl(connection.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                getOkHttpClientBuilder()
                    .addInterceptor(TokenInterceptor(zenmeBexApi, token))
                    .build()
            )
            .build()
            .create(ZenmeBexAPI::class.java)
    }

    /**
     * Setting timeouts after getOkHttpClientBuilder replaces its 90-second values, so license
     * calls give up after 10 seconds.
     */
    internal fun createLicenseApi(): OzLicenseAPI {
        return Retrofit.Builder()
            .baseUrl("https://api.cryptlex.com/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                getOkHttpClientBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build()
            )
            .build()
            .create(OzLicenseAPI::class.java)
    }
}
