package chat.anti.conversation.domain

import chat.anti.conversation.model.ChatTrackingState
import chat.anti.objects.LastBanInfo
import chat.anti.objects.Message
import chat.anti.objects.SDialogue

/**
 * Dialogue data access. Suspend members must run in a coroutine; submitReport and listDialoguesFor
 * are plain synchronous calls.
 */
interface IRepository {
    suspend fun fetchUserState(uid: String): Result<Unit>
    suspend fun fetchDialogues(): LastBanInfo?
    suspend fun updateTrackingState(trackingState: ChatTrackingState, uid: String): Boolean
    suspend fun saveTrackingState(trackingState: ChatTrackingState, uid: String): Result<Unit>
    suspend fun saveDialogue(dialogue: SDialogue): Result<SDialogue>
    fun submitReport(
        uid: String?,
        dialogId: String?,
        type: String?,
        description: String?,
        isAnonymous: Boolean
    ): Result<SDialogue>

    fun listDialoguesFor(owner: String): List<Message>
}
