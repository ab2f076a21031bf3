package chat.anti.helpers

import android.content.Context

/**
 * Carries the page of the main screen chosen on another screen (settings, profile) to the main
 * screen, which shows it when it opens or comes back to the front. The choice lasts for the
 * process.
 */
class MainActivityNavigationHelper(context: Context) {

    fun selectFragment(fragment: MainActivityFragment) {
        selected = fragment
    }

    /** Null until a page was chosen. */
    fun getSelectedFragment(): MainActivityFragment? = selected

    private companion object {
        private var selected: MainActivityFragment? = null
    }
}
