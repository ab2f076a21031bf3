/*
 * Mutable holder for one sticker pack offer: a name, price, availability flag, count and raw
 * sticker list. All of these are filled through setters and stay null, zero or false until set.
 */
package chat.anti.objects;

import java.util.List;

public class AvailableStickersObject {
    private String name;
    private int price;
    private boolean available;
    /**
     * Raw List, so the type of its elements is not checked here.
     */
    private List stickers;
    private int count;

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public boolean isAvailable() {
        return available;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStickers(List stickers) {
        this.stickers = stickers;
    }
}
