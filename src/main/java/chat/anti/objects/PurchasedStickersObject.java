/*
 * Holder that pairs a sticker pack name with its raw sticker list; the values can be set but not
 * read back.
 */
package chat.anti.objects;

import java.util.List;

public class PurchasedStickersObject {
    private String packName;
    private List stickers;

    public void setStickers(List stickers) {
        this.stickers = stickers;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }
}
