package chat.anti.messagebus;

import android.content.Context;

import com.parse.ParseConfig;

import chat.anti.RemoteConfigManager;

/**
 * Which real-time transport delivers group chats: the remote config value "messageBusConfig"
 * (a PushState name), or the debug menu's override of it. PubNub alone when neither is set.
 */
public class MessageBusABHelper {

    public enum PushState {
        PubNubActive, MessageBusActive, PubNubWithStats, MessageBusWithStats
    }

    /** Where RemoteConfigManager.setValue keeps its overrides. */
    private static final String OVERRIDES_PREFS = "remoteConfigOverrides";

    public static PushState getPushState(Context context) {
        String key = RemoteConfigManager.Keys.messageBusConfig.name();
        String value = context.getSharedPreferences(OVERRIDES_PREFS, Context.MODE_PRIVATE).getString(key, null);
        if (value == null) {
            value = ParseConfig.getCurrentConfig().getString(key, PushState.PubNubActive.name());
        }
        try {
            return PushState.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PushState.PubNubActive;
        }
    }

    public static boolean isMessageBusEnabled(Context context) {
        PushState state = getPushState(context);
        return state == PushState.MessageBusActive || state == PushState.MessageBusWithStats;
    }
}
