/*
 * Decides whether the current user may message a companion and looks up a user's mate state.
 * checkCanSendMessage first runs a local check: admins pass, and otherwise the stored profile's
 * contactStatus must be 1. If that fails, mode 0 allows sending, and any other mode asks the
 * server whether the two users are paired. getMatePublicState reads the interactor's cached or
 * freshly fetched mate list.
 */
package chat.anti.helpers.mates

import chat.anti.helpers.DBHelper

import com.parse.ParseUser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object MatesHelper {
    /**
     * Check user can send message to companion
     */
    @JvmStatic
    fun checkCanSendMessage(mode: Int, companionUserId: String?, dbHelper: DBHelper, callback: (canSend: Boolean) -> Unit) {
        // Main.immediate delivers the callback on the main thread, running it at once if the
        // caller is already there.
        GlobalScope.launch(Dispatchers.Main.immediate) {

            if (canMessage(dbHelper, companionUserId))
                return@launch callback(true)

            when (mode) {
                0 -> callback(true)
                else -> callback(isMate(companionUserId))
            }
        }
    }

    /**
     * Admins can always send; otherwise the companion's stored profile decides
     */
    private fun canMessage(dbHelper: DBHelper, companionUserId: String?): Boolean {
        val user = ParseUser.getCurrentUser() ?: return false

        if (user.getBoolean("isAdmin"))
            return true
        else if (companionUserId == null)
            return false
        else
            return dbHelper.getProfile(companionUserId)?.contactStatus == 1
    }

    /**
     * isPaired makes a blocking cloud call, so it runs on the IO dispatcher and a null id yields
     * false without a request.
     */
    private suspend fun isMate(companionUserId: String?) = withContext(Dispatchers.IO) {
        if (companionUserId == null)
            return@withContext false

        suspendCancellableCoroutine<Boolean> { cont ->
            cont.resume(MatesInteractor.isPaired(companionUserId)) {}
        }
    }


    @JvmStatic
    fun getMatePublicState(userId: String?, callback: (MatePublicState?) -> Unit) {
        if (userId == null) {
            callback(MatePublicState.NONE)
            return
        }

        MatesInteractor.getMates { mates ->
            if (mates == null)
                // A failed list yields null, so callers can tell it apart from NONE, which means
                // the user simply isn't listed.
                return@getMates callback(null)

            val mate = mates.firstOrNull { it.userId == userId }
            callback(mate?.publicState ?: MatePublicState.NONE)
        }
    }
}
