/*
 * Builds a debug screen where a tester can flip remote-config feature flags, reset them, and
 * choose a message-bus push mode. onCreate inflates the layout and pads it for the system bars. It
 * wires each switch to write its flag through RemoteConfigManager.setValue and each radio button
 * to store a PushState and relaunch the app. It finally calls updateDebugToggles to show the
 * current values. The reset button clears the config and refreshes the switches, and every
 * push-mode choice goes through restartApp, which shows a toast, waits a second, starts the launch
 * activity and then kills this process.
 */
package chat.anti.activities.debugmenu

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import chat.anti.R
import chat.anti.RemoteConfigManager
import chat.anti.RemoteConfigManager.Keys
import chat.anti.messagebus.MessageBusABHelper
import chat.anti.messagebus.MessageBusStatHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DebugMenuActivity : AppCompatActivity() {
    /**
     * Only clears the config; the views keep their old state until updateDebugToggles runs, which
     * onResetClicked does right after.
     */
    private fun resetRemoteConfig() {
        RemoteConfigManager.reset()
    }

    private fun updateDebugToggles() {
        // With no config instance the method returns before touching any view, so the switches and
        // both counters keep whatever they showed before.
        val config = RemoteConfigManager.getInstance() ?: return
        // Listeners from onCreate are already attached when this runs, so any switch whose checked
        // state changes here also fires its handler, which writes the same value back through
        // setValue.
        findViewById<SwitchCompat>(R.id.design_switcher).isChecked = config.showDesignSwitcher()
        findViewById<SwitchCompat>(R.id.moderator_ban_fix).isChecked = config.applyFixForModeratorBan()
        findViewById<SwitchCompat>(R.id.discount_hint).isChecked = config.tokenDiscountHintEnabled()
        findViewById<SwitchCompat>(R.id.token_amount_like).isChecked = config.tokenAmountLikeOnIos()
        // The two counters are written into the views with ids device_index_text_view and
        // version_text_view; they are read once per call and not refreshed on their own.
        findViewById<TextView>(R.id.device_index_text_view).text = "Message bus count: ${MessageBusStatHelper.getMessageBusCount()}"
        findViewById<TextView>(R.id.version_text_view).text = "PubNub count: ${MessageBusStatHelper.getPubNubCount()}"
    }

    private fun applyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Padding equals the system bar insets on each side, for example 24 px at the top for a 24
        // px status bar, which keeps content out from under the bars; the insets are returned
        // unconsumed.
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        return insets
    }

    /**
     * Each toggle handler writes straight to its key on every change of the switch, with no
     * confirmation step.
     */
    private fun onDesignSwitcherToggled(button: CompoundButton, checked: Boolean) {
        RemoteConfigManager.setValue(Keys.showDesignSwitcher, checked)
    }

    private fun onModeratorBanFixToggled(button: CompoundButton, checked: Boolean) {
        RemoteConfigManager.setValue(Keys.applyFixForModeratorBan, checked)
    }

    private fun onTokenDiscountHintToggled(button: CompoundButton, checked: Boolean) {
        RemoteConfigManager.setValue(Keys.tokenDiscountHintEnabled, checked)
    }

    private fun onTokenAmountLikeToggled(button: CompoundButton, checked: Boolean) {
        RemoteConfigManager.setValue(Keys.tokenAmountLikeOnIos, checked)
    }

    /**
     * The refresh must come after the reset so the switches show the values that remain once the
     * config is cleared.
     */
    private fun onResetClicked(view: View) {
        resetRemoteConfig()
        updateDebugToggles()
    }

    /**
     * Each push-mode selector stores its PushState under the messageBusConfig key and then
     * restarts the app.
     */
    private fun selectPubNubPush(view: View) {
        RemoteConfigManager.setValue(Keys.messageBusConfig, MessageBusABHelper.PushState.PubNubActive)
        restartApp()
    }

    private fun selectMessageBusPush(view: View) {
        RemoteConfigManager.setValue(Keys.messageBusConfig, MessageBusABHelper.PushState.MessageBusActive)
        restartApp()
    }

    private fun selectPubNubWithStats(view: View) {
        RemoteConfigManager.setValue(Keys.messageBusConfig, MessageBusABHelper.PushState.PubNubWithStats)
        restartApp()
    }

    private fun selectMessageBusWithStats(view: View) {
        RemoteConfigManager.setValue(Keys.messageBusConfig, MessageBusABHelper.PushState.MessageBusWithStats)
        restartApp()
    }

    /**
     * Runs on a main-thread coroutine so the toast can be shown and the one-second delay does not
     * block the UI thread before the relaunch.
     */
    private fun restartApp() {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(
                this@DebugMenuActivity,
                "Restarting in 1 sec...",
                Toast.LENGTH_SHORT
            ).show()

            delay(1000)

            // The package's launch intent gets NEW_TASK so it can be started from here and
            // CLEAR_TOP so activities above it in its task are cleared; the process kill that
            // follows ends everything still running in this process.
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)

            Process.killProcess(Process.myPid())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)

        val mainLayout = findViewById<View>(R.id.main_layout)

        // Insets are handled on main_layout only, and the listener delegates to applyWindowInsets
        // each time insets are dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, insets ->
            applyWindowInsets(v, insets)
        }

        // Set up switches for feature flags
        findViewById<SwitchCompat>(R.id.design_switcher).setOnCheckedChangeListener { button, checked ->
            onDesignSwitcherToggled(button, checked)
        }

        findViewById<SwitchCompat>(R.id.moderator_ban_fix).setOnCheckedChangeListener { button, checked ->
            onModeratorBanFixToggled(button, checked)
        }

        findViewById<SwitchCompat>(R.id.discount_hint).setOnCheckedChangeListener { button, checked ->
            onTokenDiscountHintToggled(button, checked)
        }

        findViewById<SwitchCompat>(R.id.token_amount_like).setOnCheckedChangeListener { button, checked ->
            onTokenAmountLikeToggled(button, checked)
        }

        // Set up reset button
        findViewById<Button>(R.id.reset_progress_btn).setOnClickListener { view ->
            onResetClicked(view)
        }

        // Set up A/B test radio buttons
        findViewById<RadioButton>(R.id.pubnub_active).setOnClickListener { view ->
            selectPubNubPush(view)
        }
        findViewById<RadioButton>(R.id.messagebus_active).setOnClickListener { view ->
            selectMessageBusPush(view)
        }
        findViewById<RadioButton>(R.id.pubnub_with_stats).setOnClickListener { view ->
            selectPubNubWithStats(view)
        }
        // Radio button state is not set anywhere here; the closing updateDebugToggles call only
        // fills in the switches and counters.
        findViewById<RadioButton>(R.id.messagebus_with_stats).setOnClickListener { view ->
            selectMessageBusWithStats(view)
        }

        // Update toggles initially
        updateDebugToggles()
    }
}
