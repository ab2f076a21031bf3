package chat.anti.objects

import android.content.Context
import chat.anti.R
import com.parse.ParseObject
import com.parse.ParseUser

/**
 * A friend (mate) request as the server keeps it: who sent it, to whom, and whether it was
 * accepted. In the friend-request list a header item (headerTitle set, no users) heads the
 * incoming and the outgoing group.
 */
class FriendRequest(
    val objectId: String?,
    val sender: User?,
    val receiver: User?,
    private val accepted: Boolean,
    val headerTitle: String? = null
) {
    fun isAccepted(): Boolean = accepted

    fun isHeader(): Boolean = headerTitle != null

    /**
     * The row text: a header's title, else the other side's name (the receiver of the logged-in
     * user's own request, the sender of any other).
     */
    override fun toString(): String {
        if (headerTitle != null) return headerTitle
        val own = sender?.id != null && sender.id == ParseUser.getCurrentUser()?.objectId
        return (if (own) receiver?.name else sender?.name) ?: ""
    }

    /**
     * One side of a request: the user's id, shown name and avatar.
     */
    class User(val id: String?, val name: String?, val avatar: Int)

    companion object {
        /**
         * A request from its server row (sender and receiver are users, fetched with their
         * public fields); a side whose user was not fetched keeps only its id.
         */
        @JvmStatic
        fun fromParseObject(obj: ParseObject): FriendRequest =
            FriendRequest(obj.objectId, userOf(obj, "sender"), userOf(obj, "receiver"), obj.getBoolean("accepted"))

        private fun userOf(obj: ParseObject, key: String): User? {
            val user = obj.getParseObject(key) ?: return null
            if (!user.isDataAvailable) return User(user.objectId, null, 0)
            return User(user.objectId, user.getString("profileName") ?: user.getString("username"), user.getInt("avatar"))
        }

        @JvmStatic
        fun createIncomingHeader(context: Context): FriendRequest =
            FriendRequest(null, null, null, false, context.getString(R.string.hdata_friend_requests_incoming))

        @JvmStatic
        fun createOutgoingHeader(context: Context): FriendRequest =
            FriendRequest(null, null, null, false, context.getString(R.string.hdata_friend_requests_outgoing))
    }
}
