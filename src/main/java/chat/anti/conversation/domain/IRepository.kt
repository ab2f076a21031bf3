/*
 * Contract for dialogue operations: joining a group, reading the last ban, rating, accepting a
 * chat, loading a dialogue and reading its recent messages.
 */
package chat.anti.conversation.domain

import chat.anti.conversation.model.ChatTrackingState
import chat.anti.objects.LastBanInfo
import chat.anti.objects.Message
import chat.anti.objects.SDialogue

/**
 * Dialogue data access. Suspend members must run in a coroutine; loadDialogue and
 * getRecentMessages are plain synchronous calls.
 */
interface IRepository {
    suspend fun joinGroup(dialogueId: String): Result<Unit>
    suspend fun fetchLastBan(): LastBanInfo?
    suspend fun canRate(trackingState: ChatTrackingState, dialogueId: String): Boolean
    suspend fun saveRating(trackingState: ChatTrackingState, dialogueId: String): Result<Unit>
    suspend fun acceptChat(dialogue: SDialogue): Result<SDialogue>
    /**
     * Every identifier is nullable, and the outcome comes back wrapped in a Result rather than as
     * a bare SDialogue.
     */
    fun loadDialogue(
        dialogueId: String?,
        guestId: String?,
        founderId: String?,
        username: String?,
        fromContact: Boolean
    ): Result<SDialogue>

    fun getRecentMessages(dialogueId: String): List<Message>
}
