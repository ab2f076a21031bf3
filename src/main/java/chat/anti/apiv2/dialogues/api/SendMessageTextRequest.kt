/*
 * Holds a dialogue id, message text and an anonymity flag, which Gson writes under the same names.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

data class SendMessageTextRequest(
    @SerializedName("dialogueId") val dialogueId: String,
    @SerializedName("text") val text: String,
    @SerializedName("isAnonymous") val isAnonymous: Boolean,
)
