package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

/**
 * Downloaded asset images, one file per item key in a folder per type under the app's cache
 * directory, e.g. cache/assets/avatars/_12.
 */
class AssetImageCache(context: Context) {
	private val rootDirectory = File(context.cacheDir, "assets")
	
	private fun getDirectory(type: AssetImageType): File {
		val folder = when (type) {
			AssetImageType.ACCESSORY -> "accs"
			AssetImageType.AVATAR -> "avatars"
			AssetImageType.STICKER -> "stickers"
		}
		val directory = File(rootDirectory, folder)
		if (!directory.exists()) directory.mkdirs()
		return directory
	}
	
	fun getFile(type: AssetImageType, key: String): File {
		return File(getDirectory(type), key)
	}
	
	/**
	 * Null when nothing was downloaded under the key yet or the file is not an image.
	 */
	fun getBitmap(type: AssetImageType, key: String): Bitmap? {
		val file = getFile(type, key)
		if (!file.exists()) return null
		val options = BitmapFactory.Options().apply {
			inPreferredConfig = Bitmap.Config.ARGB_8888
		}
		return file.inputStream().buffered().use { BitmapFactory.decodeStream(it, null, options) }
	}
}
