package chat.anti.conversation.model

/**
 * The prompts the chat screen can show over the conversation.
 */
enum class DialogType {
    AppRate,
    ChatRate,
}
