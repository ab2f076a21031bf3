/*
 * Dialogue kinds in the v2 API, read by Gson from lowercase names.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

enum class DialogueTypeDto {
    @SerializedName("private") PRIVATE,
    @SerializedName("public") PUBLIC,
    @SerializedName("group") GROUP,
}
