package chat.anti.newiap

/**
 * The "stickers" section of the catalogue: every sticker set, in the order they are offered.
 */
class StickerItems(
    private val items: Array<Sticker>?
) {
    fun getItems(): Array<Sticker> = items ?: arrayOf()

    /**
     * The stickers of all free sets.
     */
    fun getFreeStickerItems(): List<String> = getItems().filter { it.isFree() }.flatMap { it.getItems().toList() }

    /**
     * The sets offered for sale, bought or not.
     */
    fun getAvailableSets(): List<Sticker> = getItems().filter { it.isAvailable() }

    fun getPurchasedSets(): List<Sticker> = getItems().filter { it.isPurchased() }

    /**
     * Names of the sets the user can see: bought, free or offered, in catalogue order.
     */
    fun getPurchasedFreeAvailableSetNames(): List<String> =
        getItems().filter { it.isPurchased() || it.isFree() || it.isAvailable() }.mapNotNull { it.getIdx() }

    fun isStickerSetFree(name: String): Boolean = getItems().any { it.getIdx() == name && it.isFree() }

    fun isStickerSetPurchased(name: String): Boolean = getItems().any { it.getIdx() == name && it.isPurchased() }

    /**
     * The sticker names of the set, or null when there is no such set.
     */
    fun getItemsByIdx(name: String): List<String>? = getItems().firstOrNull { it.getIdx() == name }?.getItems()?.toList()
}
