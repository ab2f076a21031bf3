/*
 * Wraps the Parse Cloud functions for mates and keeps the last fetched list in memory. getMates
 * returns the cache when present and fetches otherwise. Request, reject and accept each call their
 * cloud function and, on success, refetch the list to refresh the cache before invoking the
 * caller's callback. isPaired is synchronous, so it must run off the main thread. Every call sends
 * a version parameter.
 */
package chat.anti.helpers.mates

import chat.anti.helpers.getDottedDigits

import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException

object MatesInteractor {
    private var cachedResponse: MateResponse? = null
    private var cachedMates: List<ProfileBasic>? = null

    fun getMates(callback: (list: List<ProfileBasic>?) -> Unit) {
        // Once a list is cached, getMates never contacts the server; only fetchMates refreshes it,
        // whether called directly or after an action.
        cachedMates?.let {
            return@getMates callback(it)
        }

        fetchMates { response, mates ->
            callback(mates)
        }
    }

    fun requestMate(userId: String, function: (() -> Unit)?) {
        callMateAction("v2:contact.mate.request", userId, function)
    }

    fun rejectMate(userId: String, function: (() -> Unit)?) {
        callMateAction("v2:contact.mate.reject", userId, function)
    }

    fun acceptMate(userId: String, function: (() -> Unit)?) {
        callMateAction("v2:contact.mate.accept", userId, function)
    }

    fun isPaired(companionUserId: String): Boolean {
        // commonParams builds a new map on each access, so adding userId here doesn't carry over
        // into other calls.
        val params = commonParams.apply {
            this["userId"] = companionUserId
        }

        return try {
            // Only the exact reply "paired" counts, and a ParseException is treated as not paired.
            ParseCloud.callFunction<String>("v2:contact.mate.isPaired", params) == "paired"
        } catch (e: ParseException) {
            e.printStackTrace()
            false
        }
    }

    fun fetchMates(function: ((MateResponse?, List<ProfileBasic>?) -> Unit)?) {
        ParseCloud.callFunctionInBackground(
            "v2:contact.mate.list",
            commonParams,
            FunctionCallback<Any> { data, parseException ->
                if (parseException == null) {
                    cachedResponse = MateResponse.parse(data)
                    assignCachedData(cachedResponse)
                    function?.invoke(cachedResponse, cachedMates)
                }
            }
        )
    }

    private fun callMateAction(functionName: String, userId: String, callback: (() -> Unit)?) {
        val params = commonParams.apply {
            this["userId"] = userId
        }

        // Adapts the caller's no-argument callback to fetchMates' signature by dropping the
        // response and the list.
        val callbackWrapper = { response: MateResponse?, mates: List<ProfileBasic>? -> invokeCallback(callback, response, mates) }

        ParseCloud.callFunctionInBackground(
                functionName,
                params,
                FunctionCallback<Boolean> { subscribed, parseException ->
                    if (parseException == null) {
                        fetchMates(callbackWrapper)
                    }
                }
        )
    }

    // Utils

    private fun invokeCallback(function: (() -> Unit)?, response: MateResponse?, mates: List<ProfileBasic>?) {
        if (function != null) {
            function.invoke()
        }
    }

    private fun mergeLists(vararg lists: List<ProfileBasic>?): List<ProfileBasic> {
        val result = ArrayList<ProfileBasic>()
        for (list in lists) {
            if (list != null) {
                result.addAll(list)
            }
        }
        return result
    }

    private fun assignCachedData(response: MateResponse?) {
        // Groups are merged in the order paired, awaiting, requested, and null groups are skipped:
        // two paired, one awaiting and none requested give three entries.
        cachedMates = mergeLists(response?.paired, response?.awaiting, response?.requested)
    }

    private val commonParams get() = mutableMapOf("version" to "android/antichat/".plus(getDottedDigits()))

}
