package chat.anti.apiv2.common

/**
 * What the v2 API requests are signed with: the Parse application id and the current user's
 * session token (null when nobody is logged in).
 */
interface TokenProvider {
    fun getApplicationId(): String
    fun getSessionToken(): String?
}
