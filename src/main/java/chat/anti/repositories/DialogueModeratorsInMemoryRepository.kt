package chat.anti.repositories

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the moderators in memory for the life of the process.
 */
class DialogueModeratorsInMemoryRepository : DialogueModeratorsRepository {

    private val moderators = ConcurrentHashMap<String, List<String>>()

    override fun getModerators(dialogueId: String): List<String>? = moderators[dialogueId]

    override fun setModerators(dialogueId: String, moderatorIds: List<String>) {
        moderators[dialogueId] = moderatorIds.toList()
    }
}
