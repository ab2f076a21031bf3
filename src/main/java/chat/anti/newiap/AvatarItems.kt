package chat.anti.newiap

/**
 * The "avatars" section of the catalogue.
 */
class AvatarItems(
    val items: Array<Avatar>
)
