/*
 * Builds the settings screen from an XML preference resource and shows or flags rows based on the
 * Parse user, the design test group and email verification. Each row click is routed by its key to
 * an activity, an in-app web page or an inline toggle. The user is cached in onCreate and replaced
 * through the UserCallback hook, and the profile row reads that cache. The theme row keeps its
 * state in its own summary text, which a click flips and saves to PrefsRepository.
 */
package chat.anti.settings

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.content.res.AppCompatResources
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import chat.anti.R
import chat.anti.activities.Accesories
import chat.anti.activities.DesignSelectorActivity
import chat.anti.activities.MessageColorActivity
import chat.anti.activities.MyLanguagesActivity
import chat.anti.activities.Profile
import chat.anti.activities.SuperPowersActivity
import chat.anti.activities.debugmenu.DebugMenuActivity
import chat.anti.helpers.DBHelper
import chat.anti.helpers.getRootLocaleCode
import chat.anti.helpers.Utils
import chat.anti.helpers.abtest.NewDesignTest
import chat.anti.interfaces.UserCallback
import chat.anti.repositories.PrefsRepository

import com.parse.ParseUser

class SettingsFragment : PreferenceFragmentCompat(), UserCallback {

    /**
     * Cached signed-in user; when it is null, the profile row asks for a login instead of opening
     * the profile.
     */
    private var currentUser: ParseUser? = null
    private var dbHelper: DBHelper? = null
    private var themeTogglePreference: Preference? = null

    /**
     * Left empty because the rows are loaded in onCreate through addPreferencesFromResource, so
     * rootKey is never consulted.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the findPreference calls below, since each of them looks up a row from
        // this resource and its ?. step does nothing if the row is absent.
        addPreferencesFromResource(R.xml.settings)

        currentUser = Utils.getCurrentParseUser()
        dbHelper = DBHelper.getInstance(activity)

        // Initialize theme toggle preference
        themeTogglePreference = findPreference("theme_toggle")
        themeTogglePreference?.let { pref ->
            val currentTheme = PrefsRepository.getInstance().getThemeName() ?: getString(R.string.light)
            // The summary shows the saved theme name, or the localized light name when none is
            // stored, and it is the value the theme_toggle click later compares against.
            pref.summary = currentTheme
        }

        if (currentUser != null) {
            // The custom link row is only ever made visible here, so with no user or an empty
            // humanLink it keeps whatever visibility the XML gives it.
            if (!(currentUser?.getString("humanLink").isNullOrEmpty())) {
                findPreference<Preference>("custom_link")?.isVisible = true
            }
        }

        // Show design toggle only for test group users
        if (NewDesignTest.isDesignTester()) {
            val designTogglePref = findPreference<Preference>("design_toggle")
            designTogglePref?.isVisible = true
        }

        if (!Utils.isEmailVerified()) {
            // An unverified email puts a warning icon on the account row; a verified one sets the
            // icon to null.
            findPreference<Preference>("user_settings")?.icon = AppCompatResources.getDrawable(requireContext(), R.drawable.problem_v2)
        } else {
            findPreference<Preference>("user_settings")?.icon = null
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Resolved once per click and inserted into the tutorial, agreement, privacy, commands and
        // safety page addresses.
        val langCode = getRootLocaleCode()
        when (preference.key) {
            "languages" -> {
                val intent = Intent(activity, MyLanguagesActivity::class.java)
                startActivity(intent)
            }
            "me_colors" -> {
                val intent = Intent(activity, MessageColorActivity::class.java)
                startActivity(intent)
            }
            "questions" -> {
                Utils.openWebView("https://www.messenger.example/$langCode/tutorial/", activity)
            }
            "rules_agreement" -> {
                Utils.openWebView("https://www.messenger.example/$langCode/useragreement/", activity)
            }
            "warranty" -> {
                Utils.showPrivacyDialog(activity)
            }
            "privacy_policy" -> {
                Utils.openWebView("https://www.messenger.example/$langCode/confidential/", activity)
            }
            "my_profile" -> {
                if (currentUser != null) {
                    val intent = Intent(activity, Profile::class.java)

                    intent.putExtra("userId", currentUser?.objectId)
                    intent.putExtra("avatar", currentUser?.getInt("avatar"))
                    startActivity(intent)
                }
                else {
                    // Without a cached user, a status message is shown and this fragment, as the
                    // UserCallback, is handed to Utils.ensureLoggedIn.
                    Utils.showStatusMessage(activity, getString(R.string.please_login_or_register), 2)
                    Utils.ensureLoggedIn(this)
                }
            }
            "my_super_powers" -> {
                val intent = Intent(activity, SuperPowersActivity::class.java)
                startActivity(intent)
            }
            "user_settings" -> {
                val intent = Intent(activity, UserSettings::class.java)
                startActivity(intent)
            }
            "notifications" -> {
                val intent = Intent(activity, SettingsNotificationsActivity::class.java)
                startActivity(intent)
            }
            "storage" -> {
                val intent = Intent(activity, SettingsStorageActivity::class.java)
                startActivity(intent)
            }
            "accesories" -> {
                val intent = Intent(activity, Accesories::class.java)
                startActivity(intent)
            }
            "commands" -> {
                Utils.openWebView("https://www.messenger.example/$langCode/commands/", activity)
            }
            "safety_panel" -> {
                Utils.openWebView("https://www.messenger.example/$langCode/safety-panel/", activity)
            }
            "debug_menu" -> {
                val intent = Intent(activity, DebugMenuActivity::class.java)
                startActivity(intent)
            }
            "my_link" -> {
                val intent = Intent(activity, SettingsMylinkActivity::class.java)
                startActivity(intent)
            }
            "custom_link" -> {
                val intent = Intent(activity, SettingsCustomLinkActivity::class.java)
                startActivity(intent)
            }
            "privacy_security" -> {
                val intent = Intent(activity, SettingsSecurityActivity::class.java)
                startActivity(intent)
            }
            // Theme toggle handler
            "theme_toggle" -> {
                // The state comes from the summary text. Only an exact match with the localized
                // dark name switches to light. Any other text, including a null summary that
                // becomes the string null, switches to dark.
                val currentTheme = themeTogglePreference?.summary.toString()
                val newTheme = if (currentTheme == getString(R.string.dark)) {
                    getString(R.string.light)
                } else {
                    getString(R.string.dark)
                }
                themeTogglePreference?.summary = newTheme
                // The localized display name itself is what gets saved, and onCreate shows it back
                // as the summary next time.
                PrefsRepository.getInstance().setThemeName(newTheme)
            }
            // Design toggle handler
            "design_toggle" -> {
                val intent = Intent(activity, DesignSelectorActivity::class.java)
                intent.putExtra("start_screen", "settings")
                startActivity(intent)
            }
        }
        // Returned for every key, whether matched or not, so the superclass still handles the
        // click after any action above.
        return super.onPreferenceTreeClick(preference)
    }

    override fun onUserLoaded(user: ParseUser) {
        // Replaces the cached user so that later profile clicks use it.
        currentUser = user
    }
}
