/*
 * Decodes and resizes avatar, raw-resource and sticker bitmaps for display, scaling by screen
 * density and a caller-supplied factor. It also downsamples byte-array images to a pixel limit.
 * Avatar sources come from the application's asset repository through loadAvatarBitmap.
 * createScaledAvatar and getAvatarBounds share scaleDimension, so the bounds match the scaled
 * avatar's size. The avatar, raw and sticker loaders catch their own failures, including a null
 * source reaching !!, and return null instead of throwing.
 */
@file:JvmName("BitmapUtilsKt")

package chat.anti.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import chat.anti.MainApplication
import chat.anti.helpers.assets.AvatarImageItem
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedInputStream

fun loadAvatarBitmap(avatarId: Int, scale: Int): Bitmap? {
    val imageKey = AvatarImageItem(avatarId, scale)
    return MainApplication.assetRepository.getImageSync(imageKey)
}

@Synchronized
fun createScaledAvatar(avatarId: Int, scale: Int, context: Context, baseScale: Float): Bitmap? {
    val density = context.resources.displayMetrics.density
    return try {
        val sourceBitmap = loadAvatarBitmap(avatarId, scale)
        val sourceHeight = sourceBitmap?.height?.toFloat() ?: 0.0f
        val height = scaleDimension(sourceHeight, density, baseScale)
        val sourceWidth = sourceBitmap?.width?.toFloat() ?: 0.0f
        val width = scaleDimension(sourceWidth, density, baseScale)
        Bitmap.createScaledBitmap(sourceBitmap!!, width, height, true)
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

/**
 * The source size cancels out, so for any nonzero dimension the result is toIntValue of 128 ×
 * density × baseScale, and width and height come out equal. For example, density 2.0 and baseScale
 * 1.5 give 384.
 */
private fun scaleDimension(dimension: Float, density: Float, baseScale: Float): Int =
    toIntValue((dimension * density * baseScale) / (dimension / 128))

fun getAvatarBounds(avatarId: Int, scale: Int, context: Context, baseScale: Float): Pair<Int, Int>? {
    val density = context.resources.displayMetrics.density
    return try {
        val bitmap = loadAvatarBitmap(avatarId, scale)
        val sourceHeight = bitmap?.height?.toFloat() ?: 0.0f
        val height = scaleDimension(sourceHeight, density, baseScale)
        val sourceWidth = bitmap?.width?.toFloat() ?: 0.0f
        val width = scaleDimension(sourceWidth, density, baseScale)
        // Height comes first in the pair.
        Pair(height, width)
    } catch (e: Exception) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().log("Error calculating avatar bounds for avatar $avatarId hd: $scale")
        FirebaseCrashlytics.getInstance().recordException(e)
        null
    }
}

@Synchronized fun loadRawBitmap(filename: String, context: Context, baseScale: Float = 1f): Bitmap? {
    // getIdentifier returns 0 when no raw resource has that name, which yields null below.
    val resId = context.resources.getIdentifier(filename, "raw", context.packageName)
    val density = context.resources.displayMetrics.density
    return if (resId != 0) {
        try {
            val inputStream = context.resources.openRawResource(resId)
            val bufferedStream = BufferedInputStream(inputStream)
            val bitmapOptions = BitmapFactory.Options()
            bitmapOptions.inJustDecodeBounds = false
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
            val bitmap = bufferedStream.use { BitmapFactory.decodeStream(it, null, bitmapOptions) }
            val decodedHeight = (bitmap?.height?.toFloat() ?: 0.0f) * density * baseScale
            // Sizes are truncated by toInt; for example, a 100×50 image at density 2.0 and
            // baseScale 1 becomes 200×100.
            val decodedWidth = (bitmap?.width?.toFloat() ?: 0.0f) * density * baseScale
            Bitmap.createScaledBitmap(bitmap!!, decodedWidth.toInt(), decodedHeight.toInt(), true)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    } else null
}

fun loadStickerBitmap(filename: String, context: Context, baseScale: Float): Bitmap? {
    val density = context.resources.displayMetrics.density
    return try {
        // Открытие потока изображения
        val inputStream = context.assets.open("stickers/$filename.png")
        val bufferedStream = BufferedInputStream(inputStream)

        // Настройка опций декодирования
        val bitmapOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        // Декодирование изображения в Bitmap
        val originalBitmap = bufferedStream.use { BitmapFactory.decodeStream(it, null, bitmapOptions) }

        // Вычисление новых размеров
        val adjustedHeight = (originalBitmap?.height?.toFloat() ?: 0.0f) * density * baseScale
        val adjustedWidth = (originalBitmap?.width?.toFloat() ?: 0.0f) * density * baseScale

        val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap!!, adjustedWidth.toInt(), adjustedHeight.toInt(), true)
        // createScaledBitmap may hand back the source itself when the size is unchanged
        if (scaledBitmap !== originalBitmap) originalBitmap.recycle()
        scaledBitmap
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

fun decodeSampledBitmap(data: ByteArray): Bitmap? {
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }

    var inSampleSize = 0
    var pixelCount = 0
    // Doubles the sample size from 1 while the bounds-only decode is empty or over 1,500,000
    // pixels. For example, a 3000×2000 image is 6,000,000 pixels at 1 and 1,500,000 at 2, so 2 is
    // kept.
    while (pixelCount == 0 || pixelCount > 1500000) {
        inSampleSize = if (inSampleSize == 0) 1 else inSampleSize * 2
        options.inSampleSize = inSampleSize
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        pixelCount = options.outHeight * options.outWidth
    }

    options.apply {
        this.inSampleSize = inSampleSize
        // Only this final pass decodes pixels; the loop read bounds alone.
        inJustDecodeBounds = false
    }

    return BitmapFactory.decodeByteArray(data, 0, data.size, options)
}
