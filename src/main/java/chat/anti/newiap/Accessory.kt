package chat.anti.newiap

/**
 * An accessory of the catalogue: its place on the avatar ("head", "eye", "custom"), its id there,
 * its price per currency ("karma" or "tokens"), the store product that sells it, and the version
 * of the position database it first appears in.
 */
class Accessory(
    val id: String?,
    val place: String?,
    val accsVersion: Int,
    private val available: Boolean,
    private val purchased: Boolean,
    private val prices: Map<String, Int>?,
    private val purchase: Purchase?
) {
    fun isAvailable(): Boolean = available

    fun isPurchased(): Boolean = purchased

    /**
     * 0 when the accessory has no price in that currency.
     */
    fun getPrice(currency: String): Int = prices?.get(currency) ?: 0

    fun getPurchase(): Purchase? = purchase

    class Purchase(private val iap: Iap?) {
        fun getIap(): Iap? = iap
    }

    class Iap(private val sku: String?) {
        fun getSku(): String? = sku
    }
}
