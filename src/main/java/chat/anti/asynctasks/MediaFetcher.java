/*
 * Fetches a message row's media. In the background it downloads the link's bytes into memory, sets
 * them on the message, and saves that one message with markUnread off. On the main thread a null
 * result only hides the progress bar. Bytes go to the adapter's onMediaLoaded with the holder and
 * position from setViewHolder and the current user's id, or null when nobody is logged in.
 * setProgressBar and setViewHolder must be called before execute so these values are there.
 */
package chat.anti.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import chat.anti.adapters.MessageAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.objects.Message;

/**
 * Downloads the media of a message row from its link ("none" when it has none), keeps the bytes
 * on the message and in the local store, and hands them to the adapter's onMediaLoaded, which
 * decodes them into the row. Nothing is fetched without a link; the progress bar then goes.
 */
public class MediaFetcher extends AsyncTask<String, Void, byte[]> {
    private final ImageView imageView;
    private final Message message;
    private final Context context;
    private final MessageAdapter adapter;
    private ProgressBar progressBar;
    private MessageAdapter.ViewHolder viewHolder;
    private int position;

    public MediaFetcher(ImageView imageView, Message message, Context context, MessageAdapter adapter) {
        this.imageView = imageView;
        this.message = message;
        this.context = context;
        this.adapter = adapter;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setViewHolder(MessageAdapter.ViewHolder viewHolder, int position) {
        this.viewHolder = viewHolder;
        this.position = position;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        String url = message.getPhotoUrl();
        // Returning null here takes the same path as a failed download: onPostExecute only hides
        // the progress bar.
        if (url == null || url.equals("none")) return null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The body is copied in 8 KB chunks until read returns -1, so the whole file is
                // held in memory.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                byte[] data = out.toByteArray();
                // The bytes are set before the save, so the stored copy carries them and later
                // loads need no download.
                message.setPhotoData(data);
                List<Message> stored = new ArrayList<>();
                stored.add(message);
                // markUnread is false, so saving an already-known message again does not count it
                // as unread.
                DBHelper.getInstance(context).saveMessages(stored, false);
                return data;
            } finally {
                // The connection is closed in finally, even when reading throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] data) {
        if (data == null) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            return;
        }
        ParseUser user = ParseUser.getCurrentUser();
        adapter.onMediaLoaded(data, imageView, message, user != null ? user.getObjectId() : null, progressBar, viewHolder, position);
    }
}
