package chat.anti.apiv2.common

import chat.anti.MainApplication
import chat.anti.R
import com.parse.ParseUser

/**
 * The application id of the configured Parse server (res/values/settings.xml) and the session
 * token of the logged-in Parse user.
 */
class TokenProviderImpl : TokenProvider {

    override fun getApplicationId(): String = MainApplication.getContext().getString(R.string.parse_app_id)

    override fun getSessionToken(): String? = ParseUser.getCurrentUser()?.sessionToken
}
