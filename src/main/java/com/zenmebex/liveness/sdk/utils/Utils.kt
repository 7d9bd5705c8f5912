/*
 * Shared helpers for the SDK: hashing a file's contents, pulling a bracketed token from text,
 * checking connectivity, swapping a Size's dimensions, and running a suspend block whose outcome
 * goes to a StatusListener. The coroutine helper turns failures into OzException, and reads an
 * HTTP error body as JSON with the shared gson instance.
 */
package com.zenmebex.liveness.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Size
import com.google.gson.Gson
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.network.model.ErrorResponse
import com.zenmebex.liveness.sdk.network.toOzCancelable
import retrofit2.HttpException
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

val gson = Gson()

/**
 * Reads the file in 8192-byte chunks into the digest, so the whole file is never held in memory;
 * any failure, such as a missing file or an unknown algorithm name, gives null instead of
 * throwing.
 */
fun File.calculateHash(algorithm: String = "MD5"): String? {
    return runCatching {
        val md = MessageDigest.getInstance(algorithm)

        this.inputStream().use { fis ->
            var n = 0
            val buffer = ByteArray(8192)
            while (n != -1) {
                n = fis.read(buffer)
                if (n > 0) {
                    md.update(buffer, /* offset = */ 0, /* length = */ n)
                }
            }
        }

        // Each digest byte becomes two uppercase hex digits, so MD5's 16 bytes give a 32-character
        // string; Locale.ROOT keeps the output the same on every device locale.
        md.digest().joinToString("") {
            String.format(Locale.ROOT, "%02X", it)
        }
    }.getOrNull()
}

fun fetchNamedBracesValue(key: String, text: String): String? {
    // The key goes into the pattern unescaped, so regex characters in it act as syntax; for key
    // "id" and text "x id[ab12] y" the result is "ab12", and null when nothing matches.
    return Regex("$key\\[(\\w+)\\]").find(text)?.groupValues?.getOrNull(1)
}

fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // From API 23 only Wi-Fi, cellular, Ethernet or Bluetooth transports on the active network
    // count as available.
    if (Build.VERSION.SDK_INT >= 23) {
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        return when {
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
            else -> false
        }
    } else {
        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }
}

fun Size.reversed(): Size = Size(height, width)

/**
 * Launches the suspension in this scope and returns a Cancelable wrapping the job; listener
 * callbacks run on listenerContext, the main thread by default.
 */
fun <T> CoroutineScope.wrapSuspension(
    suspension: suspend () -> T,
    listener: StatusListener<T>?,
    listenerContext: CoroutineContext = Dispatchers.Main,
    exceptionMapper: (Throwable) -> OzException = { e -> OzException(e.message, e) },
): Cancelable {
    val job = launch {
        runCatching {
            suspension()
        }.onSuccess { ok ->
            withContext(listenerContext) {
                listener?.onSuccess(ok)
            }
        }.onFailure { e ->
            withContext(listenerContext) {
                // OzException passes through unchanged, HTTP errors are built from their body, and
                // everything else goes through exceptionMapper.
                listener?.onError(when (e) {
                    is OzException -> e
                    is HttpException -> {
                        // Build the error from the server's JSON error body, falling back to wrapping the exception
                        runCatching {
                            val response = e.response()
                            val errorBody = response?.errorBody()
                            val errorBodyStr = errorBody?.string()
                            val error: ErrorResponse? = if (response != null && errorBody != null && errorBodyStr != null) {
                                gson.fromJson(errorBodyStr, ErrorResponse::class.java)
                            } else {
                                null
                            }
                            val code = e.code()
                            OzException(
                                code,
                                "${error?.errorMessage} (${error?.errorMessage}, ${error?.errorCode})"
                            )
                        }.getOrElse {
                            // Used when reading or parsing the body throws, for example on
                            // malformed JSON.
                            OzException(e)
                        }
                    }
                    else -> exceptionMapper(e)
                })
            }
        }
    }
    return job.toOzCancelable()
}
