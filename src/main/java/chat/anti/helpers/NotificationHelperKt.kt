/*
 * Turns incoming chat messages into system notifications. processNotification runs on an IO
 * coroutine and decides whether to show a message, using the stored dialogue, a daily counter and
 * the ignored-dialogue list, then calls showNotification. showNotification rewrites placeholder
 * text, creates a channel per dialogue on O and later, and keeps recent entries in DBHelper to
 * build an inbox summary and drop exact repeats. It then builds the notification with tap and
 * delete intents and applies screen, preference and banned-word checks. postFilteredNotification
 * posts the result; with the spam filter on it admits one notification per dialogue until
 * startDeleteTimer reopens that dialogue 20 seconds later.
 */
@file:JvmName("NotificationHelperKt")

package chat.anti.helpers

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import chat.anti.InitializeHelper
import chat.anti.R
import chat.anti.activities.MainSliderActivity
import chat.anti.objects.NotificationObject
import chat.anti.repositories.PrefsRepository
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun hasNotificationPermission(context: Context): Boolean {
    return context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
}

/**
 * Posts a built notification, throttled per dialogue when the spam filter is on. Example with the
 * filter on and showNotificationOnCurrentChat false: two messages from one dialogue arrive within
 * 20 seconds. The first is posted and its id is passed to Utils.addIgnoredId. The second finds the
 * id in Utils.getOtherItems() and is dropped until onDeleteTimerExpired removes it.
 */
fun postFilteredNotification(
    dialogueId: String?,
    id: Int,
    notification: Notification?,
    notificationManager: NotificationManager,
    showNotificationOnCurrentChat: Boolean
) {
    val spamFilterEnabled = PrefsRepository.getInstance().isNotificationSpamFilterEnabled()
    logWithTag("received notification, spam filte renabled $spamFilterEnabled", "push_logging_antispam")
    if(showNotificationOnCurrentChat || !spamFilterEnabled) {
        logWithTag("showing private notification from dialogue $dialogueId", "push_logging_antispam")
        notificationManager.notify(id, notification)
    } else {
        if (Utils.getOtherItems().contains(dialogueId)) {
            logWithTag("notification list contains $dialogueId, not showing", "push_logging_antispam")
        } else {
            logWithTag(
                "showing notification from $dialogueId and adding to notification list",
                "push_logging_antispam"
            )
            Utils.addIgnoredId(dialogueId)
            notificationManager.notify(id, notification)
            startDeleteTimer(dialogueId)
        }
    }
}

fun requestNotificationPermission(activity: Activity) {
    if (hasNotificationPermission(activity)) {
        return
    }
    // POST_NOTIFICATIONS is a runtime permission only from API 33, the first level above S_V2, so
    // older devices are never prompted. The answer comes back to the activity with request code
    // 1001.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            1001
        )
    }
}

/**
 * Entry point for a pushed message. It decides on a background coroutine whether to show the
 * message, then forwards it to showNotification with no hat, isFlag false and showLoad as
 * alreadyListed. The call returns at once, and errors are only printed.
 */
fun processNotification(
    context: Context,
    dialogue: String?,
    text: String?,
    title: String?,
    color: Int,
    chatIsOnScreen: Boolean,
    ignorePrefs: Boolean,
    showNotificationOnCurrentChat: Boolean,
    isFriendRequest: Boolean = false
) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val db = DBHelper.getInstance(context)
            val dialogues = db.getDialogues(dialogue, null)
            var showLoad = false
            val status: Int
            var notShow: Boolean
            // status comes from the first stored dialogue; when nothing is stored, the message is
            // treated as status 0 and is provisionally shown.
            if (dialogues != null && dialogues.isNotEmpty()) {
                status = dialogues[0].status
                if (status == 0) {
                    // limit the number of notifications per day
                    val preferences = PrefsRepository.getInstance()
                    val lastNotified = preferences.getLastNotificationTime()
                    val now = Date().time
                    // The count resets once more than 24 hours (86,400,000 ms) have passed since
                    // the last counted notification. Example: a last notification 25 h ago gives
                    // count 0, so 1 is stored with the current time; 2 h ago with a stored count
                    // of 40 stores 41.
                    val count = if (now - lastNotified > 1000 * 60 * 60 * 24) 0 else preferences.getNotificationCount()
                    // Past the cap nothing is counted and notShow becomes false, but for status 0
                    // the check below replaces notShow.
                    if (count >= 9999) {
                        notShow = false
                    } else {
                        preferences.setNotificationCount(count + 1)
                        preferences.setLastNotificationTime(now)
                        notShow = true
                    }
                } else {
                    notShow = true
                }
            } else {
                notShow = true
                status = 0
            }
            // For status 0, including dialogues not stored locally, visibility depends only on
            // whether the dialogue is in Utils.getOtherItems().
            if (status == 0) {
                notShow = !Utils.getOtherItems().contains(dialogue)
            }
            // These two dialogue ids are shown whatever the checks above decided.
            if (dialogue == "hr24to7d" || dialogue == "d7andmore") {
                notShow = true
            }
            val curUser = Utils.getCurrentParseUser()

            if (dialogues != null && dialogues.isNotEmpty() && curUser != null) {
                val curUserId = curUser.objectId
                val chat = dialogues[0]
                val senderId = chat.founderId
                val partnerId = chat.guestId
                if (senderId != null) {
                    // The partner is whichever participant is not the current user: the guest when
                    // the current user founded the chat, otherwise the founder.
                    val dialoguePartnerId = if (senderId == curUserId) partnerId else senderId
                    if (Utils.dialoguePartners?.contains(dialoguePartnerId) == true) {
                        // Messages starting with this marker are hidden when the partner is in
                        // Utils.dialoguePartners. This runs after the fixed-id override, so it
                        // also applies to those two ids.
                        if (text?.startsWith("±>") == true) {
                            notShow = false
                        }
                    }
                }
            }

            val user = Utils.getCurrentParseUser()
            if (status == 1 && user != null) {
                val messages = db.getRecentMessages(dialogue, 50)
                val curUserId = user.objectId
                val hasMessagesFromMe = hasRecentMessageFrom(messages, curUserId)
                val foreignMessagesCount = messages.size
                // For status 1, showLoad becomes true when the dialogue is in
                // Utils.getOtherItems(). It is passed as alreadyListed, which posts without the
                // custom sound and vibration.
                showLoad = Utils.getOtherItems().contains(dialogue)
            }
            if (notShow) {
                logWithTag("processNotification: show", "push_logging")
                showNotification(
                    context,
                    title,
                    text,
                    dialogue,
                    color,
                    status,
                    null,
                    false,
                    showLoad,
                    chatIsOnScreen,
                    ignorePrefs,
                    showNotificationOnCurrentChat,
                    isFriendRequest = isFriendRequest
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Forwards every argument unchanged and leaves ignoreSpamFilter at its default false, so the
 * banned-word check still applies.
 */
fun showNotificationSimple(
    context: Context,
    title: String?,
    text: String?,
    dialogue: String?,
    color: Int,
    status: Int,
    hat: String?,
    isFlag: Boolean,
    alreadyListed: Boolean,
    chatIsOnScreen: Boolean,
    ignorePrefs: Boolean,
    showNotificationOnCurrentChat: Boolean,
    isFriendRequest: Boolean
) {
    showNotification(
        context,
        title,
        text,
        dialogue,
        color,
        status,
        hat,
        isFlag,
        alreadyListed,
        chatIsOnScreen,
        ignorePrefs,
        showNotificationOnCurrentChat,
        isFriendRequest = isFriendRequest
    )
}

/**
 * Builds and posts a notification on a new IO coroutine, returning before anything is shown; any
 * Throwable is printed. Null title, text and dialogue become empty strings.
 */
fun showNotification(
    context: Context,
    title: String?,
    rawText: String?,
    rawDialogue: String?,
    color: Int,
    status: Int,
    hat: String?,
    isFlag: Boolean,
    alreadyListed: Boolean,
    chatIsOnScreen: Boolean,
    ignorePrefs: Boolean,
    showNotificationOnCurrentChat: Boolean,
    ignoreSpamFilter: Boolean = false,
    isFriendRequest: Boolean
) {
    CoroutineScope(Dispatchers.IO).launch {
        val titleValue = title ?: ""
        val textValue = rawText ?: ""
        val dialogueValue = rawDialogue ?: ""
        var text = textValue.trim()
        val dialogue = dialogueValue.trim()
        val chatName = titleValue.trim()
        var shouldShow = true
        // Hidden-message and media placeholders are replaced by readable labels before the text is
        // compared, stored or shown; any other text passes through trimmed.
        text = if (text.contains("[sEcr3T]")) {
            context.getString(R.string.XXX)
        } else if (text == "[photo]") {
            "New Photo"
        } else if (text == "[video]") {
            "New Video"
        } else if (text.contains("[sticker=")) {
            "New Sticker"
        } else {
            text
        }

        val textCopy = text
        val dialogueCopy = dialogue

        try {
            // The dialogue id is the intent data, so a tap opens MainSliderActivity with that
            // chat. Because data takes part in PendingIntent matching, each dialogue gets its own
            // content intent despite request code 0, and FLAG_UPDATE_CURRENT refreshes its extras.
            val intent = Intent(null, Uri.parse(dialogue),
                context, MainSliderActivity::class.java)
            intent.putExtra("from_notification", true)
            intent.putExtra("isFriendRequest", isFriendRequest)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val contentIntent = createActivityPendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            try {
                // Each dialogue gets its own high-importance channel, with the untrimmed dialogue
                // as id and the untrimmed title as name. Re-creating an existing channel id is
                // allowed, and a failure here is printed without stopping the notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        dialogueValue,
                        titleValue,
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    notificationManager.createNotificationChannel(channel)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Text equal to this mask ends the method; nothing is stored or posted.
            if (textCopy != "*****") {
                //prepare bitmap
                var image: Bitmap? = null
                // color picks the large icon: 0 gives the generic profile icon, positive values a
                // built avatar, -1 the launcher icon and other negatives none. A non-null hat then
                // replaces it with the generic icon. A low-memory decoding failure leaves the icon
                // unset.
                if (color == 0) {
                    try {
                        image = BitmapFactory.decodeResource(context.resources, R.drawable.ic_profile_gender_icon)
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                    }
                } else if (color > 0) {
                    try {
                        image = buildAvatarBitmap(color, null, context, 0.25f, 1, null)
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                    }
                } else if (color == -1) {
                    image = BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
                }
                if (hat != null) {
                    try {
                        image = BitmapFactory.decodeResource(context.resources, R.drawable.ic_profile_gender_icon)
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                    }
                }
                val debugLogging = Utils.debugLogging
                var notificationState: String? = Utils.currentScreen
                val currentDialogueId: String? = Utils.getCurrentChatId()

                // make unique id to be able to cancel notification without removing others
                var id = getNotificationId(dialogueCopy)

                //display current dialogue previous notifications
                var hiddenNotificationObjects = 0
                val notificationStyle = NotificationCompat.InboxStyle()
                notificationStyle.setBigContentTitle(chatName)
                val db = DBHelper.getInstance(context)
                run {
                    val recentNotifications = db.getNotificationObjects(dialogueCopy)
                    var maxShownMessages = 5
                    // Lists up to five stored lines. The post-decrement compares 5, 4, 3, 2 and 1
                    // before hiding starts, so with eight stored entries five lines are added and
                    // three are counted as hidden. id is also read from each entry, so when
                    // entries exist the last one's value replaces the one from getNotificationId.
                    for (no in recentNotifications) {
                        val text1 = no.text
                        id = no.color
                        if (maxShownMessages-- < 1) {
                            hiddenNotificationObjects++
                        } else {
                            notificationStyle.addLine(text1)
                        }
                    }

                    //check if such notification was recently added
                    var insertNotification = true
                    // An entry with the same text, title and dialogue means this exact message was
                    // already notified. It is not stored again, and it is not shown unless a later
                    // override forces it.
                    for (no in recentNotifications) {
                        if (textCopy == no.text && chatName == no.title
                            && dialogueCopy == no.dialogueId
                        ) {
                            shouldShow = false
                            insertNotification = false
                        }
                    }
                    val no = NotificationObject(chatName, textCopy, dialogueCopy, id, Date().time)
                    if (insertNotification) {
                        db.insertNotification(no)
                    }
                }
                // With hidden entries the summary reads, for example, "+3 more" and the new text
                // is not added as a line; otherwise the new text becomes the last line. The inbox
                // style is attached only by the pre-O builder.
                if (hiddenNotificationObjects != 0) {
                    notificationStyle.setSummaryText("+$hiddenNotificationObjects more")
                } else {
                    notificationStyle.addLine(textCopy)
                }

                // Build the notification.
                var notification: android.app.Notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val builder = Notification.Builder(context, dialogueValue)
                    if (image != null) {
                        builder.setLargeIcon(image)
                    }
                    builder.setSmallIcon(R.mipmap.ic_launcher)
                    builder.setContentTitle(chatName)
                    builder.setContentText(textCopy)
                    builder.setAutoCancel(true)
                    builder.setGroup(dialogueCopy)
                    if (!alreadyListed) {
                        // Sound and vibration are set only when alreadyListed is false, so repeat
                        // alerts for a listed dialogue are posted without them.
                        builder.setSound(Uri.parse("android.resource://" + context.packageName + "/" + R.raw.msg))
                        builder.setDefaults(Notification.DEFAULT_VIBRATE)
                    }
                    builder.setContentIntent(contentIntent)

                    //creating intent to execute when notification is deleted
                    val deleteIntent = Intent(context, NotificationDeleteListener::class.java)
                    deleteIntent.putExtra("dialogue", dialogueCopy)
                    // Setting the action to the id makes each delete intent distinct, so
                    // dismissing one notification reports its own dialogue to
                    // NotificationDeleteListener instead of reusing another notification's
                    // PendingIntent.
                    deleteIntent.action = id.toString()
                    val pendingDeleteIntent = createBroadcastPendingIntent(context, id, deleteIntent, 0)
                    builder.setDeleteIntent(pendingDeleteIntent)
                    notification = builder.build()
                } else {
                    val builder = NotificationCompat.Builder(context)
                    if (image != null) {
                        builder.setLargeIcon(image)
                    }
                    builder.setSmallIcon(R.mipmap.ic_launcher)
                    builder.setContentTitle(chatName)
                    builder.setContentText(textCopy)
                    builder.setAutoCancel(true)
                    builder.setGroup(dialogueCopy)
                    builder.setStyle(notificationStyle)
                    builder.priority = NotificationCompat.PRIORITY_HIGH
                    if (!alreadyListed) {
                        builder.setSound(Uri.parse("android.resource://" + context.packageName + "/" + R.raw.msg))
                        builder.setDefaults(Notification.DEFAULT_VIBRATE)
                    }
                    builder.setContentIntent(contentIntent)

                    //creating intent to execute when notification is deleted
                    val deleteIntent = Intent(context, NotificationDeleteListener::class.java)
                    deleteIntent.putExtra("dialogue", dialogueCopy)
                    deleteIntent.action = id.toString()
                    val pendingDeleteIntent = createBroadcastPendingIntent(context, id, deleteIntent, 0)
                    builder.setDeleteIntent(pendingDeleteIntent)
                    notification = builder.build()
                }

                //fetch the dialogue if it is not stored yet
                if (dialogueCopy != "") {
                    try {

                        // One second later, a dialogue that is still absent from the local
                        // database is fetched through Utils.fetchDialogue.
                        CoroutineScope(Dispatchers.IO).launch {
                            delay(1000L)
                            val chats = db.getDialogues(dialogueCopy, null)
                            if (chats == null || chats.isEmpty()) {
                                Utils.fetchDialogue(
                                    dialogueCopy, context, true, null
                                )
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                //disable some conditions
                if(notificationState == null) notificationState = "login"
                if(debugLogging && chatIsOnScreen) shouldShow = false
                val showNotifications = PrefsRepository.getInstance().areNotificationsEnabled()
                if(debugLogging && notificationState == "chat" && currentDialogueId != null && currentDialogueId == dialogueCopy) shouldShow = false
                if(notificationState == "login" || notificationState.startsWith("register") || notificationState == "pass_recover") shouldShow = false
                if(!showNotifications) shouldShow = false
                if(!InitializeHelper.isInitialized && !InitializeHelper.isConfigured) shouldShow = false
                if(dialogueCopy == "") shouldShow = true
                if(ignorePrefs) shouldShow = true

                // if spam filter is on
                val spamFilterEnabled = PrefsRepository.getInstance().isNotificationSpamFilterEnabled()
                // This still applies after the forced-show overrides. The result of
                // stripFilteredWords is judged by length: if it shortened the title or the text, a
                // banned word was present and nothing is posted.
                if (!ignoreSpamFilter && spamFilterEnabled) {
                    // do not display notification if banned word is in
                    val filteredChatName = Utils.stripFilteredWords(chatName)
                    if(chatName.length > filteredChatName.length) shouldShow = false
                    val filteredText = Utils.stripFilteredWords(textCopy)
                    if(textCopy.length > filteredText.length) shouldShow = false
                }

                //display notification
                if (shouldShow) postFilteredNotification(rawDialogue, id, notification, notificationManager, showNotificationOnCurrentChat)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}

private fun startDeleteTimer(dialogueId: String?) {
    val runnable = Runnable { onDeleteTimerExpired(dialogueId) }
    // The runnable is posted on the main looper, so it runs on the main thread even when started
    // from an IO coroutine; 20000 ms is the 20-second throttle window.
    Handler(Looper.getMainLooper()).postDelayed(runnable, 20000)
    logWithTag("started delete timer for dialogue $dialogueId", "push_logging_antispam")
}

private fun onDeleteTimerExpired(dialogueId: String?) {
    logWithTag("delete timer finishes, clearing notifications for dialogue $dialogueId", "push_logging_antispam")
    // Reopens the dialogue for notifications by passing it to Utils.removeIgnoredId.
    Utils.removeIgnoredId(dialogueId)
}
