/*
 * Decides whether to offer the app-rating prompt inside a chat, using stored rating prefs, ban
 * info, the dialogue's messages and remote config switches. shouldShowAppRate gathers the checks
 * and, when it returns true, marks the prompt as shown in prefs, so later calls return false.
 * Reply detection keeps state: cacheByDialogueId holds, per dialogue, the messages and the
 * own-only flag from the previous call. A reply is recognised only when an earlier call saw just
 * the user's own messages and a later call does not. The cache lives as long as this singleton
 * object.
 */
package chat.anti.usecases.rate

import android.util.Log

import chat.anti.RemoteConfigManager
import chat.anti.objects.AppRateConfig
import chat.anti.objects.LastBanInfo
import chat.anti.objects.Message
import chat.anti.objects.SDialogue
import chat.anti.objects.wrappers.ParseUserWrapper
import chat.anti.repositories.prefs.rate.IRatePrefsManager

import java.util.Date

object ShellShowAppRateInChatUseCase {

    /**
     * Read once, when the object is first initialised. If the config manager has no instance, this
     * is null, and the reply and gift checks both stay off for the object's lifetime.
     */
    private val appRateConfig: AppRateConfig? = RemoteConfigManager.Companion.getInstance()?.appRateConfig

    // Dialogue id to previous re-checked messages
    private val cacheByDialogueId: MutableMap<String, CallCache> = mutableMapOf()

    /**
     * Returns true only when the user can rate, has not rated positively, has not yet been shown
     * the prompt, and either got a reply or isFromRound is set. doesUserReceiveGift and
     * isFromNotification only feed the log.
     */
    @JvmStatic
    fun shouldShowAppRate(
            ratePrefsManager: IRatePrefsManager,
            dialogue: SDialogue,
            lastBanInfo: LastBanInfo,
            currentUser: ParseUserWrapper,
            messages: List<Message>,
            isFromRound: Boolean,
            isFromNotification: Boolean,
            startedByUser: Boolean
    ): Boolean {
        val now = Date()

        val hasRatedPositive = ratePrefsManager.hasRatedPositive()
        // An empty list also gives true, since all over no elements is true. A message with a null
        // sender id counts as not the user's own.
        val onlyOwnMessages = messages.all { it.getSenderId()?.equals(currentUser.getId()) == true }

        val canUserRate = canUserRate(currentUser, lastBanInfo, now, onlyOwnMessages)
        // Must run before doesUserReceiveGift, which reads the cache entry this call rewrites or
        // removes.
        val didUserGetReply = didUserGetReply(currentUser, onlyOwnMessages, dialogue, messages)
        val doesUserReceiveGift = doesUserReceiveGift(currentUser, dialogue, messages)

        val wasRateShown = ratePrefsManager.wasRateShown()

        // Example: user may rate, has not rated, was never shown, got no reply, isFromRound true
        // gives true.
        val showApp = canUserRate && !hasRatedPositive && !wasRateShown && (didUserGetReply || isFromRound)
        // Recording this makes wasRateShown true, so every later call returns false.
        if (showApp) ratePrefsManager.markRateShown()

        val operator = if (showApp) "" else "not "
        Log.d("RateUsUseCase",
                """Use case decided that we shell ${operator}show Dialogue:
                                |hasRatedPositive = $hasRatedPositive
                                |didUserGetReplyLetterInHisDialogue = $didUserGetReply
                                |doesUserReceivedGiftInLastMessage = $doesUserReceiveGift
                                |isFromNotification = $isFromNotification
                                |isFromRound = $isFromRound
                            """.trimMargin()
        )

        return showApp
    }

    private fun canUserRate(
            user: ParseUserWrapper,
            lastBanInfo: LastBanInfo?,
            now: Date,
            onlyOwnMessages: Boolean
    ): Boolean {
        // Without ban info the user is never allowed to rate.
        if (lastBanInfo == null) return false

        val wasCreatedAfterBan = hasUserBeenCreatedAfterLastBan(user, lastBanInfo, now)
        // A dialogue holding only the user's own messages, including an empty one, rules out
        // rating.
        return wasCreatedAfterBan && !onlyOwnMessages
    }

    private fun didUserGetReply(
            user: ParseUserWrapper,
            onlyOwnMessages: Boolean,
            dialogue: SDialogue,
            messages: List<Message>
    ): Boolean {
        // The reply check is off unless remote config explicitly enables it.
        return if (appRateConfig?.isReplyCheckEnabled() != true) {
            false
        } else {
            // Only the dialogue's founder can be counted as having received a reply.
            if (dialogue.getFounderId() != user.getId()) {
                Log.d("haveGotReply", "No, as user do not own it. Current user [${user.getId()}], but founder [${dialogue.getFounderId()}]. Debug me for more info")
                false
            } else {
                val dialogueId = dialogue.getDialogueId()
                if (dialogueId == null) {
                    Log.d("haveGotReply", "Error, no dialogue id")
                    false
                } else {
                    val cache = cacheByDialogueId[dialogueId]
                    // The first call for a dialogue only seeds the cache and answers no.
                    if (cache == null) {
                        cacheByDialogueId[dialogueId] = CallCache(messages, onlyOwnMessages)
                        Log.d("haveGotReply", "Error, no dialogue cache to decide. Wrote new cache by id [$dialogueId]")
                        false
                    } else {
                        val previousMessages = cache.messages
                        val previousOnlyOwnMessages = cache.onlyOwnMessages

                        // Example: the previous call cached 3 messages, all from the user (flag
                        // true). This call has 4 with one from the partner (flag false), so the
                        // result is true. A cached empty list never qualifies.
                        val shouldShow = (previousMessages?.isNotEmpty() == true)
                                && previousOnlyOwnMessages == true
                                && !onlyOwnMessages

                        // A reply arrived since the last call: drop the cache and say yes
                        if (shouldShow) {
                            // Removing the entry makes the next call seed a fresh cache and answer
                            // no.
                            cacheByDialogueId.remove(dialogueId)
                        } else {
                            // Overwrite so the next call compares against this call's state.
                            cacheByDialogueId[dialogueId] = CallCache(messages, onlyOwnMessages)
                        }

                        Log.d("haveGotReply", "We think ${if (shouldShow) "yes" else "not"}")

                        shouldShow
                    }
                }
            }
        }
    }

    private fun doesUserReceiveGift(
            user: ParseUserWrapper,
            dialogue: SDialogue,
            messages: List<Message>
    ): Boolean {
        // The gift check is off unless remote config explicitly enables it.
        return if (appRateConfig?.isGiftCheckEnabled() != true) {
            false
        } else {
            val dialogueId = dialogue.getDialogueId() ?: return false
            // Only messages that are not yet in the cached previous messages count as new
            val newMessages = messages.filter {
                val previousMessages = cacheByDialogueId[dialogueId]?.messages
                previousMessages != null && !previousMessages.contains(it)
            }

            if (newMessages.isEmpty()) {
                return false
            }

            // Only a gift addressed to the current user counts.
            return newMessages.any { it.isGift() && it.getReceiverId() == user.getId() }
        }
    }

}
