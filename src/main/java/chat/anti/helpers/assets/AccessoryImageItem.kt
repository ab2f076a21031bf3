/*
 * Describes an accessory image by slot and id. Its bitmap comes from loadRawBitmap under the key
 * name, or else from the accessory cache. The remote file name swaps the slot for a one-letter
 * code.
 */
package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap

import chat.anti.helpers.loadRawBitmap

class AccessoryImageItem(private val slot: String, private val id: String) :
		AssetRepositoryItem {
	override fun getKey(): String {
		return "${slot}_$id"
	}
	
	override fun loadBitmap(
			context: Context,
			imageCache: AssetImageCache
	): Bitmap? {
		try {
			// The name passed here is the same string as getKey(). Any exception is logged and
			// falls through to the cache.
			val b = loadRawBitmap(("$slot")+"_"+id,context)
			if (b != null) {
				return b
			}
		}catch (e:Exception){
			e.printStackTrace()
		}
		return imageCache.getBitmap(AssetImageType.ACCESSORY, getKey())
	}
	
	private fun slotCode(slot: String): String {
		return when (slot) {
			"acc_hat" -> "h"
			"acc_mouth" -> "c"
			"acc_eyes" -> "e"
			else -> ""
		}
	}
	
	override fun getFileName(): String {
		val slotCode = slotCode(slot)
		// Slot "acc_hat" with id "5" gives "h5@3x", and an unknown slot gives "5@3x".
		return "$slotCode$id@3x"
	}
	
	override val type: AssetImageType get() = AssetImageType.ACCESSORY
}
