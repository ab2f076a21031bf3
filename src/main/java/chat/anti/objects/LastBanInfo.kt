package chat.anti.objects

import java.util.Date

/**
 * The user's latest ban as the server reports it: its reason and when it ends. Both are null when
 * the user has never been banned.
 */
class LastBanInfo(
    val reason: String?,
    val endsAt: Date?
)
