/*
 * A RecyclerView adapter that shows one logo per sticker set name and reports row clicks back
 * through ItemClickListener. The IAP response is read from cache once in the constructor, and
 * onBindViewHolder looks up each set's stickers in it by name. A "purchase_stickers" entry shows a
 * cart icon, and a set with no stickers shows a placeholder bitmap. Any other set loads the image
 * of its first sticker through the shared image loader.
 */
package chat.anti.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.assets.StickerImageItem;
import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;

import java.util.List;

public class StickerSetsAdapter extends RecyclerView.Adapter<StickerSetsAdapter.ViewHolder> {

    /**
     * Read once in the constructor; every bind looks up sets in this same object.
     */
    private final IAPResponse iapResponse;
    private final List setNames;
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;
    private Activity activity;

    // data is passed into the constructor
    public StickerSetsAdapter(Activity context, List setNames) {
        this.inflater = LayoutInflater.from(context);
        this.setNames = setNames;
        this.activity = context;
        iapResponse = IAPRepository.Companion.getFromCache(context);
    }

    public String getSetName(int position) {
        // Casts the entry to String. A click listener can use this to map a clicked position back
        // to a set name.
        return (String) setNames.get(position);
    }

    // binds the set logo to the image in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        String setName = (String) setNames.get(position);
        Bitmap bitmap = null;

        // The name "purchase_stickers" is a special entry rather than a set. It shows the cart
        // drawable, decoded from resources.
        if(setName.equals("purchase_stickers")) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_cart_64dp);
            holder.image.setImageBitmap(bitmap);
        } else {
            List<String> set = iapResponse.getStickers().getItemsByIdx(setName);

            // A null or empty lookup falls back to a bitmap built with color 0, no accessories,
            // and a scale of 1.0f.
            if(set == null || set.isEmpty()) {
                bitmap = AccessoryUtilsKt.buildAvatarBitmap(0, null, activity, 1.0f, 0, null);
                holder.image.setImageBitmap(bitmap);
            } else {
                StickerImageItem item = new StickerImageItem(set.get(0));
                MainApplication.imageLoader.load(item, holder.image);
            }
        }

        // Only bitmaps set here get the fixed logo size. When the loader fills the image, the
        // layout params are left unchanged.
        if(bitmap != null) {
            holder.image.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.sticker_set_logo_size);
            holder.image.getLayoutParams().width = (int) activity.getResources().getDimension(R.dimen.sticker_set_logo_size);
        }

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.list_item_sticker_set, parent, false);
        return new ViewHolder(view);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return this.setNames.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.sticker_set);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row has been
            // removed or a layout is pending, and the listener receives that value unchanged.
            if (itemClickListener != null) itemClickListener.onItemClick(view, this.getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // called when a row is clicked
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
