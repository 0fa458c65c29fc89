/*
 * Image view whose touches all go to one TouchHandler, which is built in every constructor, so it
 * is never null. When the layout changes, the handler learns the view's new size and recentres the
 * image. Flings that the handler hands back through the Flingable methods are relayed to an
 * optional FlingListener, the same listener type that FlingCoordinatorLayout accepts.
 */
package com.meldevo.lekinbufaktnew.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.meldevo.lekinbufaktnew.ui.material.FlingListener;
import com.meldevo.lekinbufaktnew.ui.material.Flingable;
import com.meldevo.lekinbufaktnew.ui.material.TouchHandler;

/**
 * ImageView that can be panned and zoomed through a TouchHandler. Flings that TouchHandler does
 * not use for moving the image are passed on to the fling listener. A single tap reaches the
 * OnClickListener through performClick.
 */
public class FlingingImageView extends ImageView implements Flingable {
    private final TouchHandler touchHandler;
    private FlingListener flingListener;

    public FlingingImageView(Context context) {
        super(context);
        touchHandler = new TouchHandler(this);
    }

    public FlingingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchHandler = new TouchHandler(this);
    }

    public FlingingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchHandler = new TouchHandler(this);
    }

    public void setFlingListener(FlingListener flingListener) {
        this.flingListener = flingListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event, down included, goes to the handler, and its return value decides whether
        // this view keeps the gesture; super.onTouchEvent is never called here.
        return touchHandler.onTouch(this, event);
    }

    /**
     * A new size brings the image back to the centre at scale 1. Layout passes that keep the
     * frame leave a zoomed or panned image where it is.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Bounds use the view's own coordinates: a view from left 40 to right 1120 gets a
            // container 1080 wide. They are set before resetToCenter so the centring uses the new
            // size.
            touchHandler.setContainerBounds(0, 0, right - left, bottom - top, 1f);
            touchHandler.resetToCenter();
        }
    }

    @Override
    public void onFlingUp() {
        // Without a listener, a fling handed back by the handler is dropped; the same holds for
        // onFlingDown.
        if (flingListener != null) {
            flingListener.onFlingUp();
        }
    }

    @Override
    public void onFlingDown() {
        if (flingListener != null) {
            flingListener.onFlingDown();
        }
    }
}
