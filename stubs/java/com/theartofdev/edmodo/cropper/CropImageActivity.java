// Stand-in for the edmodo Android image cropper's CropImageActivity (com.theartofdev.edmodo.cropper), a library no
// registry serves: loads the image CropImage.activity(...) was given, lets the user place the crop window, saves
// the cropped part to a file in the cache folder and returns that file's Uri as the activity result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    /** Images are loaded scaled down to at most this many pixels a side. */
    private static final int MAX_SIDE = 2048;

    private CropImageView cropImageView;
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        Bundle options = getIntent().getBundleExtra(CropImage.EXTRA_OPTIONS);
        if (options == null) {
            options = new Bundle();
        }

        cropImageView = new CropImageView(this);
        if (options.containsKey(CropImage.OPTION_ASPECT_X)) {
            cropImageView.setAspectRatio(options.getInt(CropImage.OPTION_ASPECT_X), options.getInt(CropImage.OPTION_ASPECT_Y));
        }
        if (options.containsKey(CropImage.OPTION_GUIDELINES)) {
            cropImageView.setGuidelines(CropImageView.Guidelines.valueOf(options.getString(CropImage.OPTION_GUIDELINES)));
        }
        if (options.containsKey(CropImage.OPTION_CROP_SHAPE)) {
            cropImageView.setCropShape(CropImageView.CropShape.valueOf(options.getString(CropImage.OPTION_CROP_SHAPE)));
        }
        if (options.containsKey(CropImage.OPTION_FORMAT)) {
            outputFormat = Bitmap.CompressFormat.valueOf(options.getString(CropImage.OPTION_FORMAT));
        }

        Bitmap bitmap;
        try {
            bitmap = loadBitmap(source);
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        if (bitmap == null) {
            // An image that cannot be loaded is reported as RESULT_CANCELED with no data, unlike
            // the library, which returns its error result code 204 with the exception in the
            // result.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropImageView.setImageBitmap(bitmap);

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button crop = new Button(this);
        crop.setText(android.R.string.ok);
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndFinish();
            }
        });

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Decodes the image at {@code uri}, scaled down by a power of two until no side exceeds MAX_SIDE. */
    private Bitmap loadBitmap(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > MAX_SIDE) {
            decode.inSampleSize *= 2;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, decode);
        }
    }

    /** Saves the crop window's image to the cache folder and returns its Uri to the caller. */
    private void cropAndFinish() {
        Bitmap cropped = cropImageView.getCroppedImage();
        String extension = outputFormat == Bitmap.CompressFormat.JPEG ? ".jpg"
                : outputFormat == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + extension);
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(outputFormat, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed save also returns RESULT_CANCELED, where the library returns its error code
            // 204 with the exception.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        finish();
    }
}
