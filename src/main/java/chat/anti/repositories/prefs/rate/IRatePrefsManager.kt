package chat.anti.repositories.prefs.rate

import chat.anti.conversation.model.ChatTrackingState

/**
 * Stored state of the app-rate prompt: whether and how often it was shown, the user's answer, the
 * launch targets that trigger it and whether a usage session is running.
 */
interface IRatePrefsManager {

    fun hasRatedPositive(): Boolean
    fun setAppRated(value: Boolean)
    fun setAppRateDeclined(value: Boolean)

    fun wasRateShown(): Boolean
    fun markRateShown()

    fun isRateShownInMain(): Boolean
    fun markRateShownInMain()
    fun setRateShownInMain(value: Boolean)

    fun getRateCounter(): Int

    fun getLaunchTimes(): Int
    fun getLaunchTarget(): Int
    fun areLaunchTargetsOff(): Boolean

    fun isSessionAlive(): Boolean
    fun setSessionAlive(value: Boolean)

    /**
     * The chat-rating progress saved for the dialogue, or null when none is saved.
     */
    fun loadChatTrackingState(dialogueId: String): ChatTrackingState?
    fun saveChatTrackingState(dialogueId: String, state: ChatTrackingState)

}
