package chat.anti.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import chat.anti.MainApplication

class MediaSourceWatermarkSetter(
    private val photoBitmap: Bitmap,
    sourceType: SourceType
) {
    enum class SourceType {
        CAMERA,
        GALLERY
    }

    private val watermark: Drawable = loadWatermark(
        when(sourceType) {
            SourceType.CAMERA -> 2131230867
            SourceType.GALLERY -> 2131230868
        }
    )!!

    private fun loadWatermark(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(MainApplication.getAppContext(), resId)

    fun createWatermarkedBitmap(): Bitmap {
        val watermarkSize = 48
        val offset = 20
        val watermarked = photoBitmap.copy(photoBitmap.config, true)
        val canvas = Canvas(watermarked)
        this.watermark.setBounds(offset, offset, offset + watermarkSize, offset + watermarkSize)
        this.watermark.draw(canvas)
        return watermarked
    }
}
