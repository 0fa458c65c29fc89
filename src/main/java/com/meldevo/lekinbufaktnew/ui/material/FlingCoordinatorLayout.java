/*
 * The gesture detector is fed from two places: onInterceptTouchEvent sees every event while a
 * child owns the gesture, and onTouchEvent sees the rest once this layout owns it. Only a mostly
 * vertical fling reaches the FlingListener, and only the ACTION_UP that completes it is
 * intercepted.
 */
package com.meldevo.lekinbufaktnew.ui.material;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * CoordinatorLayout that reports vertical flings made anywhere on it. It watches the events on
 * their way to the children and takes a gesture only when it ends in a fling, so taps on its
 * children still work.
 */
public class FlingCoordinatorLayout extends CoordinatorLayout {
    private GestureDetector gestureDetector;
    private FlingListener flingListener;

    public FlingCoordinatorLayout(Context context) {
        super(context);
        init(context);
    }

    public FlingCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlingCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector returns this value for ACTION_DOWN; it never causes an
                // interception, because interception also needs ACTION_UP.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly vertical flings count; a sideways swipe over the avatar lists does not.
                if (flingListener == null || Math.abs(velocityY) <= Math.abs(velocityX)) {
                    return false;
                }
                // Screen y grows downward, so a positive velocityY is a downward fling: velocities
                // (300, -1200) report onFlingUp and (0, 800) report onFlingDown, while equal
                // magnitudes were already rejected.
                if (velocityY > 0) {
                    flingListener.onFlingDown();
                } else {
                    flingListener.onFlingUp();
                }
                return true;
            }
        });
    }

    public void setFlingListener(FlingListener flingListener) {
        this.flingListener = flingListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every ACTION_DOWN passes here first, so the detector sees the whole gesture while a
        // child handles it. A fling that ends over a child is taken from it, so the child gets
        // ACTION_CANCEL instead of a click.
        boolean flung = gestureDetector.onTouchEvent(ev) && ev.getActionMasked() == MotionEvent.ACTION_UP;
        // For ACTION_UP the detector returns onFling's result, so a tap ends with false and stays
        // with the child. The action check keeps onDown's true on ACTION_DOWN from taking every
        // gesture.
        return flung || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first so the children's behaviors still get their touch events.
        super.onTouchEvent(ev);
        // The ACTION_DOWN was already fed in onInterceptTouchEvent. Returning true keeps the rest
        // of a gesture that no child took coming here.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            gestureDetector.onTouchEvent(ev);
        }
        return true;
    }
}
