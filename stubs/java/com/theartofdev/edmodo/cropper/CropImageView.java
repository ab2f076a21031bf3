// Stand-in for the edmodo Android image cropper's CropImageView (com.theartofdev.edmodo.cropper), a library no
// registry serves: shows an image with a crop window the user moves and resizes (kept at the asked aspect ratio)
// and cuts that window out of the image.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * This stub draws everything on one plain View, while the edmodo cropper's CropImageView is a
 * FrameLayout that holds an image view and a separate crop overlay view.
 */
public class CropImageView extends View {

    /**
     * Only ON exists in this stub; the edmodo cropper also offers OFF and ON_TOUCH.
     */
    public enum Guidelines {
        /** Draws the rule-of-thirds lines inside the crop window. */
        ON
    }

    /**
     * Only RECTANGLE exists in this stub; the edmodo cropper also offers OVAL.
     */
    public enum CropShape {
        RECTANGLE
    }

    private static final int NONE = -1;
    private static final int MOVE = 4;
    /** Corners in the order left-top, right-top, right-bottom, left-bottom. */
    private static final boolean[] CORNER_RIGHT = {false, true, true, false};
    private static final boolean[] CORNER_BOTTOM = {false, false, true, true};

    private final float density = getResources().getDisplayMetrics().density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap bitmap;
    /** The crop window in the bitmap's own pixels. */
    private final RectF crop = new RectF();
    private int aspectX;
    private int aspectY;
    private Guidelines guidelines;
    private CropShape cropShape = CropShape.RECTANGLE;

    private int handle = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        shadePaint.setColor(Color.argb(170, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setColor(Color.argb(170, 255, 255, 255));
        guidelinePaint.setStrokeWidth(density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropWindow();
    }

    /** Fixes the crop window to aspectX:aspectY. */
    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        resetCropWindow();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    /** The part of the image inside the crop window. */
    public Bitmap getCroppedImage() {
        // With no image set, this stub throws on bitmap.getWidth(), while the edmodo cropper
        // returns null.
        Rect r = new Rect();
        crop.round(r);
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
    }

    /** The largest window of the aspect ratio (the whole image without one), centred on the image. */
    private void resetCropWindow() {
        if (bitmap == null) {
            return;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            float s = Math.min(w / aspectX, h / aspectY);
            float cw = s * aspectX;
            float ch = s * aspectY;
            crop.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
        } else {
            crop.set(0, 0, w, h);
        }
        invalidate();
    }

    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private float offsetX() {
        return (getWidth() - bitmap.getWidth() * scale()) / 2;
    }

    private float offsetY() {
        return (getHeight() - bitmap.getHeight() * scale()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = scale();
        float ox = offsetX();
        float oy = offsetY();
        RectF image = new RectF(ox, oy, ox + bitmap.getWidth() * scale, oy + bitmap.getHeight() * scale);
        RectF window = new RectF(ox + crop.left * scale, oy + crop.top * scale,
                ox + crop.right * scale, oy + crop.bottom * scale);
        canvas.drawBitmap(bitmap, null, image, bitmapPaint);

        // shade the image outside the window
        canvas.drawRect(image.left, image.top, image.right, window.top, shadePaint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, shadePaint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, shadePaint);

        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, guidelinePaint);
                canvas.drawLine(window.left, y, window.right, y, guidelinePaint);
            }
        }
        if (cropShape == CropShape.RECTANGLE) {
            canvas.drawRect(window, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float scale = scale();
        // the touch point in bitmap pixels
        float x = (event.getX() - offsetX()) / scale;
        float y = (event.getY() - offsetY()) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handle = findHandle(x, y, 24 * density / scale);
                lastX = x;
                lastY = y;
                return handle != NONE;
            case MotionEvent.ACTION_MOVE:
                if (handle == MOVE) {
                    moveWindow(x - lastX, y - lastY);
                } else if (handle != NONE) {
                    dragCorner(handle, x, y, 32 * density / scale);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle = NONE;
                return true;
            default:
                return handle != NONE;
        }
    }

    private int findHandle(float x, float y, float radius) {
        for (int i = 0; i < 4; i++) {
            float cx = CORNER_RIGHT[i] ? crop.right : crop.left;
            float cy = CORNER_BOTTOM[i] ? crop.bottom : crop.top;
            if (Math.abs(x - cx) <= radius && Math.abs(y - cy) <= radius) {
                return i;
            }
        }
        return crop.contains(x, y) ? MOVE : NONE;
    }

    /** Moves the window by (dx, dy), keeping it inside the image. */
    private void moveWindow(float dx, float dy) {
        dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
        dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
        crop.offset(dx, dy);
    }

    /** Drags one corner to (x, y) while the opposite corner stays, at the fixed aspect ratio if one is set. */
    private void dragCorner(int corner, float x, float y, float minSize) {
        boolean right = CORNER_RIGHT[corner];
        boolean bottom = CORNER_BOTTOM[corner];
        float fixedX = right ? crop.left : crop.right;
        float fixedY = bottom ? crop.top : crop.bottom;
        float maxW = right ? bitmap.getWidth() - fixedX : fixedX;
        float maxH = bottom ? bitmap.getHeight() - fixedY : fixedY;
        float w = Math.max(minSize, right ? x - fixedX : fixedX - x);
        float h = Math.max(minSize, bottom ? y - fixedY : fixedY - y);
        if (aspectX > 0 && aspectY > 0) {
            float s = Math.max(w / aspectX, h / aspectY);
            s = Math.min(s, Math.min(maxW / aspectX, maxH / aspectY));
            w = s * aspectX;
            h = s * aspectY;
        } else {
            w = Math.min(w, maxW);
            h = Math.min(h, maxH);
        }
        crop.left = right ? fixedX : fixedX - w;
        crop.right = right ? fixedX + w : fixedX;
        crop.top = bottom ? fixedY : fixedY - h;
        crop.bottom = bottom ? fixedY + h : fixedY;
    }
}
