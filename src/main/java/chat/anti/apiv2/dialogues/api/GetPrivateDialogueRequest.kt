/*
 * Holds otherUserId and isAnonymous, which Gson writes under those same JSON names.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

data class GetPrivateDialogueRequest(
    @SerializedName("otherUserId") val otherUserId: String,
    @SerializedName("isAnonymous") val isAnonymous: Boolean,
)
