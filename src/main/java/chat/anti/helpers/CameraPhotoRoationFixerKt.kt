/*
 * Decodes a camera photo from a content URI and returns it turned upright according to its EXIF
 * orientation tag. The URI is opened twice: once to decode the pixels and once to read the tag,
 * because the first stream is closed after decoding.
 */
@file:JvmName("CameraPhotoRoationFixerKt")

package chat.anti.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface

/**
 * The camera photo at uri, turned upright by its EXIF orientation (cameras store it sideways and
 * note the turn).
 */
fun fixRotation(uri: Uri, context: Context): Bitmap {
    // A provider that returns no stream for the URI makes the !! throw NullPointerException before
    // anything is decoded.
    val bitmap = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
    val orientation = context.contentResolver.openInputStream(uri)!!.use {
        ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }
    // Only the three plain rotations are handled. Any other value returns the decoded bitmap
    // unchanged, including normal, a missing tag (read as normal) and the mirrored orientations.
    val degrees = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return bitmap
    }
    val matrix = Matrix().apply { postRotate(degrees) }
    // Creates a new rotated bitmap. For 90 or 270 degrees, width and height swap, so a 4000x3000
    // photo comes back 3000x4000. The last argument turns on filtering.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
