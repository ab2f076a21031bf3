/*
 * The data part of the ResultResponse that sendTextMessage returns. Every field is nullable and
 * mutable, so a key that is missing from the JSON gives null instead of an error.
 */
package chat.anti.apiv2.dialogues.api

import chat.anti.apiv2.common.ParseDate
import com.google.gson.annotations.SerializedName

/**
 * Some Kotlin names differ from their JSON keys: likesCount maps to likes, presenter to
 * giftPresenter and receiver to giftReceiver, so match server payloads by the SerializedName
 * value.
 */
data class SendMessageResponse(
    @SerializedName("id") var id: String?,
    @SerializedName("createdAt") var createdAt: ParseDate?,
    @SerializedName("updatedAt") var updatedAt: ParseDate?,
    @SerializedName("dialogueId") var dialogueId: String?,
    @SerializedName("type") var type: DialogueMessageTypeDto?,
    @SerializedName("sender") var sender: DialogueMemberDto?,
    @SerializedName("media") var media: MessageMediaEntityDto?,
    @SerializedName("text") var text: String?,
    @SerializedName("color") var color: String?,
    @SerializedName("sticker") var sticker: String?,
    @SerializedName("gift") var gift: String?,
    @SerializedName("karma") var karma: Int?,
    @SerializedName("likesCount") var likes: Int?,
    @SerializedName("presenter") var giftPresenter: DialogueMemberDto?,
    @SerializedName("receiver") var giftReceiver: DialogueMemberDto?,
    @SerializedName("s") var s: Boolean?,
)
