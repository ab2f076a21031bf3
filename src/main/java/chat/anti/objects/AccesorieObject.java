package chat.anti.objects;

/**
 * One accessory worn on an avatar: its slot ("acc_hat", "acc_eyes", "acc_mouth") and the id of
 * the item in that slot ("0" for none). The position orders accessories when they are drawn.
 */
public class AccesorieObject {
    private String name;
    private String id;
    private String slot;
    private int position;

    public AccesorieObject(String name, String id, String slot) {
        this.name = name;
        this.id = id;
        this.slot = slot;
    }

    public String getId() {
        return id;
    }

    public String getSlot() {
        return slot;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
