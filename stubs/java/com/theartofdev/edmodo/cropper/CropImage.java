// Stand-in for the edmodo Android image cropper (com.theartofdev.edmodo.cropper.CropImage), a library no registry
// serves: starts CropImageActivity on an image Uri with the asked options and reads the cropped image's Uri back
// from that activity's result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public final class CropImage {
    /** The request code the crop activity is started with; callers match their onActivityResult on it. */
    static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    static final String OPTION_ASPECT_X = "aspectX";
    static final String OPTION_ASPECT_Y = "aspectY";
    static final String OPTION_FORMAT = "outputCompressFormat";
    static final String OPTION_GUIDELINES = "guidelines";
    static final String OPTION_CROP_SHAPE = "cropShape";

    private CropImage() {
    }

    /** A builder for cropping the image at {@code uri}. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop activity's result from the Intent it returned, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private final Bundle options = new Bundle();

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            options.putString(OPTION_FORMAT, format.name());
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putString(OPTION_GUIDELINES, guidelines.name());
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            options.putString(OPTION_CROP_SHAPE, cropShape.name());
            return this;
        }

        /** Fixes the crop window to aspectX:aspectY. */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            options.putInt(OPTION_ASPECT_X, aspectX);
            options.putInt(OPTION_ASPECT_Y, aspectY);
            return this;
        }

        /** Opens the crop screen; its result comes to {@code activity} with request code 203. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_OPTIONS, options);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The Uri of the cropped image file. */
        public Uri getUri() {
            return uri;
        }
    }
}
