package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

/**
 * A user as the v2 API shows them in dialogues and messages. userId and name are the same values
 * as objectId and nick.
 */
data class DialogueMemberDto(
    @SerializedName("objectId") val objectId: String?,
    @SerializedName("nick") val nick: String?,
    @SerializedName("userIcon") val userIcon: UserIconDto?,
    @SerializedName("avatar") val avatar: AvatarDto?,
) {
    val userId: String? get() = objectId
    val name: String? get() = nick
}

/**
 * The picture shown for a user: its URL, width, and whether it is animated.
 */
data class UserIconDto(
    @SerializedName("url") val url: String?,
    @SerializedName("width") val width: Int?,
    @SerializedName("flagAnim") val flagAnim: Boolean?,
)

/**
 * The user's avatar, its accessories, and whether the user has super powers.
 */
data class AvatarDto(
    @SerializedName("avatarId") val avatarId: Int?,
    @SerializedName("accessories") val accessories: List<String>?,
    @SerializedName("isSuper") val isSuper: Boolean,
)
