/*
 * Full-screen EULA dialog with links to the user agreement and terms pages plus accept and decline
 * buttons. Either button stores the choice through IEULAPrefsManager, then publishes a boolean
 * under the eula_accepted key via setFragmentResult on the parent fragment manager; neither
 * handler dismisses the dialog itself. The view getters look the widget up on each access through
 * requireView, so they only work while the fragment's view exists.
 */
package chat.anti.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import chat.anti.R
import chat.anti.activities.WebViewActivity
import chat.anti.helpers.getRootLocaleCode
import chat.anti.helpers.extensions.getCurrentEulaVersion
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.prefs.eula.IEULAPrefsManager

class EULAFragment : DialogFragment(R.layout.fragment_eula) {

    private val acceptButton get() = requireView().findViewById<Button>(R.id.eula_agree_btn)

    private val userAgreementView get() = requireView().findViewById<TextView>(R.id.user_agreement_btn)

    private val declineButton get() = requireView().findViewById<Button>(R.id.eula_decline_btn)

    /**
     * Fetched from PrefsRepository on every access rather than cached.
     */
    private val prefsManager: IEULAPrefsManager get() = PrefsRepository.getInstance()

    private val termsView get() = requireView().findViewById<TextView>(R.id.terms_btn)

    private fun acceptEula() {
        prefsManager.setAgreementAccepted(true)
        prefsManager.setNewEulaAccepted(true)
        // When no current version is available, the previously stored accepted version stays as it
        // was.
        val lastEulaVersion = getCurrentEulaVersion()
        if (lastEulaVersion != null) {
            prefsManager.setAcceptedAgreementVersion(lastEulaVersion)
        }
        parentFragmentManager.setFragmentResult(
            "eula_accepted", bundleOf(
                "eula_accepted" to true
            )
        )
    }

    private fun declineEula() {
        // Only the agreement flag is cleared; the new-EULA flag and the stored version are left
        // untouched.
        prefsManager.setAgreementAccepted(false)
        parentFragmentManager.setFragmentResult(
            "eula_accepted", bundleOf(
                "eula_accepted" to false
            )
        )
    }

    private fun onUserAgreementClicked(v: View) {
        openWebPage("useragreement")
    }

    private fun onTermsClicked(v: View) {
        openWebPage("terms")
    }

    private fun onAcceptClicked(v: View) {
        acceptEula()
    }

    private fun onDeclineClicked(v: View) {
        declineEula()
    }

    private fun openWebPage(path: String) {
        // The locale code selects the localized page, so with locale en and path terms the URL
        // ends in /en/terms.
        val url = "https://www.mainsite.example/${getRootLocaleCode()}/$path"
        WebViewActivity.start(requireActivity(), url)
    }

    override fun onStart() {
        super.onStart()
        // Fullscreen dialog
        dialog?.run {
            window?.run {
                setLayout(MATCH_PARENT, MATCH_PARENT)
                setBackgroundDrawable(ColorDrawable(Color.BLACK))
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        userAgreementView.run {
            text = "• ${getString(R.string.user_agreement)}"
            setOnClickListener(::onUserAgreementClicked)
        }
        termsView.run {
            text = "• ${getString(R.string.terms_and_privacy_policy)}"
            setOnClickListener(::onTermsClicked)
        }
        acceptButton.setOnClickListener(::onAcceptClicked)
        declineButton.setOnClickListener(::onDeclineClicked)
    }

    companion object {

    }
}
