package chat.anti.newiap

/**
 * A sticker set of the catalogue: its index (the set name), the sticker names in it, and whether
 * it is free, bought, or offered for sale at its karma and token prices.
 */
class Sticker(
    private val idx: String?,
    private val items: Array<String>?,
    private val free: Boolean,
    private val purchased: Boolean,
    private val available: Boolean,
    private val priceKarma: Int,
    private val priceTokens: Int
) {
    fun getIdx(): String? = idx

    fun getItems(): Array<String> = items ?: arrayOf()

    fun isFree(): Boolean = free

    fun isPurchased(): Boolean = purchased

    fun isAvailable(): Boolean = available

    fun getPriceKarma(): Int = priceKarma

    fun getPriceTokens(): Int = priceTokens
}
