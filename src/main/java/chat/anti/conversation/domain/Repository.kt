package chat.anti.conversation.domain

import android.content.Context
import chat.anti.conversation.model.ChatTrackingState
import chat.anti.helpers.DBHelper
import chat.anti.objects.DialogueSubType
import chat.anti.objects.LastBanInfo
import chat.anti.objects.Message
import chat.anti.objects.SDialogue
import chat.anti.repositories.DialogueModeratorsRepository
import com.parse.ParseCloud
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * The chat screen's data for the logged-in user userId: the dialogue and its stored messages from
 * the local store, and the server calls for joining a closed group, accepting a private chat,
 * chat-rating rounds and the user's latest ban.
 */
class Repository(
    context: Context,
    private val userId: String,
    moderatorsRepository: DialogueModeratorsRepository
) : IRepository {

    private val dbHelper = DBHelper.getInstance(context)

    /**
     * Loads the dialogue the screen opens: the stored copy of dialogueId, or, for a chat that does
     * not exist yet, a new one between founderId and guestId titled with the guest's username.
     * Fails when there is neither a stored dialogue nor a guest to start one with.
     */
    override fun loadDialogue(
        dialogueId: String?,
        guestId: String?,
        founderId: String?,
        username: String?,
        fromContact: Boolean
    ): Result<SDialogue> {
        val founder = founderId ?: userId
        if (dialogueId != null && dialogueId != FRESH_DIALOGUE) {
            dbHelper.getDialogues(dialogueId, userId).firstOrNull()?.let { return Result.success(it) }
        }
        if (guestId == null) {
            return Result.failure(IllegalStateException("No dialogue $dialogueId and no guest to start one with"))
        }
        val now = Date()
        val dialogue = SDialogue(dialogueId ?: FRESH_DIALOGUE, founder, guestId, "", username, false, true,
            now, null, now, 0L, 0)
        dialogue.setPrivateChat(1)
        if (fromContact) dialogue.setUsername(username)
        return Result.success(dialogue)
    }

    /**
     * The newest stored messages of the dialogue, oldest first.
     */
    override fun getRecentMessages(dialogueId: String): List<Message> =
        dbHelper.getRecentMessages(dialogueId, INITIAL_MESSAGES)

    /**
     * Asks to join the closed group dialogueId; once the server accepts, the stored dialogue is
     * marked joined.
     */
    override suspend fun joinGroup(dialogueId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            ParseCloud.callFunction<Any?>("v2:chat.join", hashMapOf<String, Any>("dialogueId" to dialogueId))
            dbHelper.getDialogues(dialogueId, userId).firstOrNull()?.let {
                it.setJoined(true)
                dbHelper.saveDialogue(it, userId)
            }
            Unit
        }
    }

    /**
     * The user's latest ban as the server knows it; null when the server cannot be asked.
     */
    override suspend fun fetchLastBan(): LastBanInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val result = ParseCloud.callFunction<Any?>("v2:profile.lastBan", hashMapOf<String, Any>())
            val ban = result as? Map<*, *>
            LastBanInfo(ban?.get("reason") as? String, ban?.get("endsAt") as? Date)
        }.getOrNull()
    }

    /**
     * Whether the server lets the user rate the dialogue dialogueId now, given the chatting so far.
     */
    override suspend fun canRate(trackingState: ChatTrackingState, dialogueId: String): Boolean =
        withContext(Dispatchers.IO) {
            val result = ParseCloud.callFunction<Any?>("v2:chat.rating.check", hashMapOf<String, Any>(
                "dialogueId" to dialogueId,
                "chattingTime" to trackingState.chattingTime,
                "round" to trackingState.roundCount
            ))
            result == true
        }

    /**
     * Sends the rating given in dialogue dialogueId.
     */
    override suspend fun saveRating(trackingState: ChatTrackingState, dialogueId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                ParseCloud.callFunction<Any?>("v2:chat.rating.save", hashMapOf<String, Any>(
                    "dialogueId" to dialogueId,
                    "rating" to trackingState.rating,
                    "chattingTime" to trackingState.chattingTime,
                    "round" to trackingState.roundCount
                ))
                Unit
            }
        }

    /**
     * Accepts the private chat; the accepted dialogue is stored and returned.
     */
    override suspend fun acceptChat(dialogue: SDialogue): Result<SDialogue> = withContext(Dispatchers.IO) {
        runCatching {
            ParseCloud.callFunction<Any?>("v2:chat.accept", hashMapOf<String, Any>("dialogueId" to dialogue.getDialogueId()))
            dialogue.setSubType(DialogueSubType.PRIVATE_ACCEPTED)
            dbHelper.saveDialogue(dialogue, userId)
            dialogue
        }
    }

    private companion object {
        const val FRESH_DIALOGUE = "freshDialogue"

        /** As many messages as the chat screen reads from the store when it opens. */
        const val INITIAL_MESSAGES = 51
    }
}
