/*
 * Describes a sticker by name. The bundled file and the cache key use ':' replaced by '_', and the
 * remote file name maps '_' back to ':'.
 */
package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap

class StickerImageItem(private val stickerName: String) : AssetRepositoryItem {
	private fun toFileSafeName(name: String):String{
		return name.replace(':','_')
	}
	
	private fun toStickerName(name: String):String{
		return name.replace('_',':')
	}
	
	override fun getKey(): String {
		// "a:b" gives key "a_b", and a bundled path of "stickers/a_b.png".
		return toFileSafeName(stickerName)
	}
	
	override fun loadBitmap(context: Context, imageCache: AssetImageCache): Bitmap? {
		val bitmap = loadFromAssets(context, "stickers/${toFileSafeName(stickerName)}.png")
		if (bitmap != null) {
			return bitmap
		}
		return imageCache.getBitmap(AssetImageType.STICKER, toFileSafeName(stickerName))
	}
	
	override fun getFileName(): String {
		// Every '_' becomes ':', so "a_b" and "a:b" both give remote name "a:b".
		return toStickerName(stickerName)
	}
	
	override val type: AssetImageType get() = AssetImageType.STICKER
}
