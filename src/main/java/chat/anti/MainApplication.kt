package chat.anti

import android.app.Application
import android.content.Context
import android.util.Log
import chat.anti.apiv2.dialogues.DialogueRepository
import chat.anti.di.DomainImpl
import chat.anti.helpers.assets.AssetImageLoader
import chat.anti.helpers.assets.AssetRepository
import chat.anti.helpers.delegates.AppUsageSessionObserverDelegate
import chat.anti.helpers.RetentionNotificationHelper
import chat.anti.helpers.Utils
import chat.anti.messagebus.AntiMessageBus
import chat.anti.repositories.DialogueModeratorsRepository
import chat.anti.repositories.getPrefs
import chat.anti.repositories.prefs.main.MainPrefsManager
import chat.anti.services.AppRunCheckService
import com.flurry.android.FlurryAgent
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.PeriodicTask
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.parse.Parse

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        assetRepository = AssetRepository(this)
        imageLoader = AssetImageLoader(assetRepository)

        initializeParse()
        initializeAnalytics()
        DomainImpl.initialize(this)

        // Every start counts as a launch (read by the rate prompt) and as the last run.
        val mainPrefs = MainPrefsManager(getPrefs(this))
        mainPrefs.incrementLaunch()
        mainPrefs.setLastRun(System.currentTimeMillis())
        // The first start stores the install date and schedules the install check.
        RetentionNotificationHelper.getInstallDate(this)
        // No screen is in front yet, so a push that starts the process is shown.
        Utils.currentScreen = "none"
        // Once a day the inactivity check moves the device between the inactivity push channels.
        GcmNetworkManager.getInstance(this).schedule(PeriodicTask.Builder()
                .setService(AppRunCheckService::class.java)
                .setTag("app_run_check")
                .setPeriod(24 * 60 * 60L)
                .build())

        registerActivityLifecycleCallbacks(AppUsageSessionObserverDelegate())
    }

    /**
     * The server, application id and client key come from res/values/settings.xml.
     */
    private fun initializeParse() {
        Parse.initialize(
                Parse.Configuration.Builder(this)
                        .applicationId(getString(R.string.parse_app_id))
                        .clientKey(getString(R.string.parse_client_key))
                        .server(getString(R.string.parse_server_url))
                        .build()
        )
        InitializeHelper.isInitialized = true
    }

    private fun initializeAnalytics() {
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(
                    this,
                    FirebaseOptions.Builder()
                            .setApplicationId(getString(R.string.firebase_app_id))
                            .setApiKey(getString(R.string.firebase_api_key))
                            .setProjectId(getString(R.string.firebase_project_id))
                            .build()
            )
        }
        FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, getString(R.string.flurry_api_key))
    }

    /**
     * Forgets what was loaded for the signed-out user: the remote config and its overrides.
     */
    fun reset() {
        RemoteConfigManager.reset()
        Log.d("MainApplication", "reset")
    }

    companion object {
        private var instance: MainApplication? = null

        /** Avatar, accessory and sticker images: bundled, cached or downloaded from the asset host. */
        lateinit var assetRepository: AssetRepository

        lateinit var imageLoader: AssetImageLoader

        @JvmStatic
        fun getContext(): Context = instance!!.applicationContext

        @JvmStatic
        fun getAppContext(): Context = getContext()

        /** The v2 dialogue API (DomainImpl). */
        @JvmStatic
        val dialoguesRepository: DialogueRepository
            get() = DomainImpl.get().getDialogueRepository()

        @JvmStatic
        val dialogueModeratorsRepository: DialogueModeratorsRepository
            get() = DomainImpl.get().getDialogueModeratorsRepository()

        /** The message bus, when the remote config selects it for group chats; else null. */
        @JvmStatic
        fun getMessageBus(context: Context): AntiMessageBus? = AntiMessageBus.get(context)
    }
}
