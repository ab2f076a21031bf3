/*
 * Builds an avatar bitmap in the background with buildAvatarBitmap, from the avatar id, accessory
 * codes, scale and size. It then sets the bitmap on the image view on the main thread.
 */
package chat.anti.asynctasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.List;

import chat.anti.helpers.AccessoryUtilsKt;

/**
 * Draws an avatar with its accessories (codes, may be null) off the main thread and puts it into
 * the image view.
 */
public class AvatarFetcher extends AsyncTask<Void, Void, Bitmap> {
    private final ImageView imageView;
    private final int avatarId;
    private final List<String> accessoryCodes;
    private final Activity activity;
    private final float scale;
    private final int size;

    public AvatarFetcher(ImageView imageView, int avatarId, List<String> accessoryCodes, Activity activity, float scale, int size) {
        this.imageView = imageView;
        this.avatarId = avatarId;
        this.accessoryCodes = accessoryCodes;
        this.activity = activity;
        this.scale = scale;
        this.size = size;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return AccessoryUtilsKt.buildAvatarBitmap(avatarId, accessoryCodes, activity, scale, size, null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap or a missing view leaves whatever image the view already shows.
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
