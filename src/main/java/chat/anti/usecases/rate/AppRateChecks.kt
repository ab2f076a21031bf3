package chat.anti.usecases.rate

import chat.anti.objects.LastBanInfo
import chat.anti.objects.Message
import chat.anti.objects.wrappers.ParseUserWrapper

import java.util.Date

/**
 * What the in-chat check saw for one dialogue on its previous call: the messages, and whether they
 * were all the user's own.
 */
class CallCache(
        val messages: List<Message>?,
        val onlyOwnMessages: Boolean?
)

/**
 * True when the user was never banned, or the last ban is over and the account was created after
 * it ended. A ban still running at [now] gives false.
 */
fun hasUserBeenCreatedAfterLastBan(user: ParseUserWrapper, lastBanInfo: LastBanInfo, now: Date): Boolean {
    val banEnd = lastBanInfo.endsAt ?: return true
    if (banEnd.after(now)) return false
    val createdAt = user.getCreatedAt() ?: return false
    return createdAt.after(banEnd)
}
