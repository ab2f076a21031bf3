/*
 * Fetches a dialogue's message history from the v2:chat.message.history cloud function and hands a
 * map result to V2HistoryParser, asking only for messages after the newest stored date when
 * needed. ParseCloud.callFunction is synchronous, so fetchHistory has to run off the main thread.
 * The callback gets null on success or the exception on failure.
 */
package chat.anti.usecases

import android.app.Activity

import chat.anti.helpers.DBHelper
import chat.anti.helpers.getDottedDigits
import chat.anti.helpers.Utils
import chat.anti.helpers.V2HistoryParser

import com.parse.ParseCloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FetchHistoryFromV2UseCase(private val scope: CoroutineScope) {

    fun fetchHistory(
        activity: Activity,
        dialogueId: String?,
        messages: List<Any>,
        dbHelper: DBHelper,
        incremental: Boolean,
        callback: (Throwable?) -> Unit
    ) {
        // A missing dialogue id, user or objectId returns without calling the callback.
        if (dialogueId == null) return

        val currentUser = Utils.getCurrentParseUser() ?: return
        val userId = currentUser.objectId ?: return

        val pendingRetryList = Utils.getFlaggedMessageTexts(messages)
        val messageFromCurrentUser = Utils.containsMessageText(messages, userId)

        val body = mutableMapOf<String, Any>(
            "dialogueId" to dialogueId,
            "version" to "android/messenger/${getDottedDigits()}"
        )

        // Launch DB cleanup in background
        scope.launch {
            // Started on the scope and not awaited, so cleanup can run alongside the request
            // below.
            dbHelper.cleanUp()
        }

        // Only request messages since the last stored message date
        if (incremental || messageFromCurrentUser) {
            val fromDate = dbHelper.getLastMessageDate(dialogueId)
            if (fromDate != null) {
                body["since"] = fromDate
            }
        }

        try {
            val result = ParseCloud.callFunction<Any>("v2:chat.message.history", body)
            // A result that is not a HashMap is ignored and still reported as success.
            if (result is HashMap<*, *>) {
                @Suppress("UNCHECKED_CAST")
                val resultMap = result as Map<String, Any>?
                V2HistoryParser(resultMap, dialogueId, false, activity, pendingRetryList, scope).parse()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback(e)
            return
        }

        callback(null)
    }
}
