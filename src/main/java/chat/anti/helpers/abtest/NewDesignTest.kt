/*
 * Decides which design flag the user gets and keeps the backend in step with it. isDesignTester
 * combines a forced flag from PrefsRepository with RemoteConfigManager, and syncDesignSetting
 * takes the remote default or, for testers, the locally selected value. It calls
 * sendSelectedDesignToBackend only when that value differs from the one last stored as sent. The
 * send runs on an IO coroutine guarded by sendingInProgress, and the sent value is stored only
 * after the cloud call returns.
 */
package chat.anti.helpers.abtest

import android.content.Context
import android.os.Bundle
import android.util.Log

import chat.anti.RemoteConfigManager
import chat.anti.repositories.PrefsRepository

import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.ParseCloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NewDesignTest {
	private val prefs: PrefsRepository by lazy { PrefsRepository.getInstance() }
	private val remoteConfig by lazy { RemoteConfigManager.getInstance() }
	/**
	 * Set under the object lock and cleared on both success and failure, so a later call can
	 * retry.
	 */
	@Volatile
	private var sendingInProgress = false
	
	@JvmStatic
	fun logDesignTesterEvent(context: Context) {
		val bundle = Bundle().apply {
			putString(FirebaseAnalytics.Param.ITEM_NAME, "is_design_tester")
		}
		FirebaseAnalytics.getInstance(context).logEvent("is_design_tester", bundle)
	}
	
	@JvmStatic
	fun sendSelectedDesignToBackend(selected: Boolean) {
		synchronized(this) {
			// A call made while a send is running is dropped, not queued, so its value is not
			// sent.
			if (sendingInProgress) return
			sendingInProgress = true
		}
		
		CoroutineScope(Dispatchers.IO).launch {
			var completed = false
			try {
				val version = "android/antichat/${chat.anti.helpers.getDottedDigits()}"
				// For selected = true the payload is design "normal-true" and version
				// "android/antichat/" followed by getDottedDigits().
				val design = "normal-$selected"
				val data = mapOf("version" to version, "design" to design)
				ParseCloud.callFunction<Any>("v2:profile.me.contentSettings", data)
				completed = true
			} catch (e: Throwable) {
				sendingInProgress = false
				Log.e("DesignHelper", e.stackTraceToString())
			}
			if (completed) {
				prefs.setSentDesign(selected.toString())
				sendingInProgress = false
				Log.i("DesignHelper", "Saved successfully " + selected.toString())
			}
		}
	}
	
	@JvmStatic
	fun setUserPropertyIsDesignTester(context: Context, settingsTag: String?) {
		// A null tag returns before any analytics property is set or any config fetch starts.
		if (settingsTag == null) return
		FirebaseAnalytics.getInstance(context).apply {
			setUserId(settingsTag)
			setUserProperty("is_design_tester", "true")
		}
		CoroutineScope(Dispatchers.IO).launch {
			remoteConfig?.fetchConfig()
		}
	}
	
	@JvmStatic
	fun isDesignTester(): Boolean {
		if (prefs.isForcedDesignTester()) {
			return true
		}
		return remoteConfig?.isDesignTester() ?: false
	}
	
	@JvmStatic
	fun isDesignTesterOnly(): Boolean {
		// True only when remote config alone makes the user a tester, not the forced preference.
		return isDesignTester() && !prefs.isForcedDesignTester()
	}
	
	@JvmStatic
	fun syncDesignSetting(): Boolean {
		// With no remote config instance, non-testers default to false.
		var selected = remoteConfig?.getDefaultDesign() ?: false
		if (isDesignTester()) selected = prefs.getSelectedDesign()
		
		// Only send the design when it differs from the last one saved on the backend
		val history = prefs.getSentDesign()
		if (history.isNullOrEmpty() || history != selected.toString()) {
			sendSelectedDesignToBackend(selected)
		}
		// Returns the chosen value even when the send is skipped or still pending.
		return selected
	}
}
