package chat.anti.messagebus;

import android.content.Context;

import com.parse.ParseUser;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Collections;
import java.util.UUID;

import chat.anti.R;
import chat.anti.helpers.PubNubHelper;

/**
 * The message bus that group chats use when the remote config selects it (MessageBusABHelper):
 * a connection of its own to the real-time network of res/values/settings.xml, next to
 * PubNubHelper's, so both transports can run and be counted side by side.
 */
public class AntiMessageBus {
    private static AntiMessageBus instance;

    private final PubNub client;

    private AntiMessageBus(Context context) {
        Context app = context.getApplicationContext();
        PNConfiguration config = new PNConfiguration();
        config.setOrigin(app.getString(R.string.pubnub_origin));
        config.setSecure(false);
        config.setPublishKey(app.getString(R.string.pubnub_publish_key));
        config.setSubscribeKey(app.getString(R.string.pubnub_subscribe_key));
        ParseUser user = ParseUser.getCurrentUser();
        String uuid = user != null && user.getObjectId() != null ? user.getObjectId() : UUID.randomUUID().toString();
        config.setUuid(uuid + "-bus");
        client = new PubNub(config);
        client.addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                MessageBusStatHelper.onMessageBusMessage();
                PubNubHelper.deliver(message.getChannel(), message.getMessage().toString());
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            }
        });
    }

    /**
     * The bus when the remote config selects it, else null.
     */
    public static synchronized AntiMessageBus get(Context context) {
        if (!MessageBusABHelper.isMessageBusEnabled(context)) return null;
        if (instance == null) instance = new AntiMessageBus(context);
        return instance;
    }

    public void subscribe(String dialogueId) {
        if (dialogueId == null) return;
        client.subscribe().channels(Collections.singletonList(dialogueId)).execute();
    }

    public void unsubscribe(String dialogueId) {
        if (dialogueId == null) return;
        client.unsubscribe().channels(Collections.singletonList(dialogueId)).execute();
    }

    /**
     * Closes the connection (on logout); the next get makes a new one.
     */
    public static synchronized void disconnect() {
        if (instance != null) {
            instance.client.unsubscribeAll();
            instance.client.destroy();
            instance = null;
        }
    }
}
