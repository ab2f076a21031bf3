package chat.anti.apiv2.dialogues.api

import chat.anti.apiv2.common.ParseDate
import com.google.gson.annotations.SerializedName

/**
 * A dialogue as the v2 API sends it. user1 is the founder and user2 the guest (absent in group
 * chats); title is the group name or, in a private chat, the guest's name. dialogueId, name,
 * founder and guest are the same values under the names the local store uses.
 */
data class DialogueDto(
    @SerializedName("objectId") val objectId: String?,
    @SerializedName("type") val type: DialogueTypeDto?,
    @SerializedName("accessType") val accessType: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("user1") val user1: DialogueMemberDto?,
    @SerializedName("user2") val user2: DialogueMemberDto?,
    @SerializedName("lastMessage") val lastMessage: LastMessageDto?,
    @SerializedName("unreadCount") val unreadCount: Int?,
    @SerializedName("messageCount") val messageCount: Long?,
    @SerializedName("groupAdmins") val groupAdmins: List<String>?,
    @SerializedName("flags") val flags: Int?,
    @SerializedName("humanLink") val humanLink: String?,
    @SerializedName("createdAt") val createdAt: ParseDate,
    @SerializedName("updatedAt") val updatedAt: ParseDate,
) {
    val dialogueId: String? get() = objectId
    val name: String? get() = title
    val founder: DialogueMemberDto? get() = user1
    val guest: DialogueMemberDto? get() = user2
}

/**
 * The last message of a dialogue: its text, whether the owner has read it, and whether it was a
 * super message. body is the text.
 */
data class LastMessageDto(
    @SerializedName("text") val text: String?,
    @SerializedName("read") val read: Boolean?,
    @SerializedName("isSuper") val isSuper: Boolean?,
) {
    val body: String? get() = text
}
