/*
 * Top-level helpers for the chat app, compiled into one JVM class. Push-payload handlers read
 * optional fields from a Gson JsonObject and do their work on a new thread from runInBackground,
 * then write through DBHelper or build a notification. Parse Cloud wrappers report back through
 * CustomCallback, and each function decides what onFinished, onSuccess and onFailure mean, so
 * callers must follow the per-function mapping. Text encryption puts a fixed marker in front of
 * the ciphertext, which decryptMessage and decryptIfEncrypted look for. Byte data is
 * Base64-encoded before encryption so it can travel as text. The remaining functions format locale
 * codes, numbers, reply quotes, URLs and profile lists.
 */
@file:JvmName("KUtilsKt")

package chat.anti.helpers

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.lifecycleScope
import chat.anti.MainApplication
import chat.anti.R
import chat.anti.SecureStuff
import chat.anti.activities.ProfileView
import chat.anti.adapters.ProfilesAdapter
import chat.anti.conversation.ConversationActivity
import chat.anti.conversation.domain.Repository
import chat.anti.interfaces.CustomCallback
import chat.anti.objects.LastBanInfo
import chat.anti.objects.Message
import chat.anti.objects.RegistrationException
import chat.anti.objects.SDate
import chat.anti.objects.SProfile
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseConfig
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

fun logInfo(msg: String) {
  logWithTag(msg)
}

/**
 * Logs at info level and pads the message with newlines. Callers that pass no tag share one
 * default tag.
 */
fun logWithTag(msg: String, tag: String = "parley_custom") {
  Log.i(tag, "\n $msg \n")
}

/**
 * Starts a fresh Thread on every call, with no pooling and no way to get a result back. Nothing
 * here catches exceptions thrown by f, so each caller decides whether to wrap its body in
 * try/catch.
 */
fun runInBackground(f: () -> Unit) {
  Thread { f() }.start()
}

/**
 * Null or empty input gives an empty list. Parts are not trimmed and empty parts are kept, so "a,
 * b" gives "a" and " b", and "a,,b" gives three entries.
 */
fun splitCommaList(s: String?): List<String> {
  if (s == null || s.isEmpty()) return ArrayList()
  return ArrayList(s.split(","))
}

/**
 * Null input gives null. Each element is cast to Int, so an element stored as a Long or a String
 * throws ClassCastException.
 */
fun jsonArrayToIntArray(array: JSONArray?): IntArray? {
  if (array == null) return null
  val size = array.length()
  val intArray = IntArray(size)

  for (i in 0 until size) {
    intArray[i] = array.get(i) as Int
  }

  return intArray
}

// Runs the action up to `retries` times, waiting `intervalMillis` after each failed attempt.
fun retryWithInterval(
  retries: Int,
  intervalMillis: Long,
  scope: CoroutineScope,
  action: suspend () -> Unit
): Job = scope.launch {
  // With retries = 3 and every attempt failing, the action runs three times with two delays
  // between them. A success breaks out at once. A retries value of 0 or less never runs the
  // action. CancellationException is caught before Exception, so cancelling the job ends the loop
  // instead of counting as a failed attempt.
  for (i in 0 until retries) {
    try {
      action()
      break
    } catch (e: CancellationException) {
      break
    } catch (e: Exception) {
      e.printStackTrace()
    }

    // The last attempt has no delay after it, so the job completes right after its final failure.
    if (i < retries - 1) {
      delay(intervalMillis)
    }
  }
}

/**
 * The language part of the default locale is mapped to server codes. "in_ID" gives "id", "en_US"
 * gives "en", and a "Hans" script gives "zh_CN".
 */
fun getLocaleCode(): String {
  val rawCode = Locale.getDefault().toString()
  val rawScript = Locale.getDefault().script
  val locale = getLanguageCode(rawCode)
  // The script is checked before the language code. For a locale like zh_CN_#Hans, getLanguageCode
  // alone returns only "zh", and this branch is what turns it into "zh_CN" further down.
  val code = when (rawScript.lowercase(Locale.getDefault())) {
    "hans" -> "zh_hans"
    else -> locale
  }
  return when (code.lowercase(Locale.getDefault())) {
    "zh_hans" -> "zh_CN"
    "zh_hant" -> "zh"
    "in" -> "id"
    else -> code
  }
}

/**
 * The pattern groups digits and has no fraction part. 1234.56 therefore formats as "1,235" in
 * en_US, and the grouping separator follows the locale, for example "1.235" in de_DE.
 */
fun formatNumber(value: Number): String {
  val locale = Locale.getDefault()
  val symbols = DecimalFormatSymbols(locale)
  val decimalFormat = DecimalFormat("###,###,###,###", symbols)
  decimalFormat.decimalFormatSymbols = symbols
  return decimalFormat.format(value)
}

/**
 * The "[photo]" check runs first and replaces the whole text. The video check then sees "New
 * Photo", so a text containing both tags becomes "New Photo".
 */
fun replaceMediaTags(input: String): String {
  var text = input
  if (text.contains("[photo]")) {
    text = "New Photo"
  }
  return if (text.contains("[video]")) "New Video" else text
}

/**
 * Clears the badge count and the groupPushes flag on the current installation. The save runs
 * asynchronously, and its callback ignores the outcome.
 */
fun resetInstallationBadge() {
  val installation = ParseInstallation.getCurrentInstallation()
  installation.put("badge", 0)
  installation.put("groupPushes", false)
  installation.saveInBackground(SaveCallback { })
}

/**
 * Leaving a chat screen means its messages were seen, so the installation's badge goes back to 0.
 */
fun onConversationPaused(activity: Activity) {
  resetInstallationBadge()
}

/**
 * Builds a friend-request notification on a background thread. Any parsing error is printed and no
 * notification is shown.
 */
fun notifyFriendRequestAsync(json: JsonObject, context: Context) {
  runInBackground {
    try {
      var msg: String? =
        if (json.has("message")) json.get("message").asString else null
      val fid: String? =
        if (json.has("friendId")) "friend_" + json.get("friendId").asString else null
      val avatar: Int =
        if (json.has("avatar")) json.get("avatar").asInt else 0
      // When "name" is present, the localized text replaces any "message" value, and the name is
      // inserted at the "[[[$]]]" placeholder.
      if (json.has("name")) {
        val name = json.get("name").asString
        msg = context.getString(R.string.is_watching_you).replace("[[[$]]]", name)
      }
      val title = context.getString(R.string.antichat)
      // Both a message and a friendId are required. The notification key gets the "friend_"
      // prefix, and avatar falls back to 0.
      if (msg != null && fid != null) {
        showNotification(
          context,
          title,
          msg,
          fid,
          avatar,
          0,
          null,
          false,
          false,
          false,
          false,
          true,
          isFriendRequest = true
        )
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}

/**
 * Only friendId is required here, under the "accepted_" prefix. Without "name" the body is an
 * empty string, but the notification is still shown.
 */
fun notifyFriendAcceptedAsync(json: JsonObject, context: Context) {
  runInBackground {
    try {
      val avatar: Int =
        if (json.has("avatar")) json.get("avatar").asInt else 0
      val fid: String? =
        if (json.has("friendId")) "accepted_" + json.get("friendId").asString else null
      val msg: String =
        if (json.has("name")) json.get("name").asString + " " + context.getString(R.string.accepted_your_friend_request)
        else ""
      val title = context.getString(R.string.friend_request_accepted)
      if (fid != null) {
        showNotification(
          context,
          title,
          msg,
          fid,
          avatar,
          0,
          null,
          false,
          false,
          false,
          false,
          true,
          isFriendRequest = true
        )
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}

/**
 * Stores a like count received in a push and then broadcasts a conversation update. The message,
 * dialogue and sender id are all required, and likes defaults to 1 when absent.
 */
fun saveMessageLikeAsync(json: JsonObject, context: Context) {
  runInBackground {
    try {
      val mesId: String? =
        if (json.has("message"))
          json.get("message").asString
        else null
      val convId: String? =
        if (json.has("dialogue"))
          json.get("dialogue").asString
        else null
      val likes: Int =
        if (json.has("likes"))
          json.get("likes").asInt
        else 1
      val senderId: String? =
        if (json.has("sender"))
          // The sender arrives as a nested object, and only its "id" field is read.
          json["sender"].asJsonObject.get("id").asString
        else null
      if (mesId != null && convId != null && senderId != null) {
        DBHelper.getInstance(context).saveMessageLikes(mesId, convId, senderId, likes, context)
        Utils.sendConversationUpdate(convId, context, true)
      }
    } catch ( e: Exception) {
      e.printStackTrace()
    }
  }
}

/**
 * A payload without "deleteChat" makes the get/asString chain throw inside the try, so nothing is
 * deleted. The local pop broadcast is sent on the UI thread, and only when an activity was given.
 */
fun deleteChatInBackground(json: JsonObject, activity: Activity?, conversationId: String) {
  runInBackground {
    try {
      val oId = json.get("deleteChat").asString
      val dbHelper = DBHelper.getInstance(activity)
      dbHelper.deleteChat(oId, conversationId)
      activity?.runOnUiThread {
        Utils.sendLocalPopBroadcast(activity)
      }
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
  }
}

/**
 * A blocking progress dialog is shown before the cloud call and dismissed in the callback on both
 * the success and the error path. On error, no list dialog appears.
 */
fun fetchMessageLovers(messageId: String, activity: Activity) {
  val messageParams: MutableMap<String, Any> = LinkedHashMap()
  messageParams["message"] = messageId

  Utils.showNonCancelableProgressDialog(activity)
  ParseCloud.callFunctionInBackground("getMessageLovers", messageParams, FunctionCallback<Any?> { response, error ->
    if (error == null) {
      val builder = AlertDialog.Builder(activity)
      builder.setIcon(R.drawable.kirka)
      builder.setTitle(activity.getString(R.string.lovers))

      // A non-null context makes parseProfiles add a placeholder entry when it finds no users, so
      // the list always has at least one row. The cast to ArrayList relies on sortProfilesByRating
      // returning an ArrayList.
      val users = parseProfiles(response!!, activity, null, null)
      val profiles = sortProfilesByRating(users) as ArrayList
      val customAdapter = ProfilesAdapter(activity, profiles)
      customAdapter.setSelected(true)
      // Tapping a row opens that user's profile in the human (private) mode.
      builder.setAdapter(customAdapter) { dialog, index ->
        val selectedItem = profiles[index]
        val userId = selectedItem.getUserId()
        val avatar = selectedItem.getAvatar()
        activity.openProfile(userId, avatar, true)
      }

      val dialog = builder.create()
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok)) { dialog, id ->
        dialog.cancel()
      }

      try {
        dialog.show()
      } catch (ex: Exception) {
        ex.printStackTrace()
      }
    }

    Utils.dismissProgressOnUi(null)
  })
}

/**
 * Called when canIBan answers true: the user moderates this dialogue, so it is added to the
 * dialogue's known moderators.
 */
fun markAsMember(dialogueId: String, userId: String, activity: Activity) {
  // A missing entry counts as an empty list. The user id is appended only when it is absent, so
  // repeated calls do not add duplicates.
  val repository = MainApplication.dialogueModeratorsRepository
  val moderators = repository.getModerators(dialogueId) ?: listOf()
  if (!moderators.contains(userId)) {
    repository.setModerators(dialogueId, moderators + userId)
  }
}

/**
 * Only a true answer calls onFinished; false calls onSuccess. A null dialogue id, a cloud error or
 * a result that is not a map invokes neither callback.
 */
fun checkCanIBan(dialogueId: String?, activity: Activity, callback: CustomCallback?) {
  if (dialogueId == null) return
  val params: MutableMap<String, Any> = LinkedHashMap()
  params["dialogueId"] = dialogueId
  params["v"] = Utils.getVersionCode(activity).toString()
  params["androidFlavor"] = Utils.getAndroidFlavor()

  ParseCloud.callFunctionInBackground("canIBan", params, FunctionCallback<Any?> { result, e ->
    if (e == null && result is HashMap<*, *>) {
      val res = result as HashMap<String, Any>
      val canIBan = res["canIBan"] as Boolean
      if (canIBan) {
        callback?.onFinished("")
      } else {
        callback?.onSuccess("")
      }
    }
  })
}

/**
 * Assumes the activity's application object is a MainApplication, and resets it.
 */
fun Activity.resetMainApplication() {
  val app = application as MainApplication
  app.reset()
}

/**
 * Runs on a background thread and does nothing when no user is logged in. Cached members are
 * returned only for non-P2P dialogues. P2P dialogues, or groups with an empty cache, go to the
 * server, but only when the dialogue is stored locally exactly once.
 */
fun loadActiveUsersAsync(activity: Activity, dialogueId: String, isP2P: Boolean, callback: CustomCallback) {
  runInBackground {
    val currentUser = Utils.getCurrentParseUser()
    val dbHelper = DBHelper.getInstance(activity)

    if (currentUser != null) {
      val loadedUsers = dbHelper.getDialogueUsers(dialogueId)
      if (loadedUsers.isNotEmpty() && !isP2P) {
        callback?.onFinished(loadedUsers)
      } else {
        val dialog = dbHelper.getDialogues(dialogueId, null)
        if (dialog != null && dialog.size == 1) {
          val params: MutableMap<String, String> = LinkedHashMap()
          params["dialogue"] = dialogueId

          ParseCloud.callFunctionInBackground("getActiveUsers", params, FunctionCallback<Any?> { users, error ->
            if (error == null) {
              if (users is List<*>) {
                var profiles = ArrayList<SProfile>()
                for (user in users) {
                  if (user is Map<*, *>) {
                    val sp = Utils.profileFromMap(user)
                    profiles.add(sp)
                  }
                }
                // The cache is replaced, not merged: old members are deleted before the fresh list
                // is saved. An empty server answer changes nothing and calls no callback, while a
                // cloud error calls onSuccess.
                if (profiles.isNotEmpty()) {
                  dbHelper.deleteDialogueUsers(dialogueId)
                  dbHelper.saveDialogueUsers(profiles, dialogueId)
                  callback?.onFinished(profiles)
                }
              }
            } else {
              callback?.onSuccess("")
            }
          })
        }
      }
    }
  }
}

/**
 * Each character is tested on its own, so any single Unicode letter makes the result true. For
 * example, "12 a" is true at 'a'. Null and blank strings give false.
 */
fun containsLetter(s: String?): Boolean {
  val exp = Regex("(\\p{L}\\p{M}*)+")
  if (s == null || s.isBlank()) return false
  for (i in 0 until s.length) {
    if (exp.containsMatchIn(s[i].toString())) {
      return true
    }
  }
  return false
}

/**
 * Compares with equals, and two nulls count as equal.
 */
fun idsEqual(lhs: Any?, rhs: Any?): Boolean {
  if (lhs == null && rhs == null) {
    return true
  }
  return lhs == rhs
}

// Maps each character to its index in the letter table and derives a number from the concatenated digits.
fun getNotificationId(text: String): Int {
  // For example, 'q' is at index 0 and 'w' at index 1 in the table, so "qw" builds "01" and
  // returns 1. A character not in the table adds "-1", which becomes "1" once the minus signs are
  // removed. An empty text returns 0.
  var result = 0
  val all = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM"
  var scoredText = ""
  for (i in 0 until text.length) {
    val index = all.indexOf(text[i])
    scoredText += index
  }
  scoredText = scoredText.replace("-", "")
  // For more than ten digits, the first seven digits are added to up to six digits starting at
  // index 8, and the digit at index 7 is skipped. Both parts are at most 9999999 and 999999, so
  // the sum cannot overflow.
  if (scoredText.length > 10) {
    result =
      scoredText.substring(0, 7).toInt() + scoredText.substring(
        8,
        if (scoredText.length > 14) 14 else scoredText.length
      ).toInt()
  } else if (scoredText.isNotEmpty()) {
    // Ten digits can go past Int.MAX_VALUE, for example "9999999999". In that case toIntOrNull
    // fails and the result is Int.MAX_VALUE.
    result = scoredText.toIntOrNull() ?: Int.MAX_VALUE
  }
  return result
}

fun removeDialogueUserAsync(dialogueId: String, userId: String, activity: Activity) {
  runInBackground {
    val dbHelper = DBHelper.getInstance(activity)
    dbHelper.removeDialogueUser(dialogueId, userId)
  }
}

/**
 * Maps server ban reason codes to localized text. "system" returns fixed English text instead of a
 * string resource, and unknown codes are returned unchanged.
 */
fun getBanReasonText(reason: String, context: Context): String {
  return when (reason) {
    "underage" -> context.getString(R.string.reason_underage)
    "spam" -> context.getString(R.string.reason_spam)
    "annoying" -> context.getString(R.string.reason_annoying)
    "annoying_nick" -> context.getString(R.string.reason_annoying_nick)
    "fraud" -> context.getString(R.string.reason_fraud)
    "personal_data" -> context.getString(R.string.reason_personal_data)
    "cp" -> context.getString(R.string.reason_cp)
    "genitals" -> context.getString(R.string.reason_genitals)
    "mildly_sexual_content" -> context.getString(R.string.reason_mildly_sexual_content)
    "system" -> "attempt to avoid a ban by creating multiple accounts"
    else -> reason
  }
}

fun getModeratedDialogues(user: String, activity: Activity): List<Any?> {
  val dbHelper = DBHelper.getInstance(activity)
  return dbHelper.getUserDialogues(user)
}

/**
 * A bubble sort from highest to lowest rating on a copy, so the caller's list keeps its order. A
 * null rating counts as 0. Items are swapped only on a strict less-than, so equal ratings keep
 * their input order.
 */
fun sortProfilesByRating(users: List<SProfile>): List<SProfile> {
  val sorted: MutableList<SProfile> = ArrayList()
  sorted.addAll(users)
  for (i in 0 until sorted.size - 1) {
    for (j in 0 until sorted.size - i - 1) {
      if ((sorted[j].getRating() ?: 0) < (sorted[j + 1].getRating() ?: 0)) {
        val temp = sorted[j]
        sorted[j] = sorted[j + 1]
        sorted[j + 1] = temp
      }
    }
  }
  return sorted
}

/**
 * Builds the quote line placed above a reply. Only an exact "[photo]" or "[video]" message gets
 * the media form.
 */
fun toReplyText(originalMessage: String): String {
  var quote = ""
  when (originalMessage) {
    "[photo]" -> {
      quote = ">>>📷 \n"
    }
    "[video]" -> {
      quote = ">>>📹 \n"
    }
    else -> {
      var mes = originalMessage.split("\n".toRegex())
      // Trailing empty lines are dropped. If the first line is already a quote (it starts with
      // ">>> "), it is skipped, so replies do not nest quotes.
      mes = mes.dropLastWhile(String::isEmpty)
      var messageForQuote = mes.toTypedArray()

      var skip: Int = 0

      if (messageForQuote.isNotEmpty() && messageForQuote[0].startsWith(">>> ")) {
        skip = 1
      }

      messageForQuote = messageForQuote.copyOfRange(skip, messageForQuote.size)

      // The remaining lines are joined with no separator. A body longer than 45 characters keeps
      // its first 42 and gets "...", so a 50-character body becomes 45 characters.
      var quoteBody = messageForQuote.joinToString("")
      if (quoteBody.length > 45) {
        var finalBreak = quoteBody.substring(0, 42)

        // If the cut ends on a combining mark, that mark is dropped as well, which gives 41
        // characters plus "...".
        if (finalBreak[finalBreak.length - 1].isCombiningMark()) {
          finalBreak = finalBreak.substring(0, finalBreak.length - 1)
        }

        finalBreak += "..."

        quoteBody = finalBreak
      }
      quote = ">>> " + quoteBody + "\n"
    }
  }
  return quote
}

fun buildGroupUrl(id: String?): String {
  // Reads the locally cached Parse config without fetching it. The built-in pattern is used when
  // the config has no map or no "groups" entry, and a null id becomes an empty string.
  val patterns = ParseConfig.getCurrentConfig().get("androidURLPatterns")
  val patternsMap = patterns as? Map<String, String>
  val urlPattern = patternsMap?.get("groups") ?: "https://parley.example/g/{id}"
  return urlPattern.replace("{id}", id ?: "")
}

fun buildProfileUrl(id: String?): String {
  // Same lookup as buildGroupUrl, using the "profiles" entry of the same config map.
  val patterns = ParseConfig.getCurrentConfig().get("androidURLPatterns")
  val patternsMap = patterns as? Map<String, String>
  val urlPattern = patternsMap?.get("profiles") ?: "https://parley.example/{id}"
  return urlPattern.replace("{id}", id ?: "")
}

fun buildMediaUrl(url: String): String {
  // The URL must contain "/". Otherwise lastIndexOf returns -1 and substring throws. The name
  // keeps its leading slash, so ".../abc.jpg" becomes "/abc.jpg".
  val name = url.substring(url.lastIndexOf("/"), url.length)
  val isPhotoContent = url.contains("photo") || url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png")
  val isVideoContent = url.contains("video") || url.contains(".mp4")
  // The video check wins when a name matches both kinds, for example "photo.mp4". A name matching
  // neither gets no prefix and stays a bare "/name".
  val prefix = if (isVideoContent) {
    "https://s3.amazonaws.com/s3parley"
  } else if (isPhotoContent) {
    "https://img.parley.example/thumb"
  } else ""
  return "$prefix$name"
}

fun getDottedDigits(): String {
  // Puts a dot after each character and trims the trailing dot, so a text of "12" would give
  // "1.2".
  var s = ""
  "7095".forEach { c ->  s += "$c." }
  return s.trimEnd('.')
}

/**
 * Null gives false. Otherwise the result depends on whether reading the time back from a
 * non-lenient Calendar throws; such an exception is caught and printed.
 */
fun isValidDate(date: Date?): Boolean {
  var isValid = false
  date?.let {
    val calendar = Calendar.getInstance()
    calendar.isLenient = false
    calendar.time = date
    try {
      calendar.time
      isValid = true
    } catch (e: Throwable) {
      e.printStackTrace()
    }
  }
  return isValid
}

fun openPlayStoreTesting(context: Context) {
  val appPackageName = "chat.anti"
  // Tries the Play Store app first. If that start fails, for example because no activity handles
  // the intent, the failure goes to Crashlytics and the same link is opened without a package. An
  // exception from that second attempt reaches the caller.
  try {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("https://play.google.com/apps/testing/$appPackageName")
    intent.setPackage("com.android.vending")
    context.startActivity(intent)
  } catch (e: Exception) {
    FirebaseCrashlytics.getInstance().log("Error start activity with package name")
    FirebaseCrashlytics.getInstance().recordException(e)
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("https://play.google.com/apps/testing/$appPackageName")
    context.startActivity(intent)
  }
}

fun Activity.showMinKarmaMessage(karma: Int) {
  // The resource must contain the "[[[MIN_KARMA]]]" placeholder. The text before it and after it
  // are joined around the rating phrase and the karma number, and strings[1] throws if the
  // placeholder is missing.
  val text = getString(R.string.min_karma_viewer).split("\\[\\[\\[MIN_KARMA\\]\\]\\]".toRegex())
  val strings = text.dropLastWhile(String::isEmpty).toTypedArray()
  Utils.showAlertDialog("", strings[0] + " " + getString(R.string.can_only_be_seen_viewers_rating) + karma + " " + strings[1], this)
}

fun getRootLocaleCode(): String {
  val rawCode = Locale.getDefault().toString()
  val rawScript = Locale.getDefault().script
  val locale = getLanguageCode(rawCode)
  // Same mapping as getLocaleCode, except that lowercasing uses Locale.ROOT, so the comparison
  // does not depend on the device language's case rules.
  val code = when (rawScript.lowercase(Locale.ROOT)) {
    "hans" -> "zh_hans"
    else -> locale
  }
  return when (code.lowercase(Locale.ROOT)) {
    "zh_hans" -> "zh_CN"
    "zh_hant" -> "zh"
    "in" -> "id"
    else -> code
  }
}

/**
 * Cuts at the first "-" and then at the first "_". So "en-US" becomes "en", "pt_BR" becomes "pt",
 * and "zh_CN_#Hans" becomes "zh".
 */
fun getLanguageCode(locale: String): String {
  val langCode = if (locale.contains("-"))
    locale.split("-").get(0)
  else locale
  return if (langCode.contains("_"))
    langCode.split("_").get(0)
  else langCode
}

fun fetchLastBan(activity: AppCompatActivity, callback: (LastBanInfo) -> Unit) {
  val user = Utils.getCurrentParseUser()
  // Without a logged-in user that has an objectId, nothing runs. The fetch runs on IO within the
  // activity's lifecycleScope, so it is cancelled with the activity. The callback runs on Main,
  // and only when a ban was found.
  user?.objectId?.let { userId ->
    val repository = Repository(activity, userId, MainApplication.dialogueModeratorsRepository)
    activity.lifecycleScope.launch(Dispatchers.IO) {
      val banInfo = repository.fetchLastBan()
      banInfo?.let {
        withContext(Dispatchers.Main) {
          callback(it)
        }
      }
    }
  }
}

/**
 * Accepts either a HashMap or a ParseObject. Any other type keeps the defaults: an empty reason,
 * the current time as the end, and banned. A null banInfo returns an empty string.
 */
fun buildBanDescription(dialogueId: String, banInfo: Any?, a: Activity): String {
  var blockDescription = ""
  if (banInfo == null) return blockDescription
  var reason: String? = ""
  var end: Date? = Date()
  var admin: String? = ""
  var isBanned = true

  when (banInfo) {
    is HashMap<*, *> -> {
      // The "user" field holds the ban scope: "all" means everywhere, the current dialogue id
      // means here, and any other value means elsewhere.
      if (banInfo.contains("user")) {
        reason = banInfo["user"].toString()
      }
      if (banInfo.contains("endsAt")) {
        end = banInfo["endsAt"] as Date
      }
      if (banInfo.contains("adminName")) {
        admin = banInfo["adminName"].toString()
      }
      // Only the map form can carry "blocked" = false, which turns the result into an empty
      // string. A ParseObject is always treated as banned.
      if (banInfo.contains("blocked")) {
        isBanned = (banInfo["blocked"] as Boolean)
      }
    }

    is ParseObject -> {
      if (banInfo.has("user")) {
        reason = banInfo.getString("user")
      }
      if (banInfo.has("endsAt")) {
        // If "endsAt" is missing, the end keeps its default of now. If getDate returns null, the
        // date part is left out.
        end = banInfo.getDate("endsAt")
      }
      if (banInfo.has("adminName")) {
        admin = banInfo.getString("adminName")
      }
    }
  }

  if (isBanned) {
    val banType = if (reason == "all") {
      " ${a.getString(R.string._everywhere)}"
    } else if (reason == dialogueId) {
      " ${a.getString(R.string._here)}"
    } else {
      " ${a.getString(R.string._not_here)}"
    }

    val dateInfo = end?.let {
      SDate.fromDate(it)
    }

    val dateText = if (dateInfo != null) {
      " ${dateInfo.dayOfWeek}, ${dateInfo.hour}:${dateInfo.minute}, ${dateInfo.day} ${dateInfo.month} ${dateInfo.year}"
    } else {
      ""
    }

    val user = Utils.getCurrentParseUser()
    val isAdmin: Boolean = user?.getBoolean("isAdmin") ?: false
    // The moderator name is appended only when the viewing user is an admin. The text starts with
    // a leading space, for example " <everywhere> <weekday>, h:m, d month year".
    if (admin != null && admin.isNotEmpty() && isAdmin) {
      admin = " (c) ${admin}"
    } else {
      admin = ""
    }
    blockDescription = blockDescription + banType + dateText + admin
  }

  return blockDescription
}

fun getMinimumAge(context: Context): Int {
  // Uses the first configured locale. Only an exact ko_KR or ko match gives 19, so Korean with
  // another country code gets 18.
  val code = ConfigurationCompat.getLocales(context.resources.configuration).get(0)
  return if (listOf(Locale.KOREA, Locale.KOREAN).contains(code)) 19 else 18
}

fun isPlayServicesAvailable(context: Context) =
  GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

/**
 * The permission is checked for the calling process or, outside an IPC call, for this app itself.
 */
fun hasPhoneStatePermission(context: Context) =
  context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
          PackageManager.PERMISSION_GRANTED

// True when the sender has a message in the list, or when the list holds more than 40 messages.
fun hasRecentMessageFrom(messages: List<Message>, senderId: String?): Boolean {
  var lastMessage: Message? = null

  // The loop stops at the first message from the sender that has a message id. A null senderId
  // never matches, because sender must be non-null.
  for (message in messages) {
    val sender = message.getSenderId()
    if (message.getMessageId() != null && sender != null && sender == senderId) {
      lastMessage = message
      break
    }
  }
  if (messages.size > 40) {
    return true
  }

  return lastMessage != null
}

/**
 * OK calls onFinished and No calls onSuccess. Closing the dialog another way, for example with
 * back, calls neither. A null title leaves the dialog without a title.
 */
fun showConfirmDialog(title: String?, activity: Activity, callback: CustomCallback?) {
  val builder = AlertDialog.Builder(activity)
  val confirmDialog = builder.create()
  if (title != null)
    confirmDialog.setTitle(title)
  confirmDialog.setButton(
    DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok)
  ) { _, _ ->
    callback?.onFinished("")
  }
  confirmDialog.setButton(
    DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.no)
  ) { _, _ ->
    callback?.onSuccess("")
  }
  confirmDialog.show()
}

/**
 * Keeps the last item for each of the prefixes h, c and e, and drops the "0" entries and any other
 * prefix. The output order is always h, c, e. For example, ["h2","e0","c1","h3","x5"] gives
 * ["h3","c1"].
 */
fun filterAccessories(accesories: List<String>): List<String> {
  var h = ""
  var c = ""
  var e = ""
  accesories.forEach { a ->
    if (a.startsWith("h")) h = a
    if (a.startsWith("c")) c = a
    if (a.startsWith("e")) e = a
  }
  val list = mutableListOf<String>()
  if (h != "h0" && h != "") list.add(h)
  if (c != "c0" && c != "") list.add(c)
  if (e != "e0" && e != "") list.add(e)

  return list
}

/**
 * Does nothing for a null user id. isHuman sets the private and public extras as opposites. The
 * fixed request code means the result returns to this activity's onActivityResult with that code.
 */
fun Activity.openProfile(userId: String?, avatar: Int?, isHuman: Boolean) {
  if (userId != null) {
    val fProfileIntent = Intent(this, ProfileView::class.java)
    fProfileIntent.putExtra("userId", userId)
    if (isHuman) {
      fProfileIntent.putExtra("private", 1)
      fProfileIntent.putExtra("public", 0)
    } else {
      fProfileIntent.putExtra("private", 0)
      fProfileIntent.putExtra("public", 1)
    }
    if (avatar != null)
      fProfileIntent.putExtra("avatar", avatar)

    startActivityForResult(fProfileIntent, 4463)
  }
}

fun Activity.copyToClipboard(str: String?) {
  // Null or empty text is ignored. Otherwise the text is placed on the clipboard and echoed in a
  // status message.
  if (str == null || str.isEmpty()) return

  val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  val clip = ClipData.newPlainText("copy from Parley", str)
  clipboard.setPrimaryClip(clip)
  Utils.showStatusMessage(this, "Copied: $str", -1)
}

/**
 * On Android 12 (S) and later, a PendingIntent must declare whether it is mutable, so FLAG_MUTABLE
 * is added there. Older versions receive the caller's flags unchanged.
 */
fun createActivityPendingIntent(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
  when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.getActivity(
      context,
      requestCode,
      intent,
      flags or PendingIntent.FLAG_MUTABLE
    )
    else -> PendingIntent.getActivity(context, requestCode, intent, flags)
  }

fun createBroadcastPendingIntent(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
  when {
    // The same rule as createActivityPendingIntent, for intents that a BroadcastReceiver handles.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.getBroadcast(
      context,
      requestCode,
      intent,
      flags or PendingIntent.FLAG_MUTABLE
    )
    else -> PendingIntent.getBroadcast(context, requestCode, intent, flags)
  }

fun handleBlockUpdate(json: JsonObject, activity: Activity, conversationId: String) {
  // Gson's get returns null for a missing key, which is what the null checks test.
  val blocked: Boolean? =
    if (json.get("blocked") != null)
      json.get("blocked").asBoolean
    else null
  val by: String? =
    if (json.get("by") != null) json.get("by").asString
    else null
  val whom: String? =
    if (json.get("whom") != null) json.get("whom").asString
    else null
  // Only "by" changes the local block state. A payload with just "whom" still sends the
  // conversation update, but stores nothing.
  if (blocked != null && (by != null || whom != null)) {
    if (by != null) {
      if (blocked) {
        saveBlockLocally(by, activity, null)
      } else {
        unblockLocally(by, activity, null)
      }
    }

    Utils.sendConversationUpdate("", activity, false)
  }
}

fun trackEvent(name: String) {
  AnalyticsHelper.logEvent(name, MainApplication.getContext())
}

/**
 * The id is added only when ConversationActivity currently holds a pendingMessages collection.
 */
fun trackSentMessage(mesId: String?) {
  if (mesId != null) {
    ConversationActivity.pendingMessages?.add(mesId)
  }
}

/**
 * Needs both dialogueId and message. The "message" field becomes the notification title, and the
 * body is a fixed localized string.
 */
fun showMessageNotificationAsync(json: JsonObject, context: Context) {
  runInBackground {
    try {
      val conId: String? =
        if (json.has("dialogueId")) json.get("dialogueId").asString else null
      val title: String? =
        if (json.has("message")) json.get("message").asString else null
      if (title != null && conId != null)
        processNotification(
          context, conId, title,
          context.getString(R.string.someone_asks_you),
          -1,
          false,
          true,
          true
        )
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}

fun Activity.loveMessage(message: Message?, callback: CustomCallback?) {
  // All three ids are required. The id is recorded as pending before the call is made.
  if (message?.getSenderId() == null || message.getDialogueId() == null || message.getMessageId() == null) return

  trackSentMessage(message.getMessageId())
  val loveParams: MutableMap<String, Any?> = LinkedHashMap()
  loveParams["senderId"] = message.getSenderId()
  loveParams["dialogueId"] = message.getDialogueId()
  loveParams["messageId"] = message.getMessageId()
  loveParams["v"] = Utils.getVersionCode(this)
  loveParams["androidFlavor"] = Utils.getAndroidFlavor()

  ParseCloud.callFunctionInBackground("loveMessage", loveParams, FunctionCallback<Any?> { result, parseError ->
    if (parseError == null) {
      // On success the message is marked as loved and re-saved on a background thread, after the
      // callback has been called.
      callback?.onFinished("")
      runInBackground {
        val mes = mutableListOf<Message>()
        message.setLoved(true)
        mes.add(message)
        DBHelper.getInstance(this).saveMessages(mes, false)
      }
    } else {
      val error: String? = parseError.message
      // Errors are told apart by substrings of the server message. For "already loved", the local
      // copy is still marked as loved so it matches the server, and onFailure signals this case.
      // The karma and generic error paths both end in onSuccess.
      if (error != null && (error.contains("already loved this message") || error.contains("already liked this message"))) {
        Utils.showStatusMessage(this, getString(R.string.already_loved), 2)
        callback?.onFailure("")
        runInBackground {
          val mes = mutableListOf<Message>()
          message.setLoved(true)
          mes.add(message)
          DBHelper.getInstance(this).saveMessages(mes, false)
        }
      } else {
        if (error != null && error.contains("not enough karma")) {
          Utils.showKarmaNoticeWithFlag(this, 1, 0, false)
          callback?.onSuccess("")
        } else {
          Utils.handleParseError(parseError, this)
          callback?.onSuccess("")
        }
      }
    }
  })
}

/**
 * Any null argument returns at once without a callback. onFailure fires before the request starts.
 * After that comes onFinished with a non-null result, or onSuccess after an error. The progress
 * dialog is dismissed first in the response.
 */
fun banUser(reason: String?, blockedId: String?, dialogueId: String?, messageId: String?, lastMessage: String?, activity: Activity, callback: CustomCallback?) {
  if (reason == null || blockedId == null || dialogueId == null || messageId == null || lastMessage == null) return

  val banParams = mapOf(
    "blockedId" to blockedId,
    "dialogueId" to dialogueId,
    "messageId" to messageId,
    "lastmessage" to lastMessage,
    "reason" to reason,
    "v" to Utils.getVersionCode(activity).toString(),
    "androidFlavor" to Utils.getAndroidFlavor()
  )
  callback?.onFailure("")

  Utils.showNonCancelableProgressDialog(activity)
  ParseCloud.callFunctionInBackground("BanUser", banParams, FunctionCallback<Any?> { result, parseError ->
    Utils.dismissProgressOnUi(activity)
    if (parseError == null) {
      if (result != null)
        callback?.onFinished(result)
    } else {
      Utils.handleParseError(parseError, activity)
      callback?.onSuccess("")
    }
  })
}

/**
 * Returns true when no user is logged in, and for admins. Otherwise the raw "rating" is compared,
 * without the antiKarma that parseProfiles subtracts. For example, min 10 and rating 9 gives
 * false.
 */
fun hasMinRating(minRating: Int): Boolean {
  val user = Utils.getCurrentParseUser()
  if (user != null) {
    val rating = user.getInt("rating")
    if (!user.getBoolean("isAdmin") && rating < minRating) {
      return false
    }
  }
  return true
}

/**
 * True for code points in the OTHER_SYMBOL category, or for an unpaired surrogate value.
 */
fun Int.isEmojiCodePoint() =
  Character.getType(this) == Character.OTHER_SYMBOL.toInt() || Character.getType(this) == Character.SURROGATE.toInt()

/**
 * Removes symbol code points from the start. A space stops the walk, so "😀 😀Bob" becomes "😀Bob"
 * after the trim, and "😀😀 Bob" becomes "Bob". Text with no leading symbol is returned without
 * trimming, and an all-symbol string becomes "".
 */
fun String?.stripLeadingSymbols(): String? {
  if (this == null) return null
  var nonStrippedIndex = 0
  var i = 0
  val length = this.length
  while (i < length) {
    val codePoint = this.codePointAt(i)
    val charCount = Character.charCount(codePoint)
    if (codePoint.isEmojiCodePoint()) {
      nonStrippedIndex = i + charCount
      i += charCount
    } else {
      break
    }
  }
  if (nonStrippedIndex == 0) {
    return this
  }
  return this.substring(nonStrippedIndex).trim()
}

/**
 * Null or an unlisted type, such as a String or Byte, gives 1.0f, not 0.
 */
fun toFloatValue(value: Any?): Float {
  var result = 1.0f
  when (value) {
    is Int -> result = value * 1.0f
    is Double -> result = value.toFloat() * 1.0f
    is Float -> result = value * 1.0f
    is Short -> result = value.toInt() * 1.0f
    is Long -> result = value.toFloat() * 1.0f
  }
  return result
}

/**
 * Defaults to 1 in the same way as toFloatValue. Double and Float are truncated toward zero (2.9
 * gives 2), and a Long past the Int range keeps only its low 32 bits.
 */
fun toIntValue(value: Any?): Int {
  var result = 1
  when (value) {
    is Int -> result = value * 1
    is Double -> result = value.toInt() * 1
    is Float -> result = value.toInt() * 1
    is Short -> result = value.toInt() * 1
    is Long -> result = value.toInt() * 1
  }
  return result
}

/**
 * Only text with the encryption marker is decrypted, and only when a dialogue id is given. A
 * failed decryption returns "", and null text returns "".
 */
fun decryptIfEncrypted(text: String?, dialogueId: String?): String {
  var result = text
  if (dialogueId != null && text != null && text.startsWith("[sEcr3T]")) {
    result = decryptMessage(text, dialogueId, showPerformanceLog = false)
  }
  return result ?: ""
}

/**
 * Character.getType returns an Int, so it is narrowed to a Byte to compare with the Byte category
 * constants.
 */
fun Char.isCombiningMark() = (Character.getType(this).toByte()).let { it == Character.COMBINING_SPACING_MARK ||
        it == Character.ENCLOSING_MARK ||
        it == Character.NON_SPACING_MARK }

/**
 * Expects an ArrayList. Any other input gives an empty list, or only the placeholder when a
 * context is given. A nested list element becomes the trusted-id list, and it affects only the
 * users that come after it.
 */
fun parseProfiles(users: Any, context: Context?, fId: String?, lidIds: List<String>?): List<SProfile> {
  val profiles = ArrayList<SProfile?>()
  var trustedIds: List<String?> = listOf()
  val ids = mutableListOf<String>()

  if (users is ArrayList<*>) {
    users.forEach { user ->
      if (user is List<*>) {
        trustedIds = user as MutableList<String?>
      } else if (user is ParseUser) {
        var profile: SProfile? = null
        try {
          val objectId = user.objectId
          profile = SProfile()
          profile.setObjectId(objectId)

          val isAdmin = user.getBoolean("isAdmin")

          if (user.has("isAdmin")) {
            profile.setIsAdmin(if (isAdmin) 1 else 0)
          }

          // Only one role is set, and the checks run in order: owner, then moderator, then admin.
          if (fId != null && objectId == fId) {
            profile.setOwner(true)
          } else if (lidIds != null && lidIds.contains(objectId)) {
            profile.setModerator(true)
          } else if (isAdmin) {
            profile.setAdmin(true)
          }

          if (user.has("showOnline")) {
            val online = user.getBoolean("showOnline")
            profile.setShowOnline(online)
          } else {
            // A user without "showOnline" counts as showing online.
            profile.setShowOnline(true)
          }

          profile.setTrusted(false)
          if (trustedIds.contains(objectId)) {
            profile.setTrusted(true)
          }

          profile.setUpdatedAt(user.updatedAt)

          if (user.has("age")) {
            val age = user.getInt("age")
            profile.setAge(age)
          }

          var av = if (user.has("avatar")) {
            user.getInt("avatar")
          } else 0

          // The premium avatar replaces the normal one only when the user has both fields and
          // isVIP is true.
          if (user.has("premiumAvatar") && user.has("isVIP")) {
            if (user.getBoolean("isVIP")) {
              av = user.getInt("premiumAvatar")
            }
          }
          profile.setAvatar(av)

          if (user.has("profileName")) {
            profile.setProfileName(user.getString("profileName"))
          }

          if (user.has("female")) {
            profile.setFemale(user.getBoolean("female"))
          }

          if (user.has("blessed")) {
            profile.setBlessed(if (user.getBoolean("blessed")) 1 else 0)
          }

          if (user.has("aboutMe")) {
            val aboutMe = user.getString("aboutMe") ?: "Hello \uD83D\uDC4B"
            profile.setAboutMe(aboutMe)
          }

          if (user.has("rating")) {
            // The profile rating is rating minus antiKarma.
            profile.setRating(user.getInt("rating") - user.getInt("antiKarma"))
          }

          profile.setUpdatedAt(user.updatedAt)

          if (user.has("minKarma")) {
            profile.setMinKarma(user.getInt("minKarma"))
          }

          if (user.has("accessories")) {
            val accessories = user.getList<String>("accessories")
            profile.setAccessories(accessories)
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }

        // Duplicates are dropped by user id, and the first one wins. If an exception stops the
        // fill, the partly filled profile is still added when it has an id.
        val profileId = profile?.getUserId()
        if (profileId != null && !ids.contains(profileId)) {
          ids.add(profileId)
          profiles.add(profile)
        }
      }
    }
  }

  if (context != null) {
    // Only when a context is given does an empty result become one placeholder profile with a
    // localized name.
    if (profiles.isEmpty()) {
      val profile = SProfile()
      profile.setProfileName(context.getString(R.string.active_female))
      profiles.add(profile)
    }
  }
  return profiles as List<SProfile>
}

fun fetchIpAddress(activity: Activity?, onIpAddress: (String) -> Unit) {
  IPUtils.getIpAddress(activity, object : CustomCallback() {
    // onSuccess carries the error text here. The finally block records the failure to Crashlytics
    // even when the cast to String fails, and onIpAddress is never called on this path.
    override fun onSuccess(ipError: Any) {
      try {
        FirebaseCrashlytics.getInstance().log(ipError as String)
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        FirebaseCrashlytics.getInstance().log("Failed to get ip address")
        FirebaseCrashlytics.getInstance().recordException(RegistrationException("Failed to get ip address"))
      }
    }

    override fun onFinished(result: Any) {
      // A result that is not a String is ignored without any report.
      if (result is String) {
        onIpAddress(result)
      }
    }
  })
}

fun replaceRestroomEmoji(name: String?): String? {
  var result = name;
  // Null passes through. Otherwise every occurrence of the first escaped character is replaced by
  // the second.
  if (name != null && name.contains("\uD83D\uDEBA")) {
    result = name.replace("\uD83D\uDEBA", "\uD83D\uDC69")
  }
  return result
}

/**
 * Reverses encryptBytes: bytes are read as UTF-8 text, decrypted, then Base64-decoded. If
 * Base64 decoding throws, the original bytes come back. A failed decryptMessage instead yields "",
 * which decodes to an empty array.
 */
fun decryptFileData(dialogueId: String, encryptedData: ByteArray, showPerformanceLog: Boolean = true): ByteArray {
  // The timing log comes after decoding, so it is written only when decryption and decoding both
  // succeed.
  val started = Date().time
  var decoded = encryptedData
  try {
    val encodedData = String(encryptedData, Charsets.UTF_8)
    val decrypted = decryptMessage(encodedData, dialogueId, false)
    decoded = Base64.decode(decrypted, Base64.DEFAULT)
    val elapsed = Date().time - started
    if (showPerformanceLog) logWithTag("file decrypt done in: $elapsed", "encryption_performance")
  } catch (e: Throwable) {
    e.printStackTrace()
  }
  return decoded
}

/**
 * Same as decryptFileData with performance logging turned on.
 */
fun decryptFile(dialogueId: String, encrypted: ByteArray) =
  decryptFileData(dialogueId, encrypted)

fun encryptBytes(dialogueId: String, content: ByteArray): ByteArray {
  val started = Date().time
  // Base64.DEFAULT inserts line breaks, and the DEFAULT decode in decryptFileData accepts them.
  // toByteArray uses UTF-8, which matches the UTF-8 read there.
  val data = Base64.encodeToString(content, Base64.DEFAULT)
  val encrypted = encryptText(data, dialogueId).toByteArray()
  val elapsed = Date().time - started
  logWithTag("file encrypt done in: ${elapsed}", "encryption_performance")
  return encrypted
}

fun encryptText(content: String, dialogueId: String): String {
  val started = Date().time
  // A missing key makes key!! throw. That exception, like any encrypt failure, is printed and
  // rethrown, so plaintext is never returned in place of ciphertext.
  val key = SecureStuff.getDialogueKey(dialogueId)
  var finalContent = content
  try {
    finalContent = EncryptionUtil.encrypt(key!!, finalContent)
  } catch (e: Exception) {
    e.printStackTrace()
    throw e
  }
  val message = "[sEcr3T]" + finalContent

  val elapsed = Date().time - started
  logWithTag("text encrypt done in: $elapsed", "encryption_performance")
  return message
}

fun decryptMessage(message: String, dialogueId: String, showPerformanceLog: Boolean): String {
  val started = Date().time
  // Unlike encryptText, any failure here, including a missing key, is caught and returns ""
  // instead of throwing.
  val key = SecureStuff.getDialogueKey(dialogueId)
  var finalStr = message
  if (finalStr.startsWith("[sEcr3T]")) {
    // Strips the 8-character "[sEcr3T]" prefix that encryptText adds. Text without the prefix
    // is passed to decrypt unchanged.
    finalStr = finalStr.substring(8, finalStr.length)
  }
  var finalDecrypted = ""
  try {
    finalDecrypted = EncryptionUtil.decrypt(key!!, finalStr)
  } catch (e: Exception) {
    e.printStackTrace()
  }
  val elapsed = Date().time - started
  if (showPerformanceLog) logWithTag("text decrypt done in: ${elapsed}", "encryption_performance")
  return finalDecrypted
}
