package chat.anti.objects;

/**
 * A colour of the message palette, as "#RRGGBB", and whether the user picked it.
 */
public class MessageColor {
    private final String colorHex;
    private boolean selected;

    public MessageColor(String colorHex, boolean selected) {
        this.colorHex = colorHex;
        this.selected = selected;
    }

    public String getColorHex() {
        return colorHex;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
