/*
 * Small stateless helpers that scale numbers by display density, decode Base64 text, build a
 * context for a chosen locale, and map or mirror rectangles into preview coordinates.
 */
package com.zenmebex.liveness.sdk.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import android.util.Size

import com.zenmebex.liveness.sdk.core.model.OzLocalizationCode

/**
 * Divides by density, so 30 at density 2.0 gives 15; the two toDp overloads multiply by it
 * instead.
 */
internal fun Int.toPx(context: Context) = this / context.resources.displayMetrics.density

internal fun Int.toDp(context: Context) = this * context.resources.displayMetrics.density

internal fun Float.toDp(context: Context) = this * context.resources.displayMetrics.density

internal fun String.toBase64Bytes(): ByteArray = Base64.decode(this, Base64.DEFAULT)

/**
 * Turns the decoded bytes into text with the platform default charset.
 */
internal fun String.decodeBase64(): String = String(toBase64Bytes())

/**
 * A null code returns the receiver unchanged; otherwise the configuration is copied before the
 * locale is set, so the existing resources keep their own configuration.
 */
internal fun Context.applyLocale(localizationCode: OzLocalizationCode?): Context = localizationCode?.let { code ->
    val config = Configuration(resources.configuration)
        .apply { setLocale(code.locale) }
    createConfigurationContext(config)
} ?: this

internal fun RectF.mapToPreview(
    source: Size,
    bounds: Rect
): RectF {
    // Works on a copy of the receiver; with a source width of 100 and bounds from 0 to 200, a left
    // of 25 maps to 50.
    val dstRect = RectF(this)
    dstRect.left = scaleForPreview(dstRect.left, source.width, bounds.left, bounds.right)
    dstRect.top = scaleForPreview(dstRect.top, source.height, bounds.top, bounds.bottom)
    dstRect.right = scaleForPreview(dstRect.right, source.width, bounds.left, bounds.right)
    dstRect.bottom = scaleForPreview(dstRect.bottom, source.height, bounds.top, bounds.bottom)
    return dstRect
}

// Maps a coordinate in [0, length] linearly onto the range [start, end].
private fun scaleForPreview(value: Float, length: Int, start: Int, end: Int): Float = value * (end - start) / length + start

/**
 * Mirrors across the vertical line x = origin; with origin 100, a left of 30 becomes a right of 170.
 */
internal fun RectF.flipHorizontal(origin: Int): RectF = RectF((origin * 2).toFloat() - right, top, (origin * 2).toFloat() - left, bottom)
