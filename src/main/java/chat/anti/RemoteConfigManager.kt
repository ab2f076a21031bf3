package chat.anti

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import chat.anti.helpers.abtest.GalleryTestIteration
import chat.anti.helpers.video.VideoConfig
import chat.anti.objects.AppRateConfig
import com.parse.ParseConfig
import com.parse.ParseException

/**
 * Feature flags and settings from the backend's config (ParseConfig), read under the names of
 * [Keys]. A value set through [setValue] (the debug menu) overrides the backend's value until
 * [reset]; overrides are stored, so they survive a restart. A key neither the backend nor an
 * override sets has the default given here.
 */
class RemoteConfigManager private constructor(context: Context) {

    /**
     * The config keys, named as on the backend.
     */
    enum class Keys {
        eulaEnabled,
        eulaRequiredForGoogle,
        newEulaEnabled,
        googleLoginEnabled,
        shortRegistration,
        aboutMeEnabled,
        historyV2Enabled,
        scrollButtonEnabled,
        videoCompressionEnabled,
        messagesInflationEnabled,
        designTester,
        defaultDesign,
        useRoseBitInOwnStore,
        showDiscountsInOwnStore,
        showDesignSwitcher,
        applyFixForModeratorBan,
        tokenDiscountHintEnabled,
        tokenAmountLikeOnIos,
        messageBusConfig,
        appRateConfig,
        videoConfig,
        galleryTestIteration,
        newRegEnabled,
        newRegOnly,
    }

    private val overrides: SharedPreferences =
            context.getSharedPreferences(OVERRIDES_PREFS, Context.MODE_PRIVATE)

    /**
     * Fetches the config from the backend; blocks, so it runs off the main thread. On failure the
     * last fetched config stays in use. The registration flags of [InitializeHelper] are set from it.
     */
    fun fetchConfig() {
        try {
            ParseConfig.get()
            InitializeHelper.isConfigured = true
        } catch (e: ParseException) {
            Log.e("RemoteConfigManager", "Config fetch failed: ${e.message}")
        }
        InitializeHelper.newRegEnabled = getBoolean(Keys.newRegEnabled, false)
        InitializeHelper.newRegOnly = getBoolean(Keys.newRegOnly, false)
    }

    private fun getBoolean(key: Keys, defaultValue: Boolean): Boolean {
        if (overrides.contains(key.name)) return overrides.getBoolean(key.name, defaultValue)
        return ParseConfig.getCurrentConfig().getBoolean(key.name, defaultValue)
    }

    fun isEulaEnabled(): Boolean = getBoolean(Keys.eulaEnabled, true)

    fun isEulaRequiredForGoogle(): Boolean = getBoolean(Keys.eulaRequiredForGoogle, true)

    /**
     * The EULA is asked in the full-screen agreement dialog rather than in a plain alert.
     */
    val isEnabled: Boolean get() = getBoolean(Keys.newEulaEnabled, false)

    fun isGoogleLoginEnabled(): Boolean = getBoolean(Keys.googleLoginEnabled, true)

    fun isShortRegistration(): Boolean = getBoolean(Keys.shortRegistration, false)

    fun isAboutMeEnabled(): Boolean = getBoolean(Keys.aboutMeEnabled, true)

    fun isHistoryV2Enabled(): Boolean = getBoolean(Keys.historyV2Enabled, true)

    fun isScrollButtonEnabled(): Boolean = getBoolean(Keys.scrollButtonEnabled, true)

    fun isVideoCompressionEnabled(): Boolean = getBoolean(Keys.videoCompressionEnabled, true)

    val isMessagesInflationEnabled: Boolean get() = getBoolean(Keys.messagesInflationEnabled, false)

    fun isDesignTester(): Boolean = getBoolean(Keys.designTester, false)

    fun getDefaultDesign(): Boolean = getBoolean(Keys.defaultDesign, false)

    fun useRoseBitInOwnStore(): Boolean = getBoolean(Keys.useRoseBitInOwnStore, false)

    fun showDiscountsInOwnStore(): Boolean = getBoolean(Keys.showDiscountsInOwnStore, true)

    fun showDesignSwitcher(): Boolean = getBoolean(Keys.showDesignSwitcher, false)

    fun applyFixForModeratorBan(): Boolean = getBoolean(Keys.applyFixForModeratorBan, false)

    fun tokenDiscountHintEnabled(): Boolean = getBoolean(Keys.tokenDiscountHintEnabled, false)

    fun tokenAmountLikeOnIos(): Boolean = getBoolean(Keys.tokenAmountLikeOnIos, false)

    /**
     * The in-chat app-rate settings, from the backend's "appRateConfig" object
     * {replyCheckEnabled, giftCheckEnabled, checkinRounds, chatRatingForAppRate}; null when the
     * backend has none.
     */
    val appRateConfig: AppRateConfig?
        get() {
            val config = ParseConfig.getCurrentConfig().getMap<Any>(Keys.appRateConfig.name) ?: return null
            return AppRateConfig(
                    config["replyCheckEnabled"] as? Boolean ?: false,
                    config["giftCheckEnabled"] as? Boolean ?: false,
                    (config["checkinRounds"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() },
                    (config["chatRatingForAppRate"] as? Number)?.toInt()
            )
        }

    /**
     * The backend's "videoConfig" object {maxDuration (ms), width}; 60 s and 1280 (720p) where it
     * gives none.
     */
    fun getVideoConfig(): VideoConfig {
        val config = ParseConfig.getCurrentConfig().getMap<Any>(Keys.videoConfig.name)
        return VideoConfig(
                (config?.get("maxDuration") as? Number)?.toInt() ?: 60000,
                (config?.get("width") as? Number)?.toInt() ?: 1280
        )
    }

    /**
     * The current round of the gallery photo test, by name; null when no test runs.
     */
    fun getGalleryTestIteration(): GalleryTestIteration? {
        val key = Keys.galleryTestIteration.name
        val name = overrides.getString(key, null) ?: ParseConfig.getCurrentConfig().getString(key, null)
        return GalleryTestIteration.parse(name)
    }

    private fun store(key: Keys, value: Any) {
        val editor = overrides.edit()
        if (value is Boolean) editor.putBoolean(key.name, value) else editor.putString(key.name, value.toString())
        editor.apply()
    }

    companion object {
        private const val OVERRIDES_PREFS = "remoteConfigOverrides"

        @Volatile
        private var instance: RemoteConfigManager? = null

        /**
         * The manager over the application context.
         */
        @JvmStatic
        fun getInstance(): RemoteConfigManager? =
                instance ?: synchronized(this) {
                    instance ?: RemoteConfigManager(MainApplication.getContext()).also { instance = it }
                }

        /**
         * Overrides the backend's value of key; a Boolean for the flags, an enum constant (stored
         * by name) for [Keys.messageBusConfig].
         */
        @JvmStatic
        fun setValue(key: Keys, value: Any) {
            getInstance()?.store(key, value)
        }

        /**
         * Drops all overrides, so the backend's values and the defaults apply again.
         */
        @JvmStatic
        fun reset() {
            MainApplication.getContext().getSharedPreferences(OVERRIDES_PREFS, Context.MODE_PRIVATE)
                    .edit().clear().apply()
            instance = null
        }
    }
}
