/*
 * Writes dialogue lists from the v2 API into the local dialogues table.
 * persistDialoguesResponseFromV2 first gathers the owner's joined and favourite dialogue ids
 * through DBHelper. insertDialogues then replaces each dialogue's row for that owner inside one
 * transaction, turning DTO fields into column values and the two id lists into the favourite and
 * isJoined flags. The returned SDialogue list is converted from the input DTOs, not read back from
 * the table.
 */
package chat.anti.helpers

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import chat.anti.SecureStuff
import chat.anti.apiv2.dialogues.booleanToInt
import chat.anti.apiv2.dialogues.toSDialogue
import chat.anti.apiv2.dialogues.api.DialogueDto
import chat.anti.apiv2.dialogues.api.DialogueTypeDto
import chat.anti.objects.JoinFlagList
import chat.anti.objects.SDialogue

object DBHelperKt {

    @JvmStatic
    fun insertDialogues(db: SQLiteDatabase, dialogues: List<DialogueDto>?, logInUserId: String?, isTopChats: Boolean, isJoinedList: Boolean, joinFlagList: JoinFlagList, favoritesList: List<String>): List<SDialogue>? {

        // One transaction covers the whole batch: if any row throws, setTransactionSuccessful is
        // skipped and endTransaction rolls every row back.
        db.beginTransaction()
        try {
            dialogues?.forEach { inDialogue: DialogueDto ->

                val values = ContentValues()
                values.put("userId", logInUserId)
                values.put("founderAccs", inDialogue.founder?.avatar?.accessories?.joinToString(","))
                values.put("guestAccs", inDialogue.guest?.avatar?.accessories?.joinToString(","))
                // For example, with favourites ["d1"], dialogue d1 is stored with favourite true
                // and every other dialogue with false.
                values.put("favourite", favoritesList.contains(inDialogue.dialogueId))
                values.put("spguest", inDialogue.guest?.avatar?.let { booleanToInt(it.isSuper) })
                values.put("spfounder", inDialogue.founder?.avatar?.let { booleanToInt(it.isSuper) })
                values.put("dialogueId", inDialogue.dialogueId)
                values.put("lastmessage", inDialogue.lastMessage?.body ?: "")
                values.put("guestname", inDialogue.name)
                values.put("guestId", inDialogue.guest?.userId ?: "none")
                values.put("founderId", inDialogue.founder?.userId ?: "")
                values.put("updatedAtByClient", inDialogue.updatedAt.date.time)
                values.put("createdAt", inDialogue.createdAt.date.time)
                values.put("messagecount", inDialogue.messageCount)
                // Each admin id is encrypted on its own before joining, so the stored text is a
                // comma-separated list of encrypted ids; a null admin list stores null.
                values.put("groupadmins", inDialogue.groupAdmins?.joinToString(",") { SecureStuff.encrypt(it) })
                inDialogue.founder?.name?.let {
                    values.put("foundername", it)
                }

                values.put("private", booleanToInt(inDialogue.type == DialogueTypeDto.PRIVATE))
                values.put("public", booleanToInt(inDialogue.type == DialogueTypeDto.PUBLIC))
                values.put("guestAvatar", inDialogue.guest?.avatar?.avatarId ?: 0)
                values.put("founderAvatar", inDialogue.founder?.avatar?.avatarId ?: 0)
                values.put("systemDialogue", booleanToInt(false))
                values.put("flags", inDialogue.flags ?: 0)
                values.put("humanLink", inDialogue.humanLink ?: "")
                values.put("topChat", booleanToInt(isTopChats))
                // A row is marked joined when the whole list is a joined list or the id was
                // already joined locally. Refreshing a non-joined list therefore keeps an earlier
                // join.
                values.put("isJoined", booleanToInt(isJoinedList || joinFlagList.contains(inDialogue.dialogueId)))

                // a super last message is not flagged when it is the logged-in user's own
                val lastMessageIsOwn = inDialogue.lastMessage?.text.equals(logInUserId)
                val isSuper = if (lastMessageIsOwn) false else inDialogue.lastMessage?.isSuper ?: false
                values.put("lastMessageIsSuper", booleanToInt(isSuper))


                // Deleting and then inserting, keyed by dialogueId and owner, replaces the old
                // row. logInUserId must be non-null whenever there are dialogues; otherwise the !!
                // throws and the batch rolls back.
                db.delete("dialogues", "dialogueId = ? and userId = ?", arrayOf(inDialogue.dialogueId, logInUserId!!))
                db.insert("dialogues", null, values)

            }



            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        return dialogues?.map { it.toSDialogue() }
    }
}

/**
 * Stores the dialogues the v2 API sent for the owner userId and returns them as SDialogue; null
 * when dialogues is null. Dialogues the owner had joined keep their joined mark, and the owner's
 * favourites keep theirs.
 */
fun DBHelper.persistDialoguesResponseFromV2(dialogues: List<DialogueDto>?, userId: String?, isTopChats: Boolean, isJoinedList: Boolean): List<SDialogue>? {
    // Both lists are gathered before any row is rewritten, so the new rows can carry these marks;
    // a null userId gives empty lists.
    val joinFlagList = JoinFlagList(userId?.let { getJoinedDialogueIds(it) } ?: emptyList())
    val favourites = userId?.let { getFavouriteDialogueIds(it) } ?: emptyList()
    return DBHelperKt.insertDialogues(writableDatabase, dialogues, userId, isTopChats, isJoinedList, joinFlagList, favourites)
}
