package chat.anti.newiap

/**
 * Price of setting a message colour.
 */
class SetColor(
    val priceKarma: Int
)
