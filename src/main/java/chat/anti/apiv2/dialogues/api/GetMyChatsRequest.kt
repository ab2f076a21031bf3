/*
 * The request body for getMyChats, which Gson serializes with the keys laterThen, version and
 * androidFlavor.
 */
package chat.anti.apiv2.dialogues.api

import chat.anti.apiv2.common.ParseDate
import com.google.gson.annotations.SerializedName

data class GetMyChatsRequest(
    @SerializedName("laterThen") val laterThen: ParseDate,
    @SerializedName("version") val version : String,
    @SerializedName("androidFlavor") val androidFlavor : String,
)
