package chat.anti.objects;

/**
 * A notification line shown for a dialogue. color holds the id the notification was shown under,
 * so later lines of the same dialogue replace it.
 */
public class NotificationObject {
    private final String title;
    private final String text;
    private final String dialogueId;
    private final int color;
    private final long time;

    public NotificationObject(String title, String text, String dialogueId, int color, long time) {
        this.title = title;
        this.text = text;
        this.dialogueId = dialogueId;
        this.color = color;
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDialogueId() {
        return dialogueId;
    }

    public int getColor() {
        return color;
    }

    public long getTime() {
        return time;
    }
}
