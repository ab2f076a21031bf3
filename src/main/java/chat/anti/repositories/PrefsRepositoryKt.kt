/*
 * Opens the private SharedPreferences files "prefs", "accDbPrefs" and "ratePreferences", each
 * through a public getter that delegates to a private opener. Opening the rate file clears it
 * whenever "saved_version" in the main file is not 7095.
 */
@file:JvmName("PrefsRepositoryKt")

package chat.anti.repositories

import android.content.Context
import android.content.SharedPreferences

fun getPrefs(context: Context): SharedPreferences {
    return openPrefs(context)
}

private fun openPrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
}

fun getAccDbPrefs(context: Context): SharedPreferences {
    return openAccDbPrefs(context)
}

private fun openAccDbPrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences("accDbPrefs", Context.MODE_PRIVATE)
}

fun getRatePrefs(context: Context): SharedPreferences {
    return openRatePrefs(context)
}

private fun openRatePrefs(context: Context): SharedPreferences {
    val ratePrefs: SharedPreferences = context.getSharedPreferences("ratePreferences", Context.MODE_PRIVATE)
    // Rate prefs are wiped when the saved app version differs from this build's version
    if (7095 != openPrefs(context).getInt("saved_version", 7095)) {
        ratePrefs.edit().clear().apply()
    }
    return ratePrefs
}
