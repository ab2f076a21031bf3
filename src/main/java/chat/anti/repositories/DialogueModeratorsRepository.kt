package chat.anti.repositories

/**
 * The moderators of each dialogue, by dialogue id.
 */
interface DialogueModeratorsRepository {

    /**
     * The ids of the dialogue's moderators, or null when they are not known yet.
     */
    fun getModerators(dialogueId: String): List<String>?

    fun setModerators(dialogueId: String, moderatorIds: List<String>)
}
