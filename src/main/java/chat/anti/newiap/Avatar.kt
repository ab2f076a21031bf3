package chat.anti.newiap

/**
 * An avatar of the catalogue. An avatar with index 0 is an empty tile that only fills the grid;
 * one without a karma price and not free has no price to show.
 */
class Avatar(
    val idx: Int,
    val color: String?,
    private val free: Boolean,
    private val purchased: Boolean,
    val priceKarma: Int,
    val stickersCount: Int
) {
    fun isEmpty(): Boolean = idx == 0

    fun isFree(): Boolean = free

    fun isPurchased(): Boolean = purchased

    fun priceIsAbsent(): Boolean = !free && priceKarma <= 0
}
