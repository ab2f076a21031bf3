package chat.anti.objects

/**
 * Remote settings of the in-chat app-rate prompt: whether a reply or a received gift is needed,
 * the chatting minutes at which the chat rating is asked, and the chat rating that leads on to
 * the app-rate prompt.
 */
class AppRateConfig(
    private val replyCheckEnabled: Boolean,
    private val giftCheckEnabled: Boolean,
    val checkinRounds: Collection<Int>?,
    val chatRatingForAppRate: Int?
) {

    fun isReplyCheckEnabled(): Boolean = replyCheckEnabled

    fun isGiftCheckEnabled(): Boolean = giftCheckEnabled
}
