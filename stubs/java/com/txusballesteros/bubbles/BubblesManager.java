// Stand-in for com.txusballesteros.bubbles.BubblesManager (the chat-heads library, which no registry serves): puts
// bubbles (chat heads) and a trash area on the window manager as overlay windows; a bubble dropped on the trash is
// removed.
package com.txusballesteros.bubbles;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class BubblesManager {
    private final Context context;
    private final int trashLayoutResourceId;
    private final List<BubbleLayout> bubbles = new ArrayList<>();
    private WindowManager windowManager;
    private View trashView;

    private BubblesManager(Context context, int trashLayoutResourceId) {
        this.context = context;
        this.trashLayoutResourceId = trashLayoutResourceId;
    }

    /** Gets the window manager and adds the trash area (hidden until a bubble is dragged). */
    public void initialize() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (trashLayoutResourceId != 0) {
            trashView = LayoutInflater.from(context).inflate(trashLayoutResourceId, null);
            trashView.setVisibility(View.GONE);
            WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            windowManager.addView(trashView, params);
        }
    }

    /** Shows the bubble as an overlay window at (x, y) from the screen's top left. */
    public void addBubble(BubbleLayout bubble, int x, int y) {
        WindowManager.LayoutParams params = overlayParams(0);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        bubble.attach(this, params);
        windowManager.addView(bubble, params);
        bubbles.add(bubble);
    }

    /** Takes the bubble off the screen and tells its remove listener. */
    public void removeBubble(BubbleLayout bubble) {
        if (bubbles.remove(bubble)) {
            windowManager.removeView(bubble);
            bubble.notifyRemoved();
        }
    }

    /** Takes every bubble and the trash off the screen. */
    public void recycle() {
        for (BubbleLayout bubble : new ArrayList<>(bubbles)) {
            removeBubble(bubble);
        }
        if (trashView != null) {
            windowManager.removeView(trashView);
            trashView = null;
        }
    }

    void updateBubblePosition(BubbleLayout bubble, WindowManager.LayoutParams params) {
        windowManager.updateViewLayout(bubble, params);
    }

    void onBubbleDragged(BubbleLayout bubble) {
        if (trashView != null) {
            trashView.setVisibility(View.VISIBLE);
            trashView.setPressed(isOverTrash(bubble));
        }
    }

    /** Removes the bubble when it was let go over the trash, and hides the trash. */
    void onBubbleReleased(BubbleLayout bubble) {
        if (trashView == null) {
            return;
        }
        boolean overTrash = isOverTrash(bubble);
        trashView.setPressed(false);
        trashView.setVisibility(View.GONE);
        if (overTrash) {
            removeBubble(bubble);
        }
    }

    private boolean isOverTrash(BubbleLayout bubble) {
        int[] location = new int[2];
        trashView.getLocationOnScreen(location);
        Rect trash = new Rect(location[0], location[1], location[0] + trashView.getWidth(), location[1] + trashView.getHeight());
        bubble.getLocationOnScreen(location);
        return trash.contains(location[0] + bubble.getWidth() / 2, location[1] + bubble.getHeight() / 2);
    }

    private static WindowManager.LayoutParams overlayParams(int extraFlags) {
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | extraFlags,
                PixelFormat.TRANSLUCENT);
    }

    public static class Builder {
        private final Context context;
        private int trashLayoutResourceId;

        public Builder(Context context) {
            this.context = context;
        }

        /** The layout shown as the trash area that bubbles are dropped on to remove them. */
        public Builder setTrashLayout(int trashLayoutResourceId) {
            this.trashLayoutResourceId = trashLayoutResourceId;
            return this;
        }

        public BubblesManager build() {
            return new BubblesManager(context, trashLayoutResourceId);
        }
    }
}
