/*
 * Binds each Sticker in a list into a single ImageView per row, keeping holders in the view tag
 * for reuse. A sticker without an asset is handed by name to the shared
 * MainApplication.imageLoader. A sticker with an asset is decoded at the constructor's scale
 * through StickerHelper, and its view is sized to the sticker_size dimension.
 */
package chat.anti.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.StickerHelper;
import chat.anti.helpers.assets.StickerImageItem;
import chat.anti.objects.Sticker;

import java.util.List;

public class StickerAdapter extends BaseAdapter {

    private Activity activity;
    private final List stickers;
    private final float scale;

    public StickerAdapter(Activity activity, List stickers, float scaleSticker) {
        this.activity = activity;
        this.stickers = stickers;
        this.scale = scaleSticker;

    }

    /**
     * Wraps the name in a StickerImageItem and passes both the item and the target view to the
     * shared loader. The image is set by the loader rather than returned here.
     */
    private void loadSticker(String name, ImageView view) {
        StickerImageItem item = new StickerImageItem(name);
        MainApplication.imageLoader.load(item, view);
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Sticker. Callers that need the sticker must
        // read the list they passed in.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // The sticker is read before the inflate-or-reuse branch so that both log lines can name
        // it.
        Sticker sticker = (Sticker) stickers.get(position);

        if (view == null) {

            KUtilsKt.logInfo("sticker adapter - inflating, " + sticker.getName());
            view = LayoutInflater.from(activity).inflate(R.layout.list_item_sticker, null);
            holder = new ViewHolder();
            holder.image = view.findViewById(R.id.sticker);
            view.setTag(holder);

        } else {

            KUtilsKt.logInfo("sticker adapter - using old, " + sticker.getName());
            holder = (ViewHolder) view.getTag();
        }

        if(position == 1) {
            KUtilsKt.logInfo("sticker adapter - GC");
            System.gc();
        }

        if(sticker.getAsset() == null) {
            loadSticker(sticker.getName(),holder.image);
        } else {
            holder.image.setImageBitmap(StickerHelper.loadStickerBitmap(sticker.getName(), scale, activity));
            // Height and width are both set to the sticker_size dimension, cast from float to int.
            holder.image.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.sticker_size);
            holder.image.getLayoutParams().width = (int) activity.getResources().getDimension(R.dimen.sticker_size);
        }

        return view;
    }

    public class ViewHolder {
        ImageView image;

    }

}
