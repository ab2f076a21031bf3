package chat.anti

/**
 * App-wide start-up state. isInitialized is set once the backend SDK is initialised
 * (MainApplication), isConfigured once the remote config has been fetched (RemoteConfigManager);
 * the new-registration flags choose the registration screens' variant (RegOne).
 */
object InitializeHelper {

    @JvmField
    var isInitialized: Boolean = false

    @JvmField
    var isConfigured: Boolean = false

    @JvmField
    var newRegEnabled: Boolean = false

    @JvmField
    var newRegOnly: Boolean = false
}
