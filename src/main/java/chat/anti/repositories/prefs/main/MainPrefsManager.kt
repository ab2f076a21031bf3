/*
 * Gives typed access to the main preferences file, with each property mapped to one fixed key and
 * its own default for when the key is absent. Lists are stored as single comma-joined strings and
 * the group-open map as Gson JSON, so their setters rewrite the whole value. List and counter
 * setters are private or wrapped by add, remove, increment and reset helpers, which read the
 * current value through the getter and write back the changed one. All writes go through
 * PrefsManager's put and edit helpers.
 */
package chat.anti.repositories.prefs.main

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MainPrefsManager(preferences: SharedPreferences)
    : PrefsManager(preferences), IMainPrefsManager {

    /**
     * Used only to read and write the groupOpens JSON.
     */
    private val gson = Gson()

    val country: String
        get() = preferences.getString("country", "") ?: ""

    val isTestcase: Boolean
        get() = preferences.getBoolean("testcase", false)

    /**
     * Entries must not contain commas, since the list is joined and split on ','. A missing key
     * gives an empty list.
     */
    var accounts: List<String>
        get() = preferences.getString("accounts", null)?.split(',') ?: emptyList()
        private set(value) {
            preferences.put("accounts", value.joinToString(separator = ","))
        }

    var subscribedPushChannels: List<String>
        get() = preferences.getString("subscribed_push_channels_list", "")?.split(',') ?: emptyList()
        private set(value) {
            preferences.put("subscribed_push_channels_list", value.joinToString(separator = ","))
        }

    var seenSpExpiredAlert: Int
        get() = preferences.getInt("seenSPexpiredAlert", 0)
        private set(value) {
            preferences.put("seenSPexpiredAlert", value)
        }

    var ageChanged: Long
        get() = preferences.getLong("age_changed", 0L)
        set(value) {
            preferences.put("age_changed", value)
        }

    var retentionNotificationUnregistered: Int
        get() = preferences.getInt("retention_notification_unregistered", 0)
        set(value) {
            preferences.put("retention_notification_unregistered", value)
        }

    var isShowDesignSwitcher: Boolean
        get() = preferences.getBoolean("show_design_switcher", false)
        set(value) {
            preferences.put("show_design_switcher", value)
        }

    var retnotTitle: String
        get() = preferences.getString("retnot_title", "") ?: ""
        set(value) {
            preferences.put("retnot_title", value)
        }

    var isFirstNameClick: Boolean
        get() = preferences.getBoolean("firstNameClick", false)
        set(value) {
            preferences.put("firstNameClick", value)
        }

    var themeToggle: String?
        get() = preferences.getString("theme_toggle", null)
        set(value) {
            // Setting null is ignored, so the previously stored toggle stays.
            if (value != null) {
                preferences.put("theme_toggle", value)
            }
        }

    var isUseNewDesign: Boolean
        get() = preferences.getBoolean("use_new_design", false)
        set(value) {
            preferences.put("use_new_design", value)
        }

    var groupOpens: Map<*, *>
        get() {
            // Blank or missing values become null, which Gson turns into a null result. That
            // result, and any parse exception, fall back to a new empty LinkedHashMap.
            val json: String? = preferences.getString("group_opens", "")
                    ?.takeUnless { it.isBlank() }
            return try {
                gson.fromJson<Map<*, *>>(json, object : TypeToken<Map<String, Boolean>>() {}.type)
            } catch (e: Exception) {
                null
            } ?: LinkedHashMap<String, Boolean>()
        }
        set(value) {
            preferences.put("group_opens", gson.toJson(value))
        }

    var lastDialogueTimeConstraint: Long
        get() = preferences.getLong("last_dialogue_timeconstraint", 0L)
        set(value) {
            preferences.put("last_dialogue_timeconstraint", value)
        }

    var isSeenOnboarding: Boolean
        get() = preferences.getBoolean("seen_onboarding", false)
        set(value) {
            preferences.put("seen_onboarding", value)
        }

    var lastPvFetch: Long
        get() = preferences.getLong("lastPVfetch", 0L)
        set(value) {
            preferences.put("lastPVfetch", value)
        }

    var lastSentDesignVariant: String?
        get() = preferences.getString("last_sent_design_variant", null)
        set(value) {
            // A null value is stored as "", so after setting null the getter returns "" rather
            // than null.
            preferences.put("last_sent_design_variant", value ?: "")
        }

    var launch: Int
        get() = preferences.getInt("launch", 0)
        set(value) {
            preferences.put("launch", value)
        }

    var showSuperButton: Boolean
        get() = preferences.getBoolean("show_super_button", true)
        set(value) {
            preferences.put("show_super_button", value)
        }

    var retnotHours: Long
        get() = preferences.getLong("retnot_hours", 0)
        set(value) {
            preferences.put("retnot_hours", value)
        }

    var retnotType: String
        get() = preferences.getString("retnot_type", "") ?: ""
        set(value) {
            preferences.put("retnot_type", value)
        }

    fun addAccount(newAcc: String) {
        // Duplicates are skipped. The += builds a new list and goes through the private setter, so
        // "a,b" plus "c" is stored as "a,b,c", while adding "b" again writes nothing.
        if (newAcc !in accounts) accounts += newAcc
    }

    fun addPushChannel(channel: String) {
        if (channel !in subscribedPushChannels) subscribedPushChannels += channel
    }

    override fun setCountry(value: String) {
        preferences.put("country", value)
    }

    fun incrementLaunch() {
        // Reads the stored count through the getter and writes back one more, so a stored 4
        // becomes 5.
        launch++
    }

    fun incrementRetnotShown() {
        retnotShown++
    }

    fun incrementRetentionNotificationUnregistered() {
        retentionNotificationUnregistered++
    }

    fun incrementSeenSpExpiredAlert() {
        seenSpExpiredAlert++
    }

    fun resetSeenSpExpiredAlert() {
        // seenSpExpiredAlert has a private setter, and inside the class only this reset and the
        // increment change it.
        seenSpExpiredAlert = 0
    }

    fun setAvatar(value: Int) {
        preferences.put("avatar", value)
    }

    fun setLanguage(value: String) {
        preferences.put("language", value)
    }

    fun setDefaultValues() {
        // Resets the rating, referral and launch-count keys in one edit call. forceAutoLogin is
        // the only key here set to true.
        preferences.edit(
                "rated" to false,
                "hideRef" to false,
                "forceAutoLogin" to true,
                "launch" to 0,
                "app_rate_show_count" to 0,
                "app_rate_last_show" to 0,
        )
    }

    fun removePushChannel(channel: String) {
        // Removes the first matching entry and rewrites the joined string. A channel not in the
        // list leaves preferences untouched.
        if (channel in subscribedPushChannels) subscribedPushChannels -= channel
    }

    fun setLastRun(value: Long) {
        preferences.put("last_run", value)
    }

    fun setSentSms(value: Int) {
        // A negative count throws IllegalArgumentException before anything is written.
        require(value >= 0)
        preferences.put("sentSms", value)
    }

    fun isSubscribedToPushChannel(channel: String): Boolean {
        // Membership is exact string equality against the split entries.
        return channel in subscribedPushChannels
    }

    var retnotShown: Int
        get() = preferences.getInt("retnot_shown", 0)
        set(value) {
            preferences.put("retnot_shown", value)
        }

    var isKnowsLoveCost: Boolean
        get() = preferences.getBoolean("knows_love_cost", false)
        set(value) {
            preferences.put("knows_love_cost", value)
        }

    var retnotMessage: String
        get() = preferences.getString("retnot_message", "") ?: ""
        set(value) {
            preferences.put("retnot_message", value)
        }

    var isEnableNotificationSpamFilter: Boolean
        get() = preferences.getBoolean("enable_notificataion_spam_filter", false)
        set(value) {
            preferences.put("enable_notificataion_spam_filter", value)
        }

}
