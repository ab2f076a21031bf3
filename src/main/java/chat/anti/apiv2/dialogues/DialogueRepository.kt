package chat.anti.apiv2.dialogues

import android.app.Activity
import chat.anti.apiv2.dialogues.api.DialogueDto
import chat.anti.objects.Message
import chat.anti.objects.SDialogue
import java.util.Date

interface DialogueRepository {
    /**
     * This blocks the calling thread. Null means the fetch failed, unlike an empty list.
     */
    fun getMyChatsSync(sinceDate: Date): List<DialogueDto>?

    /**
     * The user's dialogues changed since sinceDate, blocking; an empty list when the fetch fails.
     */
    fun getDialoguesSince(sinceDate: Date): List<SDialogue>
    suspend fun createPrivateDialogueIfNotExists(userId: String, otherUserId: String): SDialogue?
    suspend fun sendTextMessage(dialogueId: String, text: String, isAnonymous: Boolean, imageUrl: String, activity: Activity): Message?
}
