/*
 * Offers two interchangeable ways to show the EULA and report the user's choice through the
 * onAccept or onDecline callbacks. The DialogFragment variant shows EULAFragment and waits for a
 * boolean fragment result. The Alert variant builds a non-cancelable AlertDialog whose OK button
 * stores the acceptance and its version in PrefsRepository, which are the values
 * DoNeedToShowEULA.shouldShowEula later compares.
 */
package chat.anti.usecases

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import chat.anti.R
import chat.anti.activities.WebViewActivity
import chat.anti.fragments.EULAFragment
import chat.anti.helpers.AnalyticsHelper
import chat.anti.helpers.getMinimumAge
import chat.anti.helpers.getRootLocaleCode
import chat.anti.helpers.extensions.getCurrentEulaVersion
import chat.anti.repositories.PrefsRepository

/**
 * Use case interface for displaying EULA (End User License Agreement) to users.
 * - Alert: Simple AlertDialog
 * - DialogFragment: Fragment reporting the result through the fragment result API
 */
sealed interface EULA {
    /**
     * Displays the EULA to the user.
     *
     * @param activity The AppCompatActivity context for showing the dialog
     * @param onAccept Callback invoked when user accepts the EULA
     * @param onDecline Callback invoked when user declines the EULA
     */
    fun show(
        activity: AppCompatActivity,
        onAccept: () -> Unit,
        onDecline: () -> Unit,
    )

    /**
     * EULA display using a DialogFragment.
     */
    class DialogFragment : EULA {
        override fun show(
            activity: AppCompatActivity,
            onAccept: () -> Unit,
            onDecline: () -> Unit,
        ) {
            val eulaFragment = EULAFragment()
            eulaFragment.show(activity.supportFragmentManager, "eula")
            // Registered against the activity's lifecycle under the same key the boolean is read
            // from; a missing boolean reads as false and so counts as a decline.
            activity.supportFragmentManager.setFragmentResultListener("eula_accepted", activity) { _, bundle ->
                val boolean = bundle.getBoolean("eula_accepted")
                if (boolean) {
                    onAccept()
                    AnalyticsHelper.logEvent("EULA_accepted", activity)
                } else {
                    onDecline()
                    AnalyticsHelper.logEvent("EULA_declined", activity)
                }
                // Clearing the listener after the first result and dismissing the fragment ends
                // this round, so a later show call starts with its own listener.
                activity.supportFragmentManager.clearFragmentResultListener("eula_accepted")
                eulaFragment.dismiss()
            }
        }
    }

    /**
     * EULA display using simple AlertDialog.
     */
    data object Alert : EULA {
        /**
         * The title age is never below 18: a minimum age of 16 gives EULA (18), while 21 gives
         * EULA (21). Because setCancelable is false, the buttons are the only way to close the
         * dialog.
         */
        private fun createDialog(
            activity: AppCompatActivity,
            onAccept: () -> Unit,
        ): AlertDialog =
            AlertDialog.Builder(activity)
                .setTitle("EULA (${maxOf(18, getMinimumAge(activity))})")
                .setMessage(R.string.eula_dialog_message)
                .setNeutralButton(activity.getString(R.string.reviews_always_show_dialog_neutral)) { dialog, which -> // User agreement
                    openUserAgreement(activity, dialog, which)
                }
                .setPositiveButton(R.string.dialog_ok) { dialog, which ->
                    acceptEula(onAccept, activity, dialog, which)
                }.setCancelable(false)
                .create()


        override fun show(
            activity: AppCompatActivity,
            onAccept: () -> Unit,
            onDecline: () -> Unit,
        ) {
            val dialog = createDialog(activity, onAccept)
            when (dialog.isShowing) {
                false -> dialog.show()
                true -> {}
            }
        }

        private fun openUserAgreement(activity: AppCompatActivity,dialog: DialogInterface, which: Int) {
            // Builds the localized user agreement address from the root locale code and opens it
            // in the in-app WebViewActivity.
            val url = "https://www.messenger.example/${getRootLocaleCode()}/useragreement"
            WebViewActivity.open(activity, url)
        }

        private fun acceptEula(onAccept: () -> Unit, activity: AppCompatActivity, dialog: DialogInterface, which: Int) {
            val prefs = PrefsRepository.getInstance()
            // Stores the acceptance flag and, when a current version is known, that version, so
            // the flag and version checks in shouldShowEula pass; a null version leaves the stored
            // version as it was.
            prefs.setAgreementAccepted(true)
            val version = getCurrentEulaVersion()
            version?.let { prefs.setAcceptedAgreementVersion(it) }
            onAccept()
            AnalyticsHelper.logEvent("EULA accepted", activity)
            dialog.dismiss()
        }
    }

}
