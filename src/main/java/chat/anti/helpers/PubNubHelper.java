package chat.anti.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParseUser;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.UUID;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.interfaces.CustomCallback;
import chat.anti.messagebus.MessageBusStatHelper;

/**
 * Real-time delivery over PubNub: one client for the app, on the origin and keys of
 * res/values/settings.xml, with the logged-in user's id as its uuid. Channels are dialogue ids
 * (group chats) and the user's own channel; every message that arrives goes to
 * Utils.catchPushMessage with the activity in front, which stores and shows it.
 */
public class PubNubHelper {
    public static boolean initialized = false;

    private static PubNub pubnub;
    private static WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    private static ResumedActivityTracker tracker;

    /**
     * Builds the client (once) and reports on callback.onFinished; a failure goes to onFailure.
     */
    public static void init(Context context, CustomCallback callback) {
        try {
            getPubNub(context);
            if (context instanceof Activity) {
                resumedActivity = new WeakReference<>((Activity) context);
            }
            callback.onFinished(pubnub);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e);
        }
    }

    public static void subscribe(String dialogueId) {
        if (dialogueId == null) return;
        getPubNub(MainApplication.getContext()).subscribe().channels(Collections.singletonList(dialogueId)).execute();
    }

    public static void unsubscribe(String dialogueId) {
        if (dialogueId == null || pubnub == null) return;
        pubnub.unsubscribe().channels(Collections.singletonList(dialogueId)).execute();
    }

    /**
     * The user's own channel, where the messages of their private chats arrive.
     */
    public static void subscribeToUserChannel(String channelId) {
        subscribe(channelId);
    }

    /**
     * Leaves every channel and drops the client, so the next user gets a client of their own.
     */
    public static void unsubscribeAll(Activity activity) {
        if (pubnub != null) {
            pubnub.unsubscribeAll();
            pubnub.destroy();
            pubnub = null;
        }
        initialized = false;
    }

    static synchronized PubNub getPubNub(Context context) {
        if (pubnub == null) {
            Context app = context.getApplicationContext();
            PNConfiguration config = new PNConfiguration();
            config.setOrigin(app.getString(R.string.pubnub_origin));
            config.setSecure(false);
            config.setPublishKey(app.getString(R.string.pubnub_publish_key));
            config.setSubscribeKey(app.getString(R.string.pubnub_subscribe_key));
            ParseUser user = ParseUser.getCurrentUser();
            config.setUuid(user != null && user.getObjectId() != null ? user.getObjectId() : UUID.randomUUID().toString());
            pubnub = new PubNub(config);
            pubnub.addListener(new SubscribeCallback() {
                @Override
                public void status(PubNub pubnub, PNStatus status) {
                }

                @Override
                public void message(PubNub pubnub, PNMessageResult message) {
                    onMessage(message.getChannel(), message.getMessage().toString());
                }

                @Override
                public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                }
            });
            if (tracker == null && app instanceof Application) {
                tracker = new ResumedActivityTracker();
                ((Application) app).registerActivityLifecycleCallbacks(tracker);
            }
            initialized = true;
        }
        return pubnub;
    }

    /**
     * A message is handed on only while one of the app's screens is in front; otherwise the push
     * notification brings it.
     */
    private static void onMessage(String channel, String json) {
        MessageBusStatHelper.onPubNubMessage();
        deliver(channel, json);
    }

    /**
     * Hands a message that arrived on channel to the screen in front.
     */
    public static void deliver(String channel, String json) {
        Activity activity = resumedActivity.get();
        if (activity == null) return;
        JsonObject push = JsonParser.parseString(json).getAsJsonObject();
        Utils.catchPushMessage(push, activity, channel, true);
    }

    private static class ResumedActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (resumedActivity.get() == activity) resumedActivity = new WeakReference<>(null);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
