/*
 * Message kinds in the v2 API, read by Gson from their lowercase JSON names.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

enum class DialogueMessageTypeDto {
    @SerializedName("text") TEXT,
    @SerializedName("photo") PHOTO,
    @SerializedName("video") VIDEO,
    @SerializedName("sticker") STICKER,
    @SerializedName("gift") GIFT,
}
