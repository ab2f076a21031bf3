/*
 * Describes an avatar by numeric id and scale. The bundled file is looked up first, then the
 * avatar cache under key "_<id>".
 */
package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap

class AvatarImageItem(private val avatarId: Int, private val scale: Int = 3) :
		AssetRepositoryItem {
	
	override fun getKey(): String {
		return "_$avatarId"
	}
	
	override fun loadBitmap(
			context: Context,
			imageCache: AssetImageCache
	): Bitmap? {
		val trimmed = when (scale) {
			2 -> Pair("x2", "hd/")
			3 -> Pair("x3", "hd/")
			else -> Pair("", "")
		}
		
		// For id 7, scale 3 gives "avatars/hd/_7x3.png", scale 2 gives "avatars/hd/_7x2.png", and
		// any other scale gives "avatars/_7.png".
		val fileName = trimmed.second + "_" + avatarId + trimmed.first
		val bitmap = loadFromAssets(context, "avatars/${fileName}.png")
		if (bitmap != null) {
			return bitmap
		}
		return imageCache.getBitmap(type, getKey())
	}
	
	override fun getFileName(): String {

		// Remote names differ from bundled ones: id 7 at scale 3 is "7@3x", and at any other scale
		// it is "7".
		val fileName = when (scale) {
			3 -> "@3x"
			else -> ""
		}
		
		return "$avatarId$fileName"
	}
	
	override val type: AssetImageType get() = AssetImageType.AVATAR
	
}
