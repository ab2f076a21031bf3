package chat.anti.messagebus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the messages each real-time channel delivered in this process, so the two transports can
 * be compared (the debug menu shows both counts).
 */
public class MessageBusStatHelper {
    private static final AtomicInteger pubNubCount = new AtomicInteger();
    private static final AtomicInteger messageBusCount = new AtomicInteger();

    public static void onPubNubMessage() {
        pubNubCount.incrementAndGet();
    }

    public static void onMessageBusMessage() {
        messageBusCount.incrementAndGet();
    }

    public static int getPubNubCount() {
        return pubNubCount.get();
    }

    public static int getMessageBusCount() {
        return messageBusCount.get();
    }
}
