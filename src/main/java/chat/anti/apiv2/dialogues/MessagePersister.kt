/*
 * Saves a batch of messages to the local database on the IO dispatcher, then switches to the main
 * thread to refresh the screen, fetch the dialogue and possibly announce the save. The persisted
 * flag links the two phases: saveMessages sets it only when exactly one message was stored, and
 * handlePostProcessing clears it for conversation activities and for group or public chats before
 * deciding whether to broadcast. The save always finishes before post-processing starts, because
 * persistMessages runs the two withContext calls one after the other.
 */
package chat.anti.apiv2.dialogues

import android.app.Activity
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.interfaces.ConversationActivityUtils
import chat.anti.objects.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MessagePersister(private val dbHelper: DBHelper) {
    /**
     * Holds the save result for post-processing; it stays true only if a single message was saved
     * and no later check cleared it.
     */
    private var persisted = false

    suspend fun persistMessages(
        messages: List<Message>,
        oid: String,
        className: String,
        ctx: Activity
    ) {
        withContext(Dispatchers.IO) { saveMessages(messages, className) }
        handlePostProcessing(messages, oid, ctx)
    }

    private fun saveMessages(messages: List<Message>, className: String) {
        // The list is transformed only when Utils asks for it; otherwise the original messages are
        // stored as they are.
        val encryptedMessages = if (Utils.shouldTransformMessages()) {
            Utils.transformMessages(messages, className)
        } else messages
        if (encryptedMessages.isNotEmpty()) {
            dbHelper.saveMessages(encryptedMessages, false)
        }
        // Reset on every call so that a value left by an earlier batch cannot trigger a broadcast.
        persisted = false
        // The size is taken from the stored list, the message from the original one
        if (encryptedMessages.size == 1) {
            val msg = messages[0]
            dbHelper.updateLastMessage(msg)
            persisted = true
        }
    }

    private suspend fun handlePostProcessing(
        messages: List<Message>,
        oid: String,
        ctx: Activity
    ) = withContext(Dispatchers.Main) {
        if (ctx is ConversationActivityUtils) persisted = false
        if (messages.isNotEmpty()) {
            val firstMessage = messages[0]
            val chatType = firstMessage.chatType
            // Only the first message's chat type is checked, so a single group or public message
            // never triggers a broadcast.
            if (chatType == "group" || chatType == "public") {
                persisted = false
            }
        }
        if (ctx is ConversationActivityUtils) ctx.refreshMessages()
        Utils.fetchDialogue(oid, ctx, false, null)
        if (ctx is ConversationActivityUtils) persisted = false
        // For example, one private message saved while ctx is not a ConversationActivityUtils
        // leaves persisted true, and its messageId is broadcast.
        if (persisted) {
            Utils.broadcastMessagePersisted(ctx, messages[0].messageId)
        }
        // This runs for any one-message batch, whether or not it was persisted.
        if (messages.size == 1) {
            val sender = messages[0].senderId
            Utils.handleMessageFrom(ctx, sender)
        }
    }
}
