package chat.anti.objects;

/**
 * State of a private dialogue: the guest has accepted it, or it still waits for that.
 */
public enum DialogueSubType {
    PRIVATE_ACCEPTED,
    PRIVATE_AWAITING_ACCEPT
}
