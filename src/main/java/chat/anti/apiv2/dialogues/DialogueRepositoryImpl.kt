/*
 * Implements the dialogue repository by combining remote calls through DialogueApi with the local
 * database behind DBHelper. The private-dialogue lookup checks the database first, in both user
 * orders. It calls the server only when neither order matches, and it stores what the server
 * returns. Sending a message posts it, maps the response into a Message, saves that message
 * locally and broadcasts a conversation update. Failures in the remote calls are caught and
 * returned as null rather than thrown, and the blocking variants wrap the suspend calls in
 * runBlocking.
 */
package chat.anti.apiv2.dialogues

import android.app.Activity
import chat.anti.apiv2.common.ParseDate
import chat.anti.apiv2.dialogues.api.DialogueApi
import chat.anti.apiv2.dialogues.api.DialogueDto
import chat.anti.apiv2.dialogues.api.GetMyChatsRequest
import chat.anti.apiv2.dialogues.api.GetPrivateDialogueRequest
import chat.anti.apiv2.dialogues.api.SendMessageResponse
import chat.anti.apiv2.dialogues.api.SendMessageTextRequest
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.persistDialoguesResponseFromV2
import chat.anti.objects.Message
import chat.anti.objects.SDialogue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.Date

class DialogueRepositoryImpl(
        private val dialogueApi: DialogueApi,
        private val appVersion: String,
        private val appFlavor: String,
        private val dbHelper: DBHelper,
) : DialogueRepository {

    private val messagePersister = MessagePersister(dbHelper)

    /**
     * When the sender or its icon is missing, the sender fields fall back to null, and the width
     * and flagAnim fall back to 0; flagAnim is stored as 1 or 0.
     */
    private fun SendMessageResponse.toMessage(): Message {
        val message = Message(
                "",
                this.sender?.objectId,
                this.text,
                this.dialogueId,
                this.createdAt?.date,
                null,
                this.id
        )
        message.setSenderId(this.sender?.objectId)
        message.setUserIconUrl(this.sender?.userIcon?.url)
        message.setUserIconWidth(this.sender?.userIcon?.width ?: 0)
        message.setFlagAnim(if (this.sender?.userIcon?.flagAnim == true) 1 else 0)
        message.setSenderName(this.sender?.nick)
        return message
    }

    override suspend fun createPrivateDialogueIfNotExists(userId: String, otherUserId: String): SDialogue? = withContext(Dispatchers.IO) {
        // Searches the local store with userId first, then with the two ids swapped; the first
        // match of either order is returned without any network call.
        val chatsFromOther = dbHelper.getPrivateDialogues(userId, otherUserId, false)
        if (chatsFromOther.isEmpty()) {
            val chatsTo = dbHelper.getPrivateDialogues(otherUserId, userId, false)
            if (chatsTo.isEmpty().not()) {
                return@withContext chatsTo.first()
            }
        } else {
            return@withContext chatsFromOther.first()
        }

        // Reached only when neither order matched locally. The dialogue is requested as anonymous,
        // a failed fetch yields null without touching the database, and otherwise the first
        // dialogue that was persisted is returned.
        return@withContext getPrivateDialogue(otherUserId, true)
                ?.let { dbHelper.persistDialoguesResponseFromV2(listOf(it), userId, false, false) }
                ?.firstOrNull()
    }

    override suspend fun sendTextMessage(dialogueId: String, text: String, isAnonymous: Boolean, imageUrl: String, activity: Activity): Message? = withContext(Dispatchers.IO) {
        return@withContext try {
            val result = dialogueApi.sendTextMessage(
                    SendMessageTextRequest(
                            dialogueId = dialogueId,
                            text = text,
                            isAnonymous = isAnonymous
                    )
            ).result
            val message = result.toMessage()
            // The message counts as from a dialogue member only if its sender id is among the
            // member ids stored for this dialogue.
            message.setDialogueMember(dbHelper.getDialogueMemberIds(dialogueId).contains(message.getSenderId()))
            // The database is prepared before the save so that saveMessages runs against an
            // initialised store.
            dbHelper.prepareDatabase()
            dbHelper.saveMessages(listOf(message), false)
            Utils.sendConversationUpdate(dialogueId, activity, false)
            message
        } catch (error: Throwable) {
            null
        }
    }

    /**
     * Blocks the calling thread until the suspend fetch finishes, and returns null when the fetch
     * failed.
     */
    override fun getMyChatsSync(sinceDate: Date): List<DialogueDto>? = runBlocking {
        return@runBlocking getMyChats(sinceDate)
    }

    /**
     * A failed fetch becomes an empty list, so callers can't tell a failure apart from no changes.
     */
    override fun getDialoguesSince(sinceDate: Date): List<SDialogue> =
        getMyChatsSync(sinceDate)?.map { it.toSDialogue() } ?: emptyList()

    suspend fun getMyChats(sinceDate: Date): List<DialogueDto>? {
        return try {
            // sinceDate is converted with ParseDate and sent together with the app version and
            // flavor.
            dialogueApi.getMyChats(GetMyChatsRequest(ParseDate.fromDate(sinceDate), appVersion, appFlavor)).result
        } catch (error: Throwable) {
            null
        }
    }

    suspend fun getPrivateDialogue(otherUserId: String, isAnonymous: Boolean): DialogueDto? {
        return try {
            dialogueApi.getPrivateDialogue(GetPrivateDialogueRequest(otherUserId, isAnonymous)).result
        } catch (error: Throwable) {
            null
        }
    }
}
