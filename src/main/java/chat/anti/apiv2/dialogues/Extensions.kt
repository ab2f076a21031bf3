/*
 * Converts a server dialogue DTO into the local SDialogue model, storing booleans as 1 or 0
 * through booleanToInt. A missing user, icon or last message leaves null fields and gives 0 for
 * widths and flags, and unreadCount defaults to 0.
 */
package chat.anti.apiv2.dialogues

import chat.anti.apiv2.dialogues.api.DialogueDto
import chat.anti.apiv2.dialogues.api.DialogueTypeDto
import chat.anti.objects.SDialogue

fun booleanToInt(value: Boolean) : Int = if (value) 1 else 0

fun DialogueDto.toSDialogue() : SDialogue {
    // updatedAt and createdAt are dereferenced without null checks, unlike the user fields, and
    // the nick passed is user1's.
    val sDialogue = SDialogue(
            this.objectId,
            this.user1?.objectId,
            this.user2?.objectId,
            this.lastMessage?.text,
            this.title,
            false,
            false,
            this.updatedAt.date,
            this.user1?.nick,
            this.createdAt.date,
            this.description,
            this.unreadCount ?: 0,
    )
    sDialogue.setAccessType(this.accessType)

    // PRIVATE gives private 1 and public 0, PUBLIC gives the reverse, and any other type sets both
    // to 0.
    sDialogue.setPrivateChat(booleanToInt(this.type == DialogueTypeDto.PRIVATE))
    sDialogue.setPublicFlag(booleanToInt(this.type == DialogueTypeDto.PUBLIC))

    sDialogue.setUser1FlagAnim(booleanToInt(this.user1?.userIcon?.flagAnim == true))
    sDialogue.setUser2FlagAnim(booleanToInt(this.user2?.userIcon?.flagAnim == true))

    sDialogue.setUser1IconWidth(this.user1?.userIcon?.width ?: 0)
    sDialogue.setUser2IconWidth(this.user2?.userIcon?.width ?: 0)

    sDialogue.setUser2IconUrl(this.user2?.userIcon?.url)
    sDialogue.setUser1IconUrl(this.user1?.userIcon?.url)

    // A null last message counts as unread.
    sDialogue.setLastMessageRead(this.lastMessage?.read == true)
    return sDialogue
}
