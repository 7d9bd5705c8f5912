/*
 * Every subclass writes the same parcel layout: tag name, file path, best-shot path (null except
 * for videos), hash, tags and metadata. Each subclass's CREATOR reads the fields back in that
 * order through the shared creator helper and drops what its type lacks.
 */
package com.zenmebex.liveness.sdk.core.model

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/**
 * A media file made by the liveness screen or given by the host. It is Parcelable, because the
 * screen returns it in its result intent. metaData is kept out of equals and hashCode, so a media
 * is found in a set whatever metadata it carries.
 */
sealed class OzAbstractMedia : Parcelable {
    /**
     * Every subclass narrows this to non-null. A null name in a parcel is read back as Blank.
     */
    abstract val tag: OzMediaTag?
    abstract val mediaFile: File
    abstract val additionalTags: List<String>
    abstract val hash: String?

    val mediaName: String get() = mediaFile.name
    val isVideo: Boolean get() = this is OzVideo

    /**
     * The image used by on-device biometry: the photo itself, or a video's best shot.
     */
    val imagePath: String?
        get() = when (this) {
            is OzDocumentPhoto -> photoPath
            is OzVideo -> bestShotPath
            is OzShotSet -> null
        }

    /**
     * This sits in the sealed base rather than a data-class constructor, so a subclass's copy also
     * starts with no metadata.
     */
    private var _metaData: Map<String, String>? = null
    val metaData: Map<String, String>? get() = _metaData

    fun setMetaData(metaData: Map<String, String>) {
        _metaData = metaData
    }

    /**
     * A missing or zero-length file fails.
     */
    fun validate(): Boolean = mediaFile.exists() && mediaFile.length() > 0

    data class OzVideo(
        override val tag: OzMediaTag,
        val path: String,
        val bestShotPath: String? = null,
        override val hash: String? = null,
        override val additionalTags: List<String> = emptyList(),
    ) : OzAbstractMedia() {
        val videoPath: String get() = path
        override val mediaFile: File get() = File(path)
        /**
         * The best shot is wrapped as a selfie photo so it can be handled like any other photo
         * media.
         */
        val bestShotMedia: OzAbstractMedia? get() = bestShotPath?.let { OzDocumentPhoto(OzMediaTag.PhotoSelfie, it) }

        companion object {
            @JvmField
            val CREATOR = creator { tag, path, bestShot, hash, tags -> OzVideo(tag, path, bestShot, hash, tags) }
        }
    }

    data class OzDocumentPhoto(
        override val tag: OzMediaTag,
        val photoPath: String,
        override val additionalTags: List<String> = emptyList(),
        override val hash: String? = null,
    ) : OzAbstractMedia() {
        override val mediaFile: File get() = File(photoPath)

        companion object {
            @JvmField
            val CREATOR = creator { tag, path, _, hash, tags -> OzDocumentPhoto(tag, path, tags, hash) }
        }
    }

    data class OzShotSet(
        override val tag: OzMediaTag,
        val archivePath: String,
        override val additionalTags: List<String> = emptyList(),
        override val hash: String? = null,
    ) : OzAbstractMedia() {
        override val mediaFile: File get() = File(archivePath)

        companion object {
            @JvmField
            val CREATOR = creator { tag, path, _, hash, tags -> OzShotSet(tag, path, tags, hash) }
        }
    }

    override fun describeContents() = 0

    /**
     * The order here must match createFromParcel exactly; adding a field means changing both
     * sides.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tag?.name)
        dest.writeString(mediaFile.path)
        dest.writeString((this as? OzVideo)?.bestShotPath)
        dest.writeString(hash)
        dest.writeStringList(additionalTags)
        // A null map is written as well; the reader then leaves the metadata unset.
        dest.writeMap(metaData)
    }

    private companion object {
        inline fun <reified T : OzAbstractMedia> creator(
            crossinline create: (OzMediaTag, String, String?, String?, List<String>) -> T
        ) = object : Parcelable.Creator<T> {
            override fun createFromParcel(source: Parcel): T {
                // valueOf throws IllegalArgumentException for a name that is not an OzMediaTag
                // constant.
                val tag = OzMediaTag.valueOf(source.readString() ?: OzMediaTag.Blank.name)
                // The path is asserted non-null because writeToParcel always writes
                // mediaFile.path.
                val media = create(tag, source.readString()!!, source.readString(), source.readString(),
                    source.createStringArrayList().orEmpty())
                @Suppress("UNCHECKED_CAST", "DEPRECATION")
                (source.readHashMap(javaClass.classLoader) as Map<String, String>?)?.let { media.setMetaData(it) }
                return media
            }

            override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
        }
    }
}
