/*
 * Draws a camera or gallery icon onto a copy of a photo and returns the copy.
 */
package chat.anti.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import chat.anti.MainApplication
import chat.anti.R

class MediaSourceWatermarkSetter(
    private val photoBitmap: Bitmap,
    sourceType: SourceType
) {
    enum class SourceType {
        CAMERA,
        GALLERY
    }

    /**
     * The !! makes construction throw if the chosen drawable cannot be loaded.
     */
    private val watermark: Drawable = loadWatermark(
        when(sourceType) {
            SourceType.CAMERA -> R.drawable.watermark_camera
            SourceType.GALLERY -> R.drawable.watermark_gallery
        }
    )!!

    private fun loadWatermark(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(MainApplication.getAppContext(), resId)

    fun createWatermarkedBitmap(): Bitmap {
        val watermarkSize = 48
        val offset = 20
        // Canvas needs a mutable bitmap, so the icon is drawn on a mutable copy and the original
        // photo is unchanged.
        val watermarked = photoBitmap.copy(photoBitmap.config, true)
        val canvas = Canvas(watermarked)
        // The icon covers the pixel square from (20,20) to (68,68), whatever the size of the
        // photo.
        this.watermark.setBounds(offset, offset, offset + watermarkSize, offset + watermarkSize)
        this.watermark.draw(canvas)
        return watermarked
    }
}
