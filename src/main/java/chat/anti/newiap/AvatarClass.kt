package chat.anti.newiap

/**
 * An avatar class of the catalogue: its index, tile colour and title.
 */
class AvatarClass(
    val idx: String?,
    val color: String?,
    val title: String?
)
