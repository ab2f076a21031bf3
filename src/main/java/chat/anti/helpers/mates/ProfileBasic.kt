package chat.anti.helpers.mates

/**
 * A user as the mates list shows it, read from one entry of the v2:contact.mate.list answer.
 */
class ProfileBasic(
    val userId: String,
    val name: String,
    val gender: String,
    val karma: Int,
    val subtitle: String,
    val avatar: Avatar,
    val publicState: MatePublicState
) {
    class Avatar(val id: Int, val accessories: List<String>?)

    companion object {
        /** Null when the entry is not an object or has no user id. */
        fun parse(data: Any?): ProfileBasic? {
            val map = data as? Map<*, *> ?: return null
            val userId = map["userId"] as? String ?: return null
            val avatar = map["avatar"] as? Map<*, *>
            return ProfileBasic(
                userId,
                map["name"] as? String ?: "",
                map["gender"] as? String ?: "",
                (map["karma"] as? Number)?.toInt() ?: 0,
                map["subtitle"] as? String ?: "",
                Avatar(
                    (avatar?.get("id") as? Number)?.toInt() ?: 0,
                    (avatar?.get("accessories") as? List<*>)?.mapNotNull { it as? String }
                ),
                MatePublicState.parse(map["publicState"])
            )
        }
    }
}
