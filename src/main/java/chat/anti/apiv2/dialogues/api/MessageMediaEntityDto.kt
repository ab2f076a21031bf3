package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

/**
 * The photo or video of a message.
 */
data class MessageMediaEntityDto(
    @SerializedName("url") val url: String?,
)
