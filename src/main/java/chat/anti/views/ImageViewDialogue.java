/*
 * Opens the dialog at once with an empty ImageView, then downloads and decodes the image from url
 * on a new thread and sets it on the UI thread through the activity. The share button sends url
 * itself as plain text, not the image. On an exception the stack trace is printed and a generic
 * error toast is shown, and the dialog stays open and empty.
 */
package chat.anti.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

import chat.anti.R;

/**
 * Shows the image behind a shared link (a message shared as a picture), with a button that
 * hands the link to the share chooser.
 */
public class ImageViewDialogue {

    private final Activity activity;
    private final String url;

    public ImageViewDialogue(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void show() {
        final ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The negative button has a null listener, so it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(imageView)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, url);
                        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_via)));
                    }
                })
                .setNegativeButton(R.string.close, null)
                .create();
        dialog.show();

        // Network I/O runs off the main thread; the thread keeps references to the activity and
        // view until the download ends, even when the dialog is closed earlier.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    // decodeStream returns null for data it can't decode, which leaves the view
                    // empty with no toast.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // The view may be set only on the UI thread, hence the hand-off.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
