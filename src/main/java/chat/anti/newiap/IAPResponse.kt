/*
 * Holds the parsed IAP catalog and offers lookups over it. fromHashmap turns each top-level entry
 * of the generic map back into a JSON tree with Gson, then deserializes that tree into its typed
 * model. The map is therefore read under the keys actionPrices, classes, avatars, accessories and
 * stickers. The helpers pick the highest accessory version and look up a class colour or title by
 * idx.
 */
package chat.anti.newiap

import com.google.gson.Gson
import java.util.HashMap

data class IAPResponse(
    val actionPrices: ActionPrices,
    val classes: Array<AvatarClass>,
    val avatars: AvatarItems,
    val accessories: AccessoryItems,
    val stickers: StickerItems
) {
    companion object {
        fun fromHashmap(map: HashMap<String, Any>): IAPResponse {
            val gson = Gson()
            val actionPrices = gson.fromJson(gson.toJsonTree(map["actionPrices"]), ActionPrices::class.java)
            val classes = gson.fromJson(gson.toJsonTree(map["classes"]), Array<AvatarClass>::class.java)
            val avatars = gson.fromJson(gson.toJsonTree(map["avatars"]), AvatarItems::class.java)
            val accessories = gson.fromJson(gson.toJsonTree(map["accessories"]), AccessoryItems::class.java)
            val stickers = gson.fromJson(gson.toJsonTree(map["stickers"]), StickerItems::class.java)

            return IAPResponse(
                actionPrices = actionPrices,
                classes = classes,
                avatars = avatars,
                accessories = accessories,
                stickers = stickers
            )
        }
    }

    fun getAccessoriesVersion(): Int {
        // Highest accessory version, or 0 when there are no accessories
        val itemsSorted = accessories.items.sortedWith(compareBy { it.accsVersion })
        return itemsSorted.lastOrNull()?.accsVersion ?: 0
    }

    fun getColorByIdx(idx: String): String {
        // An unmatched idx falls back to white; getTitleByIdx falls back to an empty string
        // instead.
        return classes.firstOrNull { it.idx == idx }?.color ?: "#ffffff"
    }

    fun getTitleByIdx(idx: String): String {
        return classes.firstOrNull { it.idx == idx }?.title ?: ""
    }
}
