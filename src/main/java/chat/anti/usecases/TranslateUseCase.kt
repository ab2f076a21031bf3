/*
 * Sends text to the translateMessage cloud function in the background with the device locale, app
 * version code and flavor, and delivers the result to the caller's FunctionCallback.
 */
package chat.anti.usecases

import android.content.Context

import chat.anti.helpers.getLocaleCode
import chat.anti.helpers.Utils

import com.parse.FunctionCallback
import com.parse.ParseCloud

object TranslateUseCase {

    @JvmStatic
    fun translate(context: Context, message: String, callback: FunctionCallback<Any>, profileId: String) {
        // Always sends persist as false.
        translateMessage(context, message, callback, profileId)
    }

    @JvmStatic
    fun translateMessage(context: Context, message: String, callback: FunctionCallback<Any>, profileId: String, persist: Boolean = false) {
        val lang = getLocaleCode()
        val params = HashMap<String, Any>()

        params["text"] = message
        params["lang"] = lang
        params["persist"] = persist
        // The profileId argument is sent under the messageId key.
        params["messageId"] = profileId
        params["v"] = Utils.getVersionCode(context).toString()
        params["androidFlavor"] = Utils.getAndroidFlavor()

        ParseCloud.callFunctionInBackground("translateMessage", params, callback)
    }
}
