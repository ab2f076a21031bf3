/*
 * Shows the splash layout, then races a three-second timer against a remote config fetch on the IO
 * dispatcher, and whichever finishes first moves the app on. Both paths call startNextScreen, and
 * the atomic flag lets only the first call do anything. Design testers are sent to the design
 * selector, and everyone else goes to RegOne, with "splash" passed as the start screen.
 */
package chat.anti.activities

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import chat.anti.R
import chat.anti.RemoteConfigManager
import chat.anti.helpers.abtest.NewDesignTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class SplashActivity : BaseDesignActivity() {
    
    /**
     * Set once by the first caller, so the timer and the fetch path cannot both open the next
     * screen.
     */
    private val nextScreenStarted = AtomicBoolean(false)

    private fun startNextScreen() {
        // compareAndSet flips false to true exactly once; a later or concurrent caller returns
        // here without starting anything.
        if (!nextScreenStarted.compareAndSet(false, true)) return
        val intent = if (NewDesignTest.isDesignTesterOnly()) {
            Intent(this, DesignSelectorActivity::class.java)
        } else {
            Intent(this, RegOne::class.java)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("start_screen", "splash")
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        lifecycleScope.launch(Dispatchers.IO) {
            // Fallback: move on after 3 seconds even if the remote config has not finished loading
            val timerJob = launch {
                delay(3000)
                startNextScreen()
            }
            val manager = RemoteConfigManager.getInstance()
            if (manager == null) {
                // If the timer already fired, the next screen has been opened and nothing is left
                // to do.
                if (!timerJob.isCompleted) {
                    timerJob.cancel()
                    startNextScreen()
                }
                return@launch
            }

            manager.fetchConfig()

            // Reached after fetchConfig returns; if that took longer than three seconds, the timer
            // has already moved on.
            if (!timerJob.isCompleted) {
                timerJob.cancel()
                startNextScreen()
            }
        }
    }
}
