// Stand-in for com.txusballesteros.bubbles.BubbleLayout (the chat-heads library, which no registry serves): the
// view of one chat head; it follows the finger on the screen, reports a tap to its click listener and, when dropped
// on the trash, is removed by its BubblesManager and reported to its remove listener.
package com.txusballesteros.bubbles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {

    public interface OnBubbleClickListener {
        void onBubbleClick(BubbleLayout bubble);
    }

    public interface OnBubbleRemoveListener {
        void onBubbleRemoved(BubbleLayout bubble);
    }

    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private BubblesManager manager;
    private WindowManager.LayoutParams params;
    private OnBubbleClickListener onBubbleClickListener;
    private OnBubbleRemoveListener onBubbleRemoveListener;
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;
    private boolean dragging;

    public BubbleLayout(Context context) {
        super(context);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBubbleClickListener(OnBubbleClickListener listener) {
        onBubbleClickListener = listener;
    }

    public void setOnBubbleRemoveListener(OnBubbleRemoveListener listener) {
        onBubbleRemoveListener = listener;
    }

    void attach(BubblesManager manager, WindowManager.LayoutParams params) {
        this.manager = manager;
        this.params = params;
    }

    void notifyRemoved() {
        if (onBubbleRemoveListener != null) {
            onBubbleRemoveListener.onBubbleRemoved(this);
        }
    }

    /** The bubble takes every touch itself, so that its children don't keep it from being dragged. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return manager != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (manager == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    params.x = downX + (int) dx;
                    params.y = downY + (int) dy;
                    manager.updateBubblePosition(this, params);
                    manager.onBubbleDragged(this);
                }
                return true;
            // Letting go leaves the bubble exactly where it was dropped, whereas the chat-heads
            // library by default slides it to the nearest side of the screen.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    manager.onBubbleReleased(this);
                } else {
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    manager.onBubbleReleased(this);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (onBubbleClickListener != null) {
            onBubbleClickListener.onBubbleClick(this);
            return true;
        }
        return handled;
    }
}
