package chat.anti.newiap

/**
 * The "accessories" section of the catalogue.
 */
class AccessoryItems(
    val items: Array<Accessory>
) {
    /**
     * place may be given as the avatar slot ("acc_hat", "acc_eyes", "acc_mouth") or as the
     * catalogue place ("head", "eye", "custom").
     */
    fun getByPlaceAndId(place: String?, id: String?): Accessory? {
        val catalogPlace = toCatalogPlace(place)
        return items.firstOrNull { it.place == catalogPlace && it.id == id }
    }

    /**
     * The selector's choices at that place: "none" (take the accessory off) first, then the ids of
     * the accessories whose id is a number, in numeric order, e.g. "none", "1", "2", "10".
     */
    fun getWithNumberIndexStringList(place: String): List<String> =
        listOf("none") + items.filter { it.place == toCatalogPlace(place) }
            .mapNotNull { it.id?.toIntOrNull() }
            .sorted()
            .map { it.toString() }

    private fun toCatalogPlace(place: String?): String? = when (place) {
        "acc_hat" -> "head"
        "acc_eyes" -> "eye"
        "acc_mouth" -> "custom"
        else -> place
    }
}
