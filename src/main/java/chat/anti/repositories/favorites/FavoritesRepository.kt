/*
 * Keeps a user's favourite dialogue ids in the local database and mirrors them with the server.
 * Adding or removing a favourite writes through DBHelper, then sends the user's whole list to the
 * cloud function "backup" on an IO scope, replacing any earlier sync job. Fetching reloads the
 * user's "more" object and rebuilds the local list from the ids found both locally and on the
 * server. One lazily built instance on the application context is shared through the companion.
 */
package chat.anti.repositories.favorites

import android.content.Context
import chat.anti.MainApplication
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.retryWithInterval
import com.parse.ParseCloud
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class FavoritesRepository(private val context: Context) {

    private val dbHelper = DBHelper.getInstance(context)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var syncJob: Job? = null

    // Backs up the local favourites to the server, retrying on failure
    private fun syncFavourites(helper: DBHelper, uid: String) {
        // The list is read once here, so the job sends the favourites as they stood at this call.
        val favs = helper.getFavouriteDialogueIds(uid)
        // Cancelling first keeps syncJob pointing at the job that holds the newest snapshot.
        syncJob?.cancel()
        syncJob = retryWithInterval(3, 5_000L, scope) {
            ParseCloud.callFunction<String>(
                "backup",
                mapOf(
                    "favorites" to favs,
                    "v" to 7095,
                    "androidFlavor" to Utils.getAndroidFlavor()
                )
            )
        }
    }

    fun addFavourite(convoObjectId: String?, uid: String?) {
        if (convoObjectId == null) return
        if (uid == null) return
        dbHelper.addFavourite(convoObjectId, uid)
        syncFavourites(dbHelper, uid)
    }

    fun removeFavourite(convoObjectId: String?, uid: String?) {
        if (convoObjectId == null) return
        if (uid == null) return
        dbHelper.removeFavourite(convoObjectId, uid)
        syncFavourites(dbHelper, uid)
    }

    fun fetchFavourites(user: ParseUser?, onFinished: () -> Unit) {
        if (user == null) return
        val moreObject = user.getParseObject("more") ?: return
        moreObject.fetchInBackground<ParseObject> { result, error ->
            if (error != null) return@fetchInBackground
            val localFavourites = dbHelper.getFavouriteDialogueIds(user.objectId)
            // Local rows are cleared before only ids present in both sets are re-added: local {a,
            // b} and server {b, c} leaves b.
            dbHelper.clearFavourites(user.objectId)
            val serverFavourites = result.getList<String>("favorites") ?: return@fetchInBackground
            val favouritesIntersection = serverFavourites.intersect(localFavourites)
            for (favourite in favouritesIntersection) {
                dbHelper.addFavourite(favourite, user.objectId)
            }
            // A fetch error returns before this point, so onFinished runs only after a merge.
            onFinished()
        }
    }

    companion object {

        private val instanceLazy = lazy { createInstance() }

        @JvmStatic
        fun getInstanceLazy() = instanceLazy

        @JvmStatic
        fun getInstance() = getInstanceLazy().value

        private fun createInstance(): FavoritesRepository {
            return FavoritesRepository(MainApplication.getContext())
        }
    }

}
