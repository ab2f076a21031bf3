package chat.anti.repositories

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import chat.anti.MainApplication
import chat.anti.conversation.model.ChatTrackingState
import chat.anti.objects.SignupMethod
import chat.anti.repositories.prefs.PrefsManager
import chat.anti.repositories.prefs.accs.AccessoriesPrefsManager
import chat.anti.repositories.prefs.accs.IAccessoriesPrefsManager
import chat.anti.repositories.prefs.eula.EULAPrefsManager
import chat.anti.repositories.prefs.eula.IEULAPrefsManager
import chat.anti.repositories.prefs.main.IMainPrefsManager
import chat.anti.repositories.prefs.main.MainPrefsManager
import chat.anti.repositories.prefs.rate.IRatePrefsManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The app's stored settings and state. Main values live in "prefs" (through MainPrefsManager and
 * EULAPrefsManager), accessories versions in "accDbPrefs" and the per-version rate prompt state in
 * "ratePreferences" (wiped by getRatePrefs when the saved app version changes).
 */
class PrefsRepository private constructor(
        private val context: Context,
        private val mainPrefs: MainPrefsManager,
        eulaPrefs: EULAPrefsManager,
        accessoriesPrefs: AccessoriesPrefsManager,
) : PrefsManager(getPrefs(context)),
        IMainPrefsManager by mainPrefs,
        IEULAPrefsManager by eulaPrefs,
        IAccessoriesPrefsManager by accessoriesPrefs,
        IRatePrefsManager {

    constructor(context: Context) : this(
            context.applicationContext,
            MainPrefsManager(getPrefs(context)),
            EULAPrefsManager(getPrefs(context)),
            AccessoriesPrefsManager(getAccDbPrefs(context)),
    )

    private val gson = Gson()

    /**
     * Opened on each use, so a wipe after a version change is applied before the read.
     */
    private val ratePrefs get() = RatePrefs(getRatePrefs(context))

    private class RatePrefs(prefs: android.content.SharedPreferences) : PrefsManager(prefs) {
        fun getBoolean(key: String) = preferences.getBoolean(key, false)
        fun setBoolean(key: String, value: Boolean) = preferences.put(key, value)
        fun getString(key: String): String? = preferences.getString(key, null)
        fun setString(key: String, value: String) = preferences.put(key, value)
    }

    // ---------- rate prompt ----------

    /**
     * "rated" is also the key that MainPrefsManager.setDefaultValues resets.
     */
    override fun hasRatedPositive(): Boolean = preferences.getBoolean("rated", false)

    override fun setAppRated(value: Boolean) {
        preferences.put("rated", value)
    }

    override fun setAppRateDeclined(value: Boolean) {
        preferences.put("rated_negative", value)
    }

    override fun wasRateShown(): Boolean = ratePrefs.getBoolean("rate_shown")

    /**
     * Marks the prompt as shown for this app version and counts it in "app_rate_show_count",
     * with the time in "app_rate_last_show" (the keys MainPrefsManager.setDefaultValues resets).
     */
    override fun markRateShown() {
        ratePrefs.setBoolean("rate_shown", true)
        preferences.edit(
                "app_rate_show_count" to getRateCounter() + 1,
                "app_rate_last_show" to System.currentTimeMillis(),
        )
    }

    override fun isRateShownInMain(): Boolean = ratePrefs.getBoolean("rate_shown_in_main")

    override fun markRateShownInMain() {
        setRateShownInMain(true)
    }

    override fun setRateShownInMain(value: Boolean) {
        ratePrefs.setBoolean("rate_shown_in_main", value)
    }

    override fun getRateCounter(): Int = preferences.getInt("app_rate_show_count", 0)

    /**
     * App launches counted by MainPrefsManager.incrementLaunch under "launch".
     */
    override fun getLaunchTimes(): Int = mainPrefs.launch

    /**
     * Launches needed before the next prompt in main: the step for the number of prompts shown so
     * far, the last step once all are used.
     */
    override fun getLaunchTarget(): Int = LAUNCH_TARGETS[getRateCounter().coerceAtMost(LAUNCH_TARGETS.lastIndex)]

    /**
     * After the user declined to rate, launches no longer trigger the prompt.
     */
    override fun areLaunchTargetsOff(): Boolean = preferences.getBoolean("rated_negative", false)

    override fun isSessionAlive(): Boolean = ratePrefs.getBoolean("session_alive")

    override fun setSessionAlive(value: Boolean) {
        ratePrefs.setBoolean("session_alive", value)
    }

    override fun loadChatTrackingState(dialogueId: String): ChatTrackingState? =
            ratePrefs.getString("chat_tracking_$dialogueId")?.let { gson.fromJson(it, ChatTrackingState::class.java) }

    override fun saveChatTrackingState(dialogueId: String, state: ChatTrackingState) {
        ratePrefs.setString("chat_tracking_$dialogueId", gson.toJson(state))
    }

    // ---------- retention notifications ----------

    fun getInstallDate(): Long = preferences.getLong("install_date", 0L)

    fun setInstallDate(value: Long) {
        preferences.put("install_date", value)
    }

    /**
     * The stored JSON object, e.g. {"group_names":[{"name":"chat","count":2.0}]}; numbers read back
     * as Double. Empty when nothing is stored.
     */
    fun getNotificationPrefs(): MutableMap<String, Any> {
        val json = preferences.getString("notification_prefs", null) ?: return LinkedHashMap()
        return gson.fromJson(json, object : TypeToken<LinkedHashMap<String, Any>>() {}.type)
    }

    fun setNotificationPrefs(value: Map<String, Any>) {
        preferences.put("notification_prefs", gson.toJson(value))
    }

    fun getRetentionCount(): Int = mainPrefs.retnotShown

    fun increaseRetentionCount() {
        mainPrefs.incrementRetnotShown()
    }

    fun resetRetentionCount() {
        mainPrefs.retnotShown = 0
    }

    /**
     * Forgets the scheduled notification and the count of shown ones.
     */
    fun resetRetentionState() {
        mainPrefs.retnotShown = 0
        mainPrefs.retnotMessage = ""
        mainPrefs.retnotTitle = ""
        mainPrefs.retnotType = ""
        mainPrefs.retnotHours = 0L
    }

    fun getScheduledMessage(): String = mainPrefs.retnotMessage

    fun setScheduledMessage(value: String) {
        mainPrefs.retnotMessage = value
    }

    fun getScheduledTitle(): String = mainPrefs.retnotTitle

    fun setScheduledTitle(value: String) {
        mainPrefs.retnotTitle = value
    }

    fun getScheduledType(): String = mainPrefs.retnotType

    fun setScheduledType(value: String) {
        mainPrefs.retnotType = value
    }

    fun getScheduledHours(): Long = mainPrefs.retnotHours

    fun setScheduledHours(value: Long) {
        mainPrefs.retnotHours = value
    }

    /**
     * Opens of a retention notification by a user who has not registered yet.
     */
    fun getRetentionNotificationCount(): Int = mainPrefs.retentionNotificationUnregistered

    fun countRetentionNotificationOpen() {
        mainPrefs.incrementRetentionNotificationUnregistered()
    }

    // ---------- notifications ----------

    fun getNotificationCount(): Int = preferences.getInt("dialogue_notifications", 0)

    fun setNotificationCount(value: Int) {
        preferences.put("dialogue_notifications", value)
    }

    fun getLastNotificationTime(): Long = preferences.getLong("dialogue_notifications_date", 0L)

    fun setLastNotificationTime(value: Long) {
        preferences.put("dialogue_notifications_date", value)
    }

    fun areNotificationsEnabled(): Boolean = preferences.getBoolean("notifications_enabled", true)

    fun isNotificationSpamFilterEnabled(): Boolean = mainPrefs.isEnableNotificationSpamFilter

    fun setNotificationSpamFilterEnabled(value: Boolean) {
        mainPrefs.isEnableNotificationSpamFilter = value
    }

    fun getNotificationGroups(): List<String> =
            preferences.getStringSet("notification_groups", null)?.toList() ?: emptyList()

    fun addNotificationGroup(title: String) {
        preferences.put("notification_groups", getNotificationGroups().toSet() + title)
    }

    fun removeNotificationGroup(title: String) {
        preferences.put("notification_groups", getNotificationGroups().toSet() - title)
    }

    // ---------- login and registration ----------

    fun isLoggedIn(): Boolean = preferences.getBoolean("logged_in", false)

    fun setLoggedIn(value: Boolean) {
        preferences.put("logged_in", value)
    }

    fun setLoggedInNotSubscribed(value: Boolean) {
        preferences.put("logged_in_not_subscribed", value)
    }

    fun setUserId(value: String) {
        preferences.put("user_id", value)
    }

    fun getUsername(): String = preferences.getString("username", "") ?: ""

    fun setUsername(value: String) {
        preferences.put("username", value)
    }

    fun setChatUsername(value: String) {
        preferences.put("chat_username", value)
    }

    /**
     * The name last used to log in, read back by getLastLogin.
     */
    fun setLoginUsername(value: String) {
        preferences.put("last_login", value)
    }

    fun getLastLogin(): String = preferences.getString("last_login", "") ?: ""

    fun getPassword(): String = preferences.getString("password", "") ?: ""

    fun setPassword(value: String) {
        preferences.put("password", value)
    }

    fun hasSavedLogin(): Boolean = getUsername().isNotEmpty() && getPassword().isNotEmpty()

    /**
     * Adds the name to the accounts used on this device (MainPrefsManager.accounts).
     */
    fun rememberUsername(username: String) {
        mainPrefs.addAccount(username)
    }

    fun getSavedUsernames(): List<String> = mainPrefs.accounts

    /**
     * The names offered at sign-up are the accounts already used on this device.
     */
    fun getSuggestedUsernames(): List<String> = mainPrefs.accounts

    fun setFailedLoginAttempts(value: Int) {
        preferences.put("failed_login_attempts", value)
    }

    fun getLastPhone(): String = preferences.getString("last_phone", "") ?: ""

    fun getValidationToken(): String = preferences.getString("validation_token", "") ?: ""

    fun setValidationToken(value: String) {
        preferences.put("validation_token", value)
    }

    fun getLastCodeRequestTime(): Long = preferences.getLong("last_code_request_time", 0L)

    fun setLastCodeRequestTime(value: Long) {
        preferences.put("last_code_request_time", value)
    }

    /**
     * The country code looked up for this device. setCountry, setSavedCountryKey and setLastQuery
     * all store it under MainPrefsManager's "country"; the getters below all read it.
     */
    fun setLastQuery(value: String) {
        mainPrefs.setCountry(value)
    }

    fun setSavedCountryKey(value: String) {
        mainPrefs.setCountry(value)
    }

    fun getLastCountry(): String = mainPrefs.country

    fun getSavedCountry(): String = mainPrefs.country

    fun getSavedCountryCode(): String = mainPrefs.country

    fun getSavedCountryKey(): String = mainPrefs.country

    fun isPhoneConfirmed(): Boolean = preferences.getBoolean("phone_saved", false)

    fun setPhoneSaved(value: Boolean) {
        preferences.put("phone_saved", value)
    }

    fun setPhoneStepDone(value: Boolean) {
        preferences.put("phone_step_done", value)
    }

    fun isProfileCompleted(): Boolean = preferences.getBoolean("registration_done", false)

    fun setRegistrationDone(value: Boolean) {
        preferences.put("registration_done", value)
    }

    /**
     * Age and gender are saved together in one registration step.
     */
    fun isGenderSelected(): Boolean = preferences.getBoolean("age_step_done", false)

    fun isAgeSelected(): Boolean = preferences.getBoolean("age_step_done", false)

    fun setAgeStepDone(value: Boolean) {
        preferences.put("age_step_done", value)
    }

    /**
     * Whether a sign-up method has been chosen on this device.
     */
    fun readSignupFlag(): Boolean = preferences.contains("signup_method")

    /**
     * The chosen sign-up method, stored by name; null before one is chosen.
     */
    fun getSignupMethod(): SignupMethod? =
            preferences.getString("signup_method", null)?.let { SignupMethod.valueOf(it) }

    fun setSignupMethod(method: SignupMethod) {
        preferences.put("signup_method", method.name)
    }

    /**
     * Set when a relogin with the stored credentials is wanted ("forceAutoLogin", which
     * MainPrefsManager.setDefaultValues turns on).
     */
    fun needsRelogin(): Boolean = preferences.getBoolean("forceAutoLogin", false)

    fun setAutoLogin(value: Boolean) {
        preferences.put("forceAutoLogin", value)
    }

    fun setRegistrationPending(value: Boolean) {
        preferences.put("registration_pending", value)
    }

    fun setFirstScreenFinished(value: Boolean) {
        preferences.put("first_screen_finished", value)
    }

    fun setRegFourCompleted(value: Boolean) {
        preferences.put("reg_four_completed", value)
    }

    fun setRegFiveCompleted(value: Boolean) {
        preferences.put("reg_five_completed", value)
    }

    fun setEmailSaved(value: Boolean) {
        preferences.put("email_saved", value)
    }

    fun setUserDataSaved(value: Boolean) {
        preferences.put("user_data_saved", value)
    }

    fun setEmail(value: String) {
        preferences.put("email", value)
    }

    fun setFemale(value: Boolean) {
        preferences.put("female", value)
    }

    fun setAvatar(value: Int) {
        mainPrefs.setAvatar(value)
    }

    /**
     * The invite link taken from the clipboard at sign-up is sent as the referrer when the
     * registration completes.
     */
    fun setInviteLink(value: String) {
        preferences.put("invite_link", value)
    }

    fun getReferrer(): String = preferences.getString("invite_link", "") ?: ""

    fun setSelectedId(value: String) {
        preferences.put("selected_id", value)
    }

    fun setLastMails(value: Int) {
        preferences.put("last_mails", value)
    }

    fun setChatPaused(value: Boolean) {
        preferences.put("chat_paused", value)
    }

    fun setVerified(value: Boolean) {
        preferences.put("verified", value)
    }

    fun setProfileLoaded(value: Boolean) {
        preferences.put("profile_loaded", value)
    }

    fun setLogoutDialogShown(value: Boolean) {
        preferences.put("logout_dialog_shown", value)
    }

    fun setVipExpired(value: Boolean) {
        preferences.put("vip_expired", value)
    }

    /**
     * Clears the flags that belong to the previous session's user and the relogin request.
     */
    fun onUserLoggedIn() {
        preferences.edit(
                "registration_pending" to false,
                "logout_dialog_shown" to false,
                "vip_expired" to false,
                "forceAutoLogin" to false,
        )
    }

    // ---------- app and screens ----------

    /**
     * Called after an app update: resets the rate and launch state (setDefaultValues) and saves
     * this build's version code, which getRatePrefs compares against.
     */
    fun onAppUpgraded() {
        mainPrefs.setDefaultValues()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        preferences.put("saved_version", PackageInfoCompat.getLongVersionCode(packageInfo).toInt())
    }

    fun onConversationOpened() {
        preferences.put("conversation_open", preferences.getInt("conversation_open", 0) + 1)
    }

    /**
     * The theme label saved by setThemeName (MainPrefsManager.themeToggle), "" when none is saved.
     */
    fun getTheme(): String = mainPrefs.themeToggle ?: ""

    fun getThemeName(): String? = mainPrefs.themeToggle

    fun setThemeName(value: String) {
        mainPrefs.themeToggle = value
    }

    fun getListTheme(): String? = mainPrefs.themeToggle

    fun isDarkMode(): Boolean {
        val dark = context.resources.getIdentifier("dark", "string", context.packageName)
        return dark != 0 && context.getString(dark) == mainPrefs.themeToggle
    }

    fun isSliderEnabled(): Boolean = preferences.getBoolean("slider_enabled", true)

    /**
     * Dialogues are fetched from the server at most once per DIALOGUE_FETCH_INTERVAL.
     */
    fun isDialogueFetchAllowed(): Boolean =
            System.currentTimeMillis() - mainPrefs.lastDialogueTimeConstraint >= DIALOGUE_FETCH_INTERVAL

    fun setLastDialogueFetchTime(value: Long) {
        mainPrefs.lastDialogueTimeConstraint = value
    }

    /**
     * The time of the last dialogue fetch from the server; the current time before the first one.
     */
    fun getLastUpdateTime(): Long =
            mainPrefs.lastDialogueTimeConstraint.takeIf { it > 0L } ?: System.currentTimeMillis()

    fun getServerTime(): Long = getLastUpdateTime()

    fun getLastProfileUpdateTime(): Long = mainPrefs.lastPvFetch

    fun setLastProfileUpdateTime(value: Long) {
        mainPrefs.lastPvFetch = value
    }

    fun getLastCacheCleanupTime(): Long = preferences.getLong("last_cache_cleanup", 0L)

    fun setLastCacheCleanupTime(value: Long) {
        preferences.put("last_cache_cleanup", value)
    }

    fun isSavedHistoryEnabled(): Boolean = preferences.getBoolean("saved_history", false)

    fun restrictMediaToAllowedUsers(): Boolean = preferences.getBoolean("only_allowed_photos", false)

    fun shouldShowExactPhotoTime(): Boolean = preferences.getBoolean("show_exact_photo_time", false)

    fun setShowExactPhotoTime(value: Boolean) {
        preferences.put("show_exact_photo_time", value)
    }

    /**
     * The notice that a like costs karma (MainPrefsManager.isKnowsLoveCost).
     */
    fun hasAcceptedLikeNotice(): Boolean = mainPrefs.isKnowsLoveCost

    fun setLikeNoticeAccepted(value: Boolean) {
        mainPrefs.isKnowsLoveCost = value
    }

    fun resetSendErrors() {
        preferences.put("send_errors", 0)
    }

    fun setChatMode(value: Int) {
        preferences.put("chat_mode", value)
    }

    fun isForcedDesignTester(): Boolean = mainPrefs.isTestcase

    fun getSelectedDesign(): Boolean = mainPrefs.isUseNewDesign

    fun setSelectedDesign(value: Boolean) {
        mainPrefs.isUseNewDesign = value
    }

    fun getSentDesign(): String? = mainPrefs.lastSentDesignVariant

    fun setSentDesign(value: String) {
        mainPrefs.lastSentDesignVariant = value
    }

    companion object {
        private val LAUNCH_TARGETS = intArrayOf(5, 10, 20)
        private const val DIALOGUE_FETCH_INTERVAL = 5_000L

        @Volatile
        private var instance: PrefsRepository? = null

        /**
         * The repository over the running application's context.
         */
        @JvmStatic
        fun getInstance(): PrefsRepository {
            val context = MainApplication.getContext()
            return instance?.takeIf { it.context === context } ?: synchronized(this) {
                instance?.takeIf { it.context === context } ?: PrefsRepository(context).also { instance = it }
            }
        }
    }
}
