/*
 * Turns photo bytes into a bitmap for one message row. The background step decrypts the bytes when
 * they start with the secret marker and the message has a dialogue id, then decodes them with the
 * given sample size. On the main thread the result is dropped if the row's holder now shows
 * another position. Otherwise the progress bar is hidden and any bitmap is shown. setProgressBar
 * and setViewHolder must be called before execute for these checks to apply.
 */
package chat.anti.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.nio.charset.StandardCharsets;

import chat.anti.adapters.MessageAdapter;
import chat.anti.helpers.KUtilsKt;
import chat.anti.objects.Message;

/**
 * Decodes a message's photo bytes off the main thread, sampled down by sampleSize (secret-chat
 * photos, stored with the "[sEcr3T]" marker, are decrypted with the dialogue's key first), and
 * shows the bitmap in the row's image view if the row still shows the same position.
 */
public class MediaDecoder extends AsyncTask<String, Void, Bitmap> {
    /**
     * This marker is compared byte by byte against the start of the photo data.
     */
    private static final byte[] SECRET_MARKER = "[sEcr3T]".getBytes(StandardCharsets.UTF_8);

    private final int sampleSize;
    private final ImageView imageView;
    private final Message message;
    private final byte[] data;
    private final Context context;
    private ProgressBar progressBar;
    private MessageAdapter.ViewHolder viewHolder;
    /**
     * This position is compared with the holder's rowPosition at delivery time to detect a
     * recycled row.
     */
    private int position;

    public MediaDecoder(int sampleSize, ImageView imageView, Message message, byte[] data, Context context) {
        this.sampleSize = sampleSize;
        this.imageView = imageView;
        this.message = message;
        this.data = data;
        this.context = context;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setViewHolder(MessageAdapter.ViewHolder viewHolder, int position) {
        this.viewHolder = viewHolder;
        this.position = position;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        byte[] bytes = data;
        // Without a dialogue id the marked bytes are decoded as they are; decodeByteArray returns
        // null for data it cannot read, so the view is then left unchanged.
        if (isSecret(bytes) && message.getDialogueId() != null) {
            bytes = KUtilsKt.decryptFileData(message.getDialogueId(), bytes, false);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // For example, 4 keeps every fourth pixel on each side, so a 4000×3000 photo decodes at
        // 1000×750.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A stale row keeps its own progress bar and image. With no holder set, the result is
        // always applied.
        if (viewHolder != null && viewHolder.rowPosition != position) return;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isSecret(byte[] bytes) {
        // Data shorter than the marker counts as plain.
        if (bytes == null || bytes.length < SECRET_MARKER.length) return false;
        for (int i = 0; i < SECRET_MARKER.length; i++) {
            if (bytes[i] != SECRET_MARKER[i]) return false;
        }
        return true;
    }
}
