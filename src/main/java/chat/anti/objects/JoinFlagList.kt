package chat.anti.objects

/**
 * Ids of the dialogues the owner has joined, so that storing a list of other dialogues keeps
 * their joined mark.
 */
class JoinFlagList(private val dialogueIds: Collection<String>) {

    fun contains(dialogueId: String?): Boolean = dialogueId != null && dialogueIds.contains(dialogueId)
}
