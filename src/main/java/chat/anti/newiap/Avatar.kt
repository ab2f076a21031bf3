package chat.anti.newiap

/**
 * An avatar of the catalogue. An avatar without an index is an empty tile that only fills the
 * grid; one without a karma price and not free has no price to show.
 */
class Avatar(
    val idx: String?,
    val color: String?,
    private val free: Boolean,
    private val purchased: Boolean,
    val priceKarma: Int,
    val stickersCount: Int
) {
    fun isEmpty(): Boolean = idx.isNullOrEmpty()

    fun isFree(): Boolean = free

    fun isPurchased(): Boolean = purchased

    fun priceIsAbsent(): Boolean = !free && priceKarma <= 0
}
