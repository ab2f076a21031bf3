/*
 * Hosts SettingsFragment in one of two layouts, chosen by isNewDesignEnabled. With the new design,
 * a bottom menu is wired so that its chat, featured and profile buttons pick a main-screen
 * fragment through MainActivityNavigationHelper and then bring MainSliderActivity forward. The
 * options menu shows the app version, and tapping that item counts toward opening
 * SecretMenuActivity.
 */
package chat.anti.settings

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import chat.anti.R
import chat.anti.activities.BaseDesignActivity
import chat.anti.activities.MainSliderActivity
import chat.anti.helpers.BottomMenuController
import chat.anti.helpers.BottomMenuItem
import chat.anti.helpers.MainActivityFragment
import chat.anti.helpers.MainActivityNavigationHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.isNewDesignEnabled
import com.flurry.android.FlurryAgent

class SettingsActivity : BaseDesignActivity() {
    /**
     * Taps on the version menu item; it is a plain field, so it starts again at zero whenever the
     * activity is recreated.
     */
    private var mCounter = 0
    
    /**
     * Setup bottom menu if new design is enabled
     */
    private fun setupBottomMenu() {
        val bottomMenuContainer: View = findViewById(R.id.container_bottom_menu)
        // The callback passed here is empty, so clicks are handled only by the listeners set
        // below.
        val bottomMenu = BottomMenuController(bottomMenuContainer) { }
        
        val navigationHelper = MainActivityNavigationHelper(this)
        
        // Устанавливаем Settings как активный элемент
        bottomMenu.selectItem(BottomMenuItem.Settings)
        
        // Настраиваем обработчики для кнопок
        bottomMenu.getChatButton().setOnClickListener {
            navigateToMyChats(navigationHelper)
        }
        
        bottomMenu.getFeaturedButton().setOnClickListener {
            navigateToFeaturedChats(navigationHelper)
        }
        
        bottomMenu.getProfileButton().setOnClickListener {
            navigateToContacts(navigationHelper)
        }
    }
    
    /**
     * The three navigate methods differ only in the fragment they pass; the helper is told the
     * fragment before the main screen is started.
     */
    private fun navigateToMyChats(navigationHelper: MainActivityNavigationHelper) {
        navigationHelper.selectFragment(MainActivityFragment.MyChats)
        // Перезаходим на главный экран с выбранным фрагментом
        openMainSlider()
    }
    
    private fun navigateToFeaturedChats(navigationHelper: MainActivityNavigationHelper) {
        navigationHelper.selectFragment(MainActivityFragment.FeaturedChats)
        // Перезаходим на главный экран с выбранным фрагментом
        openMainSlider()
    }
    
    private fun navigateToContacts(navigationHelper: MainActivityNavigationHelper) {
        navigationHelper.selectFragment(MainActivityFragment.Contacts)
        // Перезаходим на главный экран с выбранным фрагментом
        openMainSlider()
    }
    
    private fun openMainSlider() {
        val intent = Intent(this, MainSliderActivity::class.java).apply {
            // With both flags, an existing MainSliderActivity in the task is reused through
            // onNewIntent and the activities above it, this one included, are finished.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish() // Закрываем текущий экран Settings
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!isNewDesignEnabled())
            setContentView(R.layout.activity_settings)
        else setContentView(R.layout.activity_settings_new)
        
        // Заполняем контейнер фрагментом настроек
        if (!isNewDesignEnabled()) {
            // The old layout has no fragment container, so the fragment goes into the root content
            // frame.
            supportFragmentManager
                .beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        } else {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.main_content, SettingsFragment())
                .commit()
        }
        
        // Setup bottom menu if new design is enabled
        if (isNewDesignEnabled()) {
            setupBottomMenu()
        }
        
        // Logged on every onCreate, including recreation after a configuration change.
        FlurryAgent.logEvent("Settings_DidAppear")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.settings, menu)

        // If reading the version fails, the item keeps the title from the menu resource and the
        // menu is still shown.
        try {
            val version = Utils.getVersionName(this)
            val versionMenuItem = menu.findItem(R.id.version)
            versionMenuItem.setTitle(version)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.version -> {
                // Example: the 25th tap opens the secret menu and resets the count, so the 50th
                // tap opens it again.
                mCounter++
                if (mCounter >= 25) {
                    mCounter = 0
                    startActivity(Intent(this, SecretMenuActivity::class.java))
                }
            }
        }

        // The superclass result is returned even when the version item was handled here.
        return super.onOptionsItemSelected(item)
    }
}
