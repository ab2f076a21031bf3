/*
 * Retrofit endpoints for chat functions. Each one is a suspend call that POSTs a JSON body to a
 * path relative to the base URL.
 */
package chat.anti.apiv2.dialogues.api

import chat.anti.apiv2.common.ResultResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface DialogueApi {
    @POST("./functions/v2:chat.my")
    suspend fun getMyChats(
        @Body request: GetMyChatsRequest
    ): ResultResponse<List<DialogueDto>>

    /**
     * The wrapped dialogue is nullable, so callers must handle a successful result that carries no
     * dialogue.
     */
    @POST("./functions/v2:chat.getPrivate")
    suspend fun getPrivateDialogue(
        @Body request: GetPrivateDialogueRequest
    ): ResultResponse<DialogueDto?>

    @POST("./functions/v2:chat.message.sendText")
    suspend fun sendTextMessage(
        @Body request: SendMessageTextRequest
    ): ResultResponse<SendMessageResponse>
}
