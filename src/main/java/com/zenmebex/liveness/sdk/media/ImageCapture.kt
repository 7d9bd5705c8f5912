/*
 * Feeds camera frames from a YUV ImageReader to a caller callback and to any active recorders,
 * each of which encodes the frames to AVC with MediaCodec and writes them into an MP4 file. Frames
 * arrive on a dedicated handler thread and are wrapped as NV12Image. Each frame goes first to the
 * callback, then, under a shared lock, into every registered recorder's encoder input. Each
 * recorder has its own thread that drains encoder output into a muxer it creates when it first
 * needs one. A recorder is registered once its codec has started, and leaves the list when it is
 * released; release on the capture releases every remaining recorder, then closes the reader and
 * quits the thread.
 */
package com.zenmebex.liveness.sdk.media

import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.zenmebex.liveness.sdk.core.ErrorHandler
import com.zenmebex.liveness.sdk.system.PreferencesHelper
import java.io.File
import kotlin.concurrent.thread

/**
 * Утилитный класс для захвата изображений с камеры
 * @param width Ширина захватываемого изображения
 * @param height Высота захватываемого изображения
 * @param onImageAvailable Функция обратного вызова для обработки полученных изображений
 */
internal class ImageCapture(
    private val width: Int,
    private val height: Int,
    private val optimizeSemiPlanar: Boolean,
    onImageAvailable: (NV12Image) -> Unit
) {
    interface Recorder {
        fun release()
    }

    private val captureThread = HandlerThread("ImageCapture")
    /**
     * Holds at most two images; the listener's acquireLatestImage skips older queued frames, and
     * each image is closed after all consumers return, freeing its slot.
     */
    private val imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2)
    /**
     * Guarded by lock, since the capture thread iterates it while callers of recordVideo and
     * release add and remove entries from other threads.
     */
    private val recorders = mutableListOf<RecorderImpl>()
    private val lock = Any()

    init {
        captureThread.start()
        // One Reusable instance is shared by every NV12Image built on this single thread, so
        // frames are wrapped one after another, never concurrently.
        val reusable = NV12Image.Reusable()
        imageReader.setOnImageAvailableListener({ reader ->
            reader.acquireLatestImage()?.let { image ->
                val nv12Image = NV12Image(image, reusable)
                onImageAvailable(nv12Image)
                synchronized(lock) {
                    recorders.forEach { it.handleImage(nv12Image) }
                }
                image.close()
            }
        }, Handler(captureThread.looper))
    }

    /**
     * Используется для захвата изображения с камеры
     */
    val surface: Surface
        get() = imageReader.surface

    /**
     * Constructing the recorder configures and starts the encoder, registers it and starts its
     * drain thread; if configuration or start throws, the codec is released and the exception
     * reaches this caller.
     */
    fun recordVideo(outputFile: File, bitRate: Int, frameRate: Int, orientationHint: Int?, errorHandler: ErrorHandler) : Recorder {
        return RecorderImpl(outputFile, bitRate, frameRate, orientationHint, errorHandler)
    }

    fun release() {
        synchronized(lock) {
            // Iterates a copy because each recorder's release removes itself from recorders; the
            // nested synchronized on the same lock is allowed because JVM monitors are reentrant.
            recorders.toList().forEach { 
                it.release()
            }
        }
        imageReader.runCatching {
            close()
        }
        captureThread.quit()
    }

    private inner class RecorderImpl(outputFile: File, bitRate: Int, frameRate: Int, orientationHint: Int?, private val errorHandler: ErrorHandler) : Recorder, ErrorHandler {
        private val mediaCodec: MediaCodec
        private val optimizeSemiPlanar: Boolean
        private val recorderThread = thread(name = "ImageCapture.Recorder", start = false) {
            val bufferInfo = MediaCodec.BufferInfo()
            var outputMuxerAndTrack: Pair<MediaMuxer, Int>? = null
            try {
                while (!Thread.interrupted()) {
                    // The 10 microsecond timeout keeps the loop polling so an interrupt from
                    // release is noticed quickly; negative results such as no buffer or a format
                    // change are skipped.
                    val outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10)
                    if (outputBufferIndex >= 0) {
                        try {
                            // Codec config and end-of-stream buffers are not written to the muxer
                            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                                && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                                // The muxer is created on the first real data buffer and takes the
                                // codec's output format at that moment for its single track; if no
                                // such buffer arrives, no file is opened.
                                var (outputMuxer, outputTrackIndex) = outputMuxerAndTrack ?: run {
                                    val muxer = MediaMuxer(outputFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                                        .apply {
                                            orientationHint?.let { setOrientationHint(it) }
                                        }
                                    val trackIndex = muxer.addTrack(mediaCodec.outputFormat)
                                    muxer.start()
                                    Pair(muxer, trackIndex).also {
                                        outputMuxerAndTrack = it
                                    }
                                }
                                outputMuxer.writeSampleData(outputTrackIndex, mediaCodec.getOutputBuffer(outputBufferIndex)!!, bufferInfo)
                            }
                        } finally {
                            // Runs in finally so the output buffer goes back to the codec even
                            // when muxing throws.
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false)
                        }
                    }
                }
            } catch (e: Exception) {
                onError(e)
            }
            // Reached after an interrupt or an error; stop and release are wrapped separately so a
            // failing stop does not skip release.
            outputMuxerAndTrack?.let { (outputMuxer, _) ->
                outputMuxer.runCatching {
                    stop()
                }
                outputMuxer.runCatching {
                    release()
                }
            }
        }

        init {
            val videoMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                // A bit rate of zero or less leaves the key unset.
                bitRate.takeIf { it > 0 }?.let { setInteger(MediaFormat.KEY_BIT_RATE, it) }
                setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                // A negative interval asks the encoder for a key frame only at the start of the
                // stream.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, -1)
            }
            // Picks the first encoder not in the blacklist, falling back to the first encoder
            // overall; with encoders [A, B] and A blacklisted this gives B, with only [A] it gives
            // A; with no encoders first() throws.
            encoderName = (encoders - blacklistedEncoders).firstOrNull() ?: encoders.first()
            mediaCodec = MediaCodec.createByCodecName(encoderName!!)
            try {
                var semiPlanarConfigured = false
                try {
                    // The semi-planar format is requested only up to API level 33; if that
                    // configure throws CodecException, the flexible format is used and
                    // optimizeSemiPlanar stays false.
                    if (this@ImageCapture.optimizeSemiPlanar && Build.VERSION.SDK_INT <= 33) {
                        videoMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                        mediaCodec.configure(videoMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                        semiPlanarConfigured = true
                    } else {
                        videoMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                        mediaCodec.configure(videoMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    }
                } catch (e: MediaCodec.CodecException) {
                    videoMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    mediaCodec.configure(videoMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                }
                optimizeSemiPlanar = semiPlanarConfigured
                mediaCodec.start()
            } catch (e: Exception) {
                // A codec that cannot be configured or started is released before the error is
                // passed on.
                mediaCodec.release()
                throw e
            }
            // Registered only after start succeeds, so the capture thread never queues frames into
            // an unstarted codec.
            synchronized(lock) {
                recorders.add(this)
            }
            recorderThread.start()
        }

        fun handleImage(image: NV12Image) {
            try {
                val inputBufferIndex = mediaCodec.dequeueInputBuffer(10)
                if (inputBufferIndex >= 0) {
                    val (position, size, presentationTimeUs) = if (optimizeSemiPlanar) {
                        val mediaCodecBuffer = mediaCodec.getInputBuffer(inputBufferIndex)!!
                        val position = mediaCodecBuffer.position()
                        image.array.let { nv12 ->
                            if (image.swapUV) {
                                // The Y plane is the first size*2/3 bytes; the rest are
                                // interleaved chroma pairs, so size/6 pairs follow. For 640x480,
                                // size 460800 gives Y 307200 and 76800 pairs.
                                mediaCodecBuffer.put(nv12, 0, nv12.size * 2 / 3)
                                mediaCodecBuffer.putPairsSwapped(nv12, nv12.size * 2 / 3, nv12.size / 6)
                            } else {
                                mediaCodecBuffer.put(nv12)
                            }
                            Triple(position, nv12.size, image.presentationTimeUs)
                        }
                    } else {
                        val mediaCodecBuffer = mediaCodec.getInputBuffer(inputBufferIndex)!!
                        val position = mediaCodecBuffer.position()
                        // The flexible path copies through the codec's input Image; the reported
                        // size is a full 4:2:0 frame, 640x480 giving 460800.
                        mediaCodec.getInputImage(inputBufferIndex)?.let { mediaCodecImage ->
                            image.copyTo(mediaCodecImage)
                            val size = image.width * image.height * 3 / 2
                            Triple(position, size, image.presentationTimeUs)
                        } ?: Triple(0, 0, image.presentationTimeUs)
                    }
                    mediaCodec.queueInputBuffer(inputBufferIndex, position, size, presentationTimeUs, 0)
                }
            } catch (e: Exception) {
                onError(e)
            }
        }

        /**
         * Called from both the capture thread and the drain thread; besides forwarding, it sets
         * the boolean preference under KEY_DISABLE_EXYNOS_ENCODER.
         */
        override fun onError(throwable: Throwable) {
            errorHandler.onError(throwable)
            PreferencesHelper.putBoolean(PreferencesHelper.KEY_DISABLE_EXYNOS_ENCODER, true)
        }

        override fun release() {
            // remove returns true only the first time, so a second release does nothing; the drain
            // thread is interrupted and joined before the codec is stopped so it is no longer
            // dequeuing.
            synchronized(lock) {
                recorders.remove(this)
            }.let { wasRemoved ->
                if (wasRemoved) {
                    recorderThread.interrupt()
                    recorderThread.join()
                    mediaCodec.runCatching { stop() }
                    mediaCodec.runCatching { release() }
                }
            }
        }
    }

    companion object {
        private val videoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC
        /**
         * On the listed models the set is empty, so any encoder may be chosen; elsewhere the named
         * encoder is used only when it is the sole one.
         */
        private val blacklistedEncoders = when (Build.MODEL) {
            "SM-J120F", "SM-J120H", "SM-J700H", "samsung SM-G920F", "samsung SM-A600FN" -> emptySet()
            else -> setOf("OMX.Exynos.AVC.Encoder")
        }
        /**
         * Computed once when the companion is initialised, listing AVC encoders in MediaCodecList
         * order.
         */
        val encoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.asSequence().filter {
            it.isEncoder && it.supportedTypes.contains(videoMimeType)
        }.map { it.name }.toList()
        /**
         * Shared by all instances and overwritten by each new recorder with the name it chose.
         */
        var encoderName: String? = ""
    }
}
