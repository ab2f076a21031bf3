/*
 * Handles blocking and unblocking other users. The public entry points pass work to
 * runInBackground. The private *Now functions check the id, call the BlockPrivate or
 * UnblockPrivate cloud function, and copy the change into DBHelper for the current Parse user. The
 * local-only variants write just the local block table, and syncBlocks rebuilds the blocked-by and
 * blocked lists from the user object and the getBlockedUsers cloud function. Every local write is
 * keyed by the current user's objectId, so nothing is stored while getCurrentParseUser returns
 * null.
 */
@file:JvmName("BlockHelperKt")

package chat.anti.helpers

import android.app.Activity
import android.content.Context
import chat.anti.R
import chat.anti.interfaces.CustomCallback
import com.parse.FunctionCallback
import com.parse.ParseCloud

fun blockUser(blockedId: String?, activity: Activity, callback: CustomCallback?) {
    runInBackground {
        blockUserNow(blockedId, activity, callback)
    }
}

private fun blockUserNow(blockedId: String?, activity: Activity, callback: CustomCallback?) {

    // Null, empty and "none" ids are rejected with a status message and no network call; "none"
    // matches the guestId fallback that DBHelperKt writes for dialogues without a guest.
    if (blockedId == null || blockedId.isEmpty() || blockedId == "none") {
        Utils.showStatusMessage(activity, activity.getString(R.string.not_a_valid_user), 2)
        return
    }
    // The request sends the app version code and flavor along with the id. Both outcomes pass an
    // empty string to the callback, so listeners learn only whether the call succeeded.
    ParseCloud.callFunctionInBackground("BlockPrivate", mapOf(
            "blockedId" to blockedId,
            "v" to Utils.getVersionCode(activity).toString(),
            "androidFlavor" to Utils.getAndroidFlavor()
    ), FunctionCallback<Any> { _, e ->
        if (e == null) {
            callback?.onFinished("")
        } else {
            Utils.handleParseError(e, activity)
            callback?.onFailure("")
        }
    })


    // This runs right after the request is queued, not inside its callback. The local block and
    // the removal of that user's messages therefore happen even when the cloud call later fails.
    val currentParseUser = Utils.getCurrentParseUser()
    currentParseUser?.let {
        val dbHelper = DBHelper.getInstance(activity)
        dbHelper.addBlockedUser(blockedId, currentParseUser.objectId)
        dbHelper.removeMessagesFrom(blockedId)

    }
}

fun saveBlockLocally(blockedId: String?, activity: Activity, callback: CustomCallback?) {
    runInBackground {
        saveBlockLocallyNow(blockedId, activity)
    }
}

private fun saveBlockLocallyNow(blockedId: String?, activity: Activity) {
    if (blockedId == null || blockedId.isEmpty() || blockedId == "none") {
        return
    }
    val currentParseUser = Utils.getCurrentParseUser()
    currentParseUser?.let {
        val dbHelper = DBHelper.getInstance(activity)
        dbHelper.insertBlockLocal(blockedId, currentParseUser.objectId)
    }
}

fun getBlockedBy(userId: String, context: Context): List<String> {
    return DBHelper.getInstance(context).getBlockedBy(userId)
}

fun getBlockedUsers(userId: String, context: Context): List<String> {
    return DBHelper.getInstance(context).getBlockedUserIds(userId)
}

/**
 * callback is called only on success. Each list entry must be a HashMap with a "userId" key;
 * other entries are skipped.
 */
fun fetchBlockedUsers(callback: CustomCallback) {
    ParseCloud.callFunctionInBackground("getBlockedUsers", LinkedHashMap<String, String>(), FunctionCallback<Any> { result, e ->
        if (e == null) {
            val list = ArrayList<String>()

            // An empty or non-list result still calls onFinished, with an empty list. A map
            // without a userId entry is added as the text "null" by the string template.
            if (result != null && result is List<*>) {
                for (item in result) {
                    if (item is HashMap<*, *>) {
                        list.add("${item["userId"]}")
                    }
                }
            }
            callback.onFinished(list)
        }
    })
}

fun syncBlocks(activity: Activity) {
    val currentParseUser = Utils.getCurrentParseUser()
    val dbHelper = DBHelper.getInstance(activity)

    // The blocked-by list is replaced at once from the user's blockedBy field, while the blocked
    // list is replaced later, when the cloud function answers.
    currentParseUser?.let {
        dbHelper.replaceBlockedBy(it.getList("blockedBy"), currentParseUser.objectId)
    }
    fetchBlockedUsers(object : CustomCallback() {
        override fun onFinished(result: Any) {
            if (result is List<*>) {
                // An empty answer, or one whose first entry is not a String, leaves the stored
                // blocked list as it was rather than clearing it.
                if (!result.isEmpty() && result[0] is String) {
                    val finalList = result.map { it.toString() }
                    dbHelper.replaceBlockedUsers(finalList, currentParseUser!!.objectId)
                }
            }
        }
    })

}

fun unblockUser(blockedId: String?, activity: Activity, callback: CustomCallback?) {
    runInBackground {
        unblockUserNow(blockedId, activity, callback)
    }
}

private fun unblockUserNow(blockedId: String?, activity: Activity, callback: CustomCallback?) {

    // Only null is rejected here; unlike blocking, empty or "none" ids still reach the cloud call.
    if (blockedId == null) {
        return
    }
    ParseCloud.callFunctionInBackground("UnblockPrivate", mapOf(
            "blockedId" to blockedId,
            "v" to Utils.getVersionCode(activity).toString(),
            "androidFlavor" to Utils.getAndroidFlavor()
    ), FunctionCallback<Any> { _, e ->
        if (e == null) {
            callback?.onFinished("")
        } else {
            Utils.handleParseError(e, activity)
        }

        // The local row is removed after the cloud call returns, whether it succeeded or failed.
        // The callback hears only about success.
        val currentParseUser = Utils.getCurrentParseUser()
        currentParseUser?.let { DBHelper.getInstance(activity).removeBlockedUser(blockedId, currentParseUser.objectId) }

    })
}


fun unblockLocally(blockedId: String?, activity: Activity, callback: CustomCallback?) {
    runInBackground {
        unblockLocallyNow(blockedId, activity)
    }
}

private fun unblockLocallyNow(blockedId: String?, activity: Activity) {
    if (blockedId == null || blockedId.isEmpty() || blockedId == "none") {
        return
    }
    val currentParseUser = Utils.getCurrentParseUser()
    currentParseUser?.let {
        val dbHelper = DBHelper.getInstance(activity)
        dbHelper.deleteBlockLocal(blockedId, currentParseUser.objectId)
    }
}
