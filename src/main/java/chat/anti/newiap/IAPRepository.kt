/*
 * Fetches the IAP catalog from the Parse cloud function v1:iap.all. The latest parsed IAPResponse
 * is kept in a shared companion field, and the raw map is mirrored to IAPCache. get requests fresh
 * data only for an authenticated current user. On success it stores both copies, passes the
 * accessories version to the accessories storage manager and invokes the callback. On error it
 * falls back to getFromCache. Both getFromCache overloads check memory first and then the file,
 * and only the callback form goes to the network when both are empty.
 */
package chat.anti.newiap

import android.content.Context
import chat.anti.helpers.AccessoriesCoordStorageManager
import chat.anti.helpers.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import java.util.Locale

class IAPRepository {
    companion object {
        /**
         * Shared by all callers. It is set by a successful fetch or by a cache-file read, and
         * nothing here clears it.
         */
        private var cachedIapResponse: IAPResponse? = null

        private fun updateAccessoriesDb(context: Context, version: Int) {
            AccessoriesCoordStorageManager(context = context).checkForUpdate(serverVersion = version)
        }

        fun get(context: Context, function: ((IAPResponse) -> Unit)?) {
            val currentUser = ParseUser.getCurrentUser()

            // With no authenticated user nothing is requested and the callback is never invoked.
            if (currentUser != null && currentUser.isAuthenticated) {
                try {
                    val cache = IAPCache(context)
                    // Sends the device language and the app version code as request parameters.
                    val params = mapOf(
                        "lang" to Locale.getDefault().language,
                        "v" to Utils.getVersionCode(context).toString()
                    )

                    ParseCloud.callFunctionInBackground("v1:iap.all", params, FunctionCallback<HashMap<String, Any>> { response, e ->
                        if (e == null) {
                            cachedIapResponse = IAPResponse.fromHashmap(response)
                            cache.putResponse(response)

                            cachedIapResponse?.let {
                                updateAccessoriesDb(context, it.getAccessoriesVersion())
                                function?.invoke(it)
                            }
                        } else {
                            // Network call failed: fall back to the cached response
                            if (function != null) {
                                getFromCache(context)?.let { function(it) }
                            }
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().log("Error get IAP")
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }

        fun getFromCache(context: Context, callback: (IAPResponse) -> Unit) {
            if (cachedIapResponse != null) {
                cachedIapResponse?.let {
                    callback(it)
                }

                return
            }

            val cache = IAPCache(context)
            val response = cache.getResponse()

            // When the file has nothing usable, this falls through to a network fetch. If no user
            // is authenticated there, the callback never fires.
            if (response != null) {
                cachedIapResponse = IAPResponse.fromHashmap(response)
                callback(IAPResponse.fromHashmap(response))
            } else {
                get(context, callback)
            }
        }

        fun getFromCache(context: Context): IAPResponse? {

            if (cachedIapResponse != null) {
                return cachedIapResponse
            }

            val cache = IAPCache(context)
            val response = cache.getResponse()

            if (response != null) {
                cachedIapResponse = IAPResponse.fromHashmap(response)
                return IAPResponse.fromHashmap(response)
            }

            return null
        }
    }
}
