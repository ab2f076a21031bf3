/*
 * Loads one stored message by its id extra and shows its media, either in a VideoView or as a
 * photo decoded on a background thread into an ImageView. onCreate picks the branch. The photo
 * branch gathers bytes off the main thread and ends by calling show(), which moves back to the UI
 * thread to hide the spinner and then either sets the bitmap or posts an error status. The video
 * branch hides the spinner at once.
 */
package chat.anti.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import chat.anti.R;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ImageMessageCache;
import chat.anti.helpers.Utils;
import chat.anti.objects.Message;

/**
 * Full-screen photo or (extra video) video of one chat message (extras messageId, dialogueId).
 * Photos come from the message, its local file, the image cache or its link, in that order;
 * a downloaded photo is cached under the message id.
 */
public class MediaView extends BaseDesignActivity {

    private ImageView imageView;
    private VideoView videoView;
    /**
     * Spinner shown while a photo loads; showVideo hides it immediately, and show() hides it once
     * decoding has succeeded or failed.
     */
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_view);

        imageView = findViewById(R.id.media_image);
        videoView = findViewById(R.id.media_video);
        progress = findViewById(R.id.media_progress);

        String messageId = getIntent().getStringExtra("messageId");
        boolean video = getIntent().getBooleanExtra("video", false);
        // A missing messageId extra is treated like an unknown message (error status and finish),
        // so neither branch ever runs with a null message.
        Message message = messageId != null ? DBHelper.getInstance(this).getMessage(messageId) : null;
        if (message == null) {
            Utils.showStatusMessage(this, getString(R.string.error_generic), -1);
            finish();
            return;
        }

        if (video) {
            showVideo(message);
        } else {
            showPhoto(message, messageId);
        }
    }

    /**
     * A path or link counts as present only if it is non-null, non-empty and not the placeholder
     * "none".
     */
    private static boolean isSet(String value) {
        return value != null && !value.isEmpty() && !value.equals("none");
    }

    private void showVideo(Message message) {
        Uri uri = null;
        // A local file wins over the link, but only if it still exists on disk; a stale path falls
        // through to the link.
        if (isSet(message.getMediaPath()) && new File(message.getMediaPath()).exists()) {
            uri = Uri.fromFile(new File(message.getMediaPath()));
        } else if (isSet(message.getPhotoUrl())) {
            // When there is no local copy, the photo link field is also used as the video's stream
            // source.
            uri = Uri.parse(message.getPhotoUrl());
        }
        // With neither a file nor a link, the screen closes silently, without the error status
        // that onCreate shows.
        if (uri == null) {
            finish();
            return;
        }
        imageView.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(uri);
        videoView.start();
    }

    private void showPhoto(final Message message, final String messageId) {
        final ImageMessageCache cache = new ImageMessageCache(this);
        // Work runs on a plain thread because file decoding, cache reads and the network download
        // must not block the UI thread (Android refuses network calls there). Results come back
        // through show().
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = message.getMediaBytes();
                // The local file is used only when the message carries no bytes; it is decoded
                // directly and shown, and the cache is skipped entirely.
                if (bytes == null && isSet(message.getMediaPath()) && new File(message.getMediaPath()).exists()) {
                    Bitmap fromFile = BitmapFactory.decodeFile(message.getMediaPath());
                    show(fromFile);
                    return;
                }
                if (bytes == null) {
                    // The cache is keyed by messageId, the same key the download below writes
                    // under.
                    bytes = cache.readImage(messageId);
                }
                if (bytes == null && isSet(message.getPhotoUrl())) {
                    bytes = download(message.getPhotoUrl());
                    if (bytes != null) {
                        // Only successful downloads are cached, so a failed fetch tries the
                        // network again the next time the screen opens.
                        cache.writeImage(messageId, bytes);
                    }
                }
                // A null here, from nothing found or from bytes BitmapFactory cannot decode, makes
                // show() report an error instead of setting an image.
                show(bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null);
            }
        }).start();
    }

    /**
     * Reads the whole response into memory in 8 KiB chunks. Any exception, from a malformed URL to
     * a dropped connection, yields null rather than partial data.
     */
    private byte[] download(String link) {
        try (InputStream in = new URL(link).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Safe to call from the worker thread, because it always posts to the UI thread, where the
     * views may be touched.
     */
    private void show(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    Utils.showStatusMessage(MediaView.this, getString(R.string.error_generic), -1);
                }
            }
        });
    }
}
