package chat.anti.objects;

/**
 * A sticker by name. One with an asset is drawn from the app's own files; one without is loaded
 * by name from the sticker host.
 */
public class Sticker {
    private final String asset;
    private final String name;

    public Sticker(String asset, String name, String set) {
        this.asset = asset;
        this.name = name;
    }

    public String getAsset() {
        return asset;
    }

    public String getName() {
        return name;
    }
}
