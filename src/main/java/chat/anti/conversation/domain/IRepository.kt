package chat.anti.conversation.domain

import chat.anti.conversation.model.ChatTrackingState
import chat.anti.objects.SDialogue

/**
 * Dialogue data access. Suspend members must run in a coroutine; submitReport and listDialoguesFor
 * are plain synchronous calls.
 */
interface IRepository {
    suspend fun fetchUserState(uid: String)
    suspend fun fetchDialogues()
    suspend fun updateTrackingState(trackingState: ChatTrackingState, uid: String)
    suspend fun saveTrackingState(trackingState: ChatTrackingState, uid: String)
    suspend fun saveDialogue(dialogue: SDialogue)
    fun submitReport(
        uid: String,
        dialogId: String,
        type: String,
        description: String,
        isAnonymous: Boolean
    ): Any?

    fun listDialoguesFor(owner: String): List<SDialogue>
}
