/*
 * Defines what the repository needs from an image item: a key, a remote file name, a type and its
 * own local lookup. loadFromAssets is a shared helper that implementations use for bundled images.
 */
package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.BufferedInputStream

interface AssetRepositoryItem {
	fun loadBitmap(context: Context, imageCache: AssetImageCache): Bitmap?
	
	fun loadFromAssets(context: Context, path: String): Bitmap? {
		return try {
			val ims = context.assets.open(path)
			val bufferedStream = BufferedInputStream(ims)
			val options = BitmapFactory.Options().apply {
				inJustDecodeBounds = false
				inPreferredConfig = Bitmap.Config.ARGB_8888
			}
			
			// Returns null on any exception, such as a missing asset. decodeStream also gives null
			// for data it cannot decode.
			bufferedStream.use { BitmapFactory.decodeStream(it, null, options) }
		} catch (e: Exception) {
			return null
		}
	}
	
	fun getKey(): String
	fun getFileName(): String
	val type: AssetImageType
}
