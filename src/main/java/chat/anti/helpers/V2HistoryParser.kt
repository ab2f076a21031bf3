package chat.anti.helpers

import android.app.Activity
import chat.anti.objects.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Reads the answer of "v2:chat.message.history" ({messages: [v2 message], deletes: [id]}): each
 * message becomes a Message (sender, avatar, accessories, media link, colour), texts in
 * pendingRetryList keep their flagged mark. On scope the messages are stored (new ones counted
 * unread when markUnread is set), the deleted ids dropped, and the open chat screen told to reload.
 */
class V2HistoryParser(
    private val result: Map<String, Any>?,
    private val dialogueId: String,
    private val markUnread: Boolean,
    private val activity: Activity,
    private val pendingRetryList: List<*>,
    private val scope: CoroutineScope
) {

    fun parse(): List<Message> {
        val messages = (result?.get("messages") as? List<*>).orEmpty()
            .mapNotNull { (it as? Map<*, *>)?.let { map -> toMessage(map) } }
        val deletes = (result?.get("deletes") as? List<*>).orEmpty().filterNotNull()
        scope.launch(Dispatchers.IO) {
            val dbHelper = DBHelper.getInstance(activity)
            if (messages.isNotEmpty()) dbHelper.saveMessages(messages, markUnread)
            if (deletes.isNotEmpty()) dbHelper.removeMessages(dialogueId, deletes)
            Utils.sendConversationUpdate(dialogueId, activity, false)
        }
        return messages
    }

    private fun toMessage(map: Map<*, *>): Message {
        val sender = map["sender"] as? Map<*, *>
        val userIcon = sender?.get("userIcon") as? Map<*, *>
        val avatar = sender?.get("avatar") as? Map<*, *>
        val senderId = sender?.get("objectId") as? String
        val message = Message(
            map["receiver"] as? String ?: "",
            senderId,
            map["text"] as? String ?: "",
            map["dialogueId"] as? String ?: dialogueId,
            map["createdAt"] as? Date ?: Date(),
            null,
            map["id"] as? String
        )
        message.setSenderId(senderId)
        message.setSenderName(sender?.get("nick") as? String)
        message.setUserIconUrl(userIcon?.get("url") as? String)
        message.setUserIconWidth((userIcon?.get("width") as? Number)?.toInt() ?: 0)
        message.setFlagAnim(if (userIcon?.get("flagAnim") == true) 1 else 0)
        message.setAvatar((avatar?.get("avatarId") as? Number)?.toInt() ?: 0)
        (avatar?.get("accessories") as? List<*>)?.let { message.setAccessories(it) }
        ((map["media"] as? Map<*, *>)?.get("url") as? String)?.let { message.setMediaUrl(it) }
        (map["color"]?.toString()?.toIntOrNull())?.let { message.setColor(it) }
        message.setLoves((map["likesCount"] as? Number)?.toInt() ?: 0)
        if (pendingRetryList.contains(message.text)) message.setFlagged(true)
        return message
    }
}
