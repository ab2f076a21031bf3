package chat.anti.helpers;

/**
 * Messages the app sends on the user's behalf rather than typed text: a sticker
 * ("[sticker=name]"). Sending the same one again is not flooding.
 */
public class CommandsList {
    private static final String STICKER_PREFIX = "[sticker=";

    public static boolean isCommand(String text) {
        return text != null && text.startsWith(STICKER_PREFIX) && text.endsWith("]");
    }
}
