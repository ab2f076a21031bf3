package chat.anti.newiap

/**
 * Price of switching to an avatar the user already owns.
 */
class SetOwnedAvatar(
    val priceKarma: Int
)
