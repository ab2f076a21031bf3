/*
 * Feeds a Gallery, whose layout params its views carry, with square ImageViews, one per list
 * entry, reusing a recycled view when given one. Each entry is cast to AccesorieObject. The entry
 * with id "none" shows a bundled raw image; any other is loaded by slot and id through the app's
 * image loader.
 */
package chat.anti.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

import chat.anti.MainApplication;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.assets.AccessoryImageItem;
import chat.anti.objects.AccesorieObject;

/**
 * Items of the accessory cover flow: each AccesorieObject shown as its accessory image in a
 * square of the given size (pixels).
 */
public class AccesorieCFAdapter extends BaseAdapter {

    /**
     * Raw list: entries are cast to AccesorieObject in getView, so any other element type fails
     * there with a ClassCastException.
     */
    private final List accessories;
    private final int size;
    private final Activity activity;

    public AccesorieCFAdapter(List accessories, int size, Activity activity) {
        this.accessories = accessories;
        this.size = size;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return accessories.size();
    }

    @Override
    public Object getItem(int position) {
        return accessories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids don't stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is taken to be an ImageView made here; size and scale type are set only when
        // the view is new.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(activity);
            imageView.setLayoutParams(new Gallery.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        AccesorieObject accessory = (AccesorieObject) accessories.get(position);
        // Clearing first keeps a recycled view from showing the previous accessory while the new
        // image loads.
        imageView.setImageDrawable(null);
        if ("none".equals(accessory.getId()))
            imageView.setImageBitmap(BitmapUtilsKt.loadRawBitmap("acc_nothing", activity, 1f));
        else
            MainApplication.imageLoader.load(new AccessoryImageItem(accessory.getSlot(), accessory.getId()), imageView);
        return imageView;
    }
}
