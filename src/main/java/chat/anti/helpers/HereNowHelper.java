/*
 * A single static timer, shared by every caller, drives the polling: start replaces any running
 * timer, and each tick asks here-now asynchronously through PubNubHelper's shared client and logs
 * only successful answers.
 */
package chat.anti.helpers;

import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import chat.anti.MainApplication;

/**
 * Who is in the open chat now: while a chat screen is open, asks PubNub's here-now for the
 * dialogue's channel every 30 seconds and logs the occupancy it answers.
 */
public class HereNowHelper {
    private static final long PERIOD_MS = 30 * 1000;

    private static Timer timer;

    public static synchronized void start(final String dialogueId) {
        // Cancels any earlier timer first, so at most one dialogue is polled at a time; a null id
        // leaves polling stopped.
        stop();
        if (dialogueId == null) return;
        // A daemon thread, so a timer nobody stops does not keep the JVM from exiting.
        timer = new Timer("here-now", true);
        // Delay 0 runs the first query at once, then every PERIOD_MS (30 000 ms).
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                query(dialogueId);
            }
        }, 0, PERIOD_MS);
    }

    public static synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static void query(final String dialogueId) {
        // Ticks before PubNubHelper has built its client are skipped rather than building one
        // here.
        if (!PubNubHelper.initialized) return;
        PubNub pubnub = PubNubHelper.getPubNub(MainApplication.getContext());
        pubnub.hereNow().channels(Collections.singletonList(dialogueId)).async(new PNCallback<PNHereNowResult>() {
            @Override
            public void onResponse(PNHereNowResult result, PNStatus status) {
                if (status.isError() || result == null) return;
                PNHereNowChannelData data = result.getChannels().get(dialogueId);
                // Without an entry for this channel in the answer, the total occupancy over all
                // channels is logged instead.
                int occupancy = data != null ? data.getOccupancy() : result.getTotalOccupancy();
                KUtilsKt.logWithTag("here now in " + dialogueId + ": " + occupancy, "presence");
            }
        });
    }
}
