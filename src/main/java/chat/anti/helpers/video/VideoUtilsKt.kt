@file:JvmName("VideoUtilsKt")

package chat.anti.helpers.video

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Reads duration, size and bit rate of the video; a video that can't be read gives all zeros.
 */
fun getVideoInfo(context: Context, uri: Uri): VideoInfo {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        fun read(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
        VideoInfo(
            read(MediaMetadataRetriever.METADATA_KEY_DURATION),
            read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
            read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
            read(MediaMetadataRetriever.METADATA_KEY_BITRATE).toInt()
        )
    } catch (e: Exception) {
        e.printStackTrace()
        VideoInfo(0L, 0, 0, 0)
    } finally {
        retriever.release()
    }
}

/**
 * A video needs compression when its longer side is wider than the configured width.
 */
fun needsCompression(info: VideoInfo, config: VideoConfig): Boolean =
    maxOf(info.width, info.height) > config.width
