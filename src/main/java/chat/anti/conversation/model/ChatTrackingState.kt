package chat.anti.conversation.model

/**
 * Progress of chat-rating rounds in one dialogue: seconds spent chatting, the round to start next
 * (rounds count from 1), whether a round has just started, whether all rounds are used up,
 * whether a rating still has to reach the server, and the rating given (0 for none).
 */
data class ChatTrackingState(
    val chattingTime: Long = 0L,
    val roundCount: Int = 1,
    val roundStarted: Boolean = false,
    val roundsExhausted: Boolean = false,
    val ratePending: Boolean = false,
    val rating: Int = 0,
)
