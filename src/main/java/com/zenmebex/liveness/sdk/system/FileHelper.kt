/*
 * Handles media and log files in the app's private directories: it re-encodes a recorded video at
 * a lower frame rate, packs bitmaps or existing files into zip archives, saves single bitmaps as
 * JPEG and hands out the log file. compressVideo turns the Media3 Transformer listener callbacks
 * into a suspend result, falling back to the input media whenever no usable output appears. The
 * directory names tie methods together: initFile fills oz_video, which clearMediaFiles removes,
 * and packFiles and saveBitmap fill oz_media, which clearFiles removes; packBitmaps writes to
 * media, which neither clear method touches.
 */
package com.zenmebex.liveness.sdk.system

import android.content.Context
import android.graphics.Bitmap

import androidx.annotation.OptIn
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.FrameDropEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultMuxer
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.logging.OzLogger

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object FileHelper {

    @OptIn(markerClass = [UnstableApi::class])
    internal suspend fun compressVideo(media: OzAbstractMedia): OzAbstractMedia = withContext(Dispatchers.Main) {
        suspendCoroutine { continuation ->
            val compressedFile = File(media.mediaFile.parent, "compressed_${media.mediaFile.name}")
            compressedFile.deleteOnExit()
            // Create MediaItem from the local video file
            val uri = media.mediaFile.toUri()
            val mediaItem = MediaItem.fromUri(uri)
            // The empty audio processor list leaves audio as it is, while the frame drop effect
            // thins the video toward 15 frames per second.
            val editedMediaItem = EditedMediaItem.Builder(mediaItem)
                .setEffects(
                    Effects(
                        mutableListOf(),  // no audio processors
                        listOf(FrameDropEffect.createDefaultFrameDropEffect(15f))
                    )
                )
                .build()
            Transformer.Builder(CoreInternal.context)
                .setMuxerFactory(DefaultMuxer.Factory(3000L))
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        super.onCompleted(composition, exportResult)
                        OzLogger.log(OzLivenessSDK.LOG_TAG, "Compressing completed. Output Size: ${media.mediaFile.length()} --> ${compressedFile.length()}")
                        // An output that is missing or empty counts as failure and the original
                        // media is returned; a good output becomes a new video with the same tags,
                        // with Blank used when the original tag is null.
                        val outputMedia = if (!compressedFile.exists() || compressedFile.length() == 0L) {
                            // the file has not been compressed normally - return the origin
                            media
                        } else {
                            // success! return the compressed file
                            OzAbstractMedia.OzVideo(
                                tag = media.tag ?: OzMediaTag.Blank,
                                path = compressedFile.absolutePath,
                                additionalTags = media.additionalTags
                            )
                        }
                        continuation.resume(outputMedia)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException
                    ) {
                        super.onError(composition, exportResult, exportException)
                        OzLogger.logError(exportException.stackTraceToString())
                        // unresolvable error - return the origin
                        continuation.resume(media)
                    }
                })
                .build()
                .start(editedMediaItem, compressedFile.absolutePath)
        }
    }

    // the log file is deleted once it exceeds 20 GB
    internal val logFile: File
        get() {
            // The property re-checks on every read: the directory is created if needed, an
            // oversized file is deleted, and createNewFile then recreates it, so callers get a
            // file that exists.
            val dir = CoreInternal.context.getDir("logs", Context.MODE_APPEND)
            if (!dir.exists()) dir.mkdir()
            val file = File(dir, "default.log.txt")
            if (file.length() > 20_000_000_000L) {
                file.delete()
            }
            if (!file.exists()) file.createNewFile()
            return file
        }

    /**
     * An existing file with the same name is reused as it is, not emptied; deleteOnExit only
     * registers removal for when the virtual machine exits.
     */
    internal fun initFile(context: Context, fileName: String): File {
        val dir = context.getDir("oz_video", Context.MODE_PRIVATE)
        if (!dir.exists()) dir.mkdir()
        return File(dir, fileName).apply {
            if (!exists()) createNewFile()
            deleteOnExit()
        }
    }

    /**
     * runCatching turns any exception into a failed Result; on success the value is the
     * deleteRecursively flag, false when some entry could not be removed, and the oz_media folder
     * itself is removed as well.
     */
    internal fun clearFiles(context: Context) = runCatching {
        // oz_media
        context.getDir("oz_media", Context.MODE_PRIVATE)
            .takeIf { it.exists() && it.isDirectory }
            ?.deleteRecursively()
    }

    internal fun clearMediaFiles(context: Context) = runCatching {
        // oz_video
        context.getDir("oz_video", Context.MODE_PRIVATE)
            .takeIf { it.exists() && it.isDirectory }
            ?.deleteRecursively()
    }

    /**
     * Each bitmap is JPEG-encoded at quality 100 into memory and copied into its own randomly
     * named entry through an 8 KiB buffer; any exception yields null, and an empty list gives a
     * zip with no entries.
     */
    internal fun packBitmaps(context: Context, bitmaps: List<Bitmap>): File? = try {
        val dir = context.getDir("media", Context.MODE_PRIVATE)
        val file = File(dir, UUID.randomUUID().toString() + ".zip")

        ZipOutputStream(BufferedOutputStream(FileOutputStream(file))).use { output ->
            val block = 8 * 1024
            val byteArray = ByteArray(block)

            bitmaps.forEach { bitmap ->
                ByteArrayOutputStream().use { baos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)

                    output.putNextEntry(ZipEntry(UUID.randomUUID().toString() + ".jpg"))

                    BufferedInputStream(ByteArrayInputStream(baos.toByteArray())).use { input ->
                        var size: Int
                        while (input.read(byteArray).also { size = it } != -1) {
                            output.write(byteArray, 0, size)
                        }
                    }
                }
            }

            // Returning inside use closes the zip stream first, which writes the archive's central
            // directory before the file is handed back.
            return file
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Entries are named by each file's base name, so two paths ending in the same name make
     * putNextEntry throw a duplicate entry error, and like a missing input file this ends in null.
     */
    internal fun packFiles(context: Context, files: List<String>): String? = try {
        val dir = context.getDir("oz_media", Context.MODE_PRIVATE)
        val file = File(dir, UUID.randomUUID().toString() + ".zip")

        ZipOutputStream(BufferedOutputStream(FileOutputStream(file))).use { output ->
            val block = 8 * 1024
            val data = ByteArray(block)

            files.forEach { filePath ->
                output.putNextEntry(ZipEntry(File(filePath).name))

                BufferedInputStream(FileInputStream(filePath)).use { input ->
                    var size: Int
                    while (input.read(data).also { size = it } != -1) {
                        output.write(data, 0, size)
                    }
                }
            }

            return file.absolutePath
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Unlike the packing methods, errors here are not caught and reach the caller; null is
     * returned only when the written file is empty, for instance when compress writes nothing.
     */
    internal fun saveBitmap(context: Context, bitmap: Bitmap): String? {
        val dir = context.getDir("oz_media", Context.MODE_PRIVATE)
        val file = File(dir, UUID.randomUUID().toString() + ".jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return if (file.length() > 0) file.absolutePath else null
    }
}
