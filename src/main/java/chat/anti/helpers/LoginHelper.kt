/*
 * Finishes a successful login. onLogin makes the Parse user current, keeps the last query, updates
 * login state, retries the IP lookup and refreshes analytics properties. navigateToMain then
 * stores the credentials, resets the failed-attempt count, opens MainSliderActivity with CLEAR_TOP
 * and finishes the calling activity. Afterwards the owner id is written to DBHelper on a separate
 * thread, and favorites are fetched. When fetching completes, a local broadcast is sent.
 */
package chat.anti.helpers

import android.app.Activity
import android.content.Intent
import chat.anti.activities.MainSliderActivity
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.favorites.FavoritesRepository
import com.parse.ParseUser

/**
 * Once a user has logged in, common tasks are performed:
 *
 * * navigate away
 * * load favorites
 */
class LoginHelper(private val activity: Activity) {
    private fun navigateToMain(username: String, password: String, fromLoginSuccess: Boolean) {
        Utils.linkInstallationToUser(activity)

        val repository = PrefsRepository.getInstance()

        repository.setFailedLoginAttempts(0)
        repository.setLoggedIn(true)
        repository.setUsername(username)
        repository.setPassword(password)
        repository.setValidationToken(password)
        repository.rememberUsername(username)
        val intent = Intent(activity, MainSliderActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("firstLogin", false)
        intent.putExtra("from_login_success", fromLoginSuccess)
        activity.startActivity(intent)
        activity.finish()
    }

    private val dbHelper = DBHelper.getInstance(activity)

    private fun loadFavorites() {
        FavoritesRepository.getInstance().fetchFavourites(Utils.getCurrentParseUser()) { onFavoritesSynced() }
    }

    private fun onFavoritesSynced() {
        Utils.sendLocalPopBroadcast(activity)
    }

    private fun saveUserIds(user: ParseUser?) {
        user?.let {
            dbHelper.setOwnerId(it.objectId)
            dbHelper.setOwnerId(it.objectId)
        }
    }

    fun onLogin(
        user: ParseUser,
        username: String,
        password: String
    ) {
        Utils.setCurrentUser(user, activity)
        val currentUser = Utils.getCurrentParseUser()
        val repository = PrefsRepository.getInstance()
        // Only a non-empty lastQuery is saved, so a null or empty one keeps the value already
        // stored.
        Utils.lastQuery?.let { if(it.isNotEmpty()) repository.setLastQuery(it) }
        repository.onUserLoggedIn()
        Utils.retryIpLookup(activity)

        FirebaseHelper.updateUserProperties()

        navigateToMain(username, password, true)
        // The thread uses the user read before navigation. If that user is null, saveUserIds does
        // nothing.
        Thread { saveUserIds(currentUser) }.start()
        loadFavorites()
    }
}
