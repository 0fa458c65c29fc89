/*
 * Turns touch input on one view into panning, pinch zoom, flings, taps and long presses by
 * changing the view's translation and scale properties. The owner must pass every touch event to
 * onTouch, which feeds a ScaleGestureDetector and a GestureDetectorCompat whose callbacks move the
 * view. limitBounds is the translation range that scrolling, flinging and spring-back clamp
 * against; updateLimits rebuilds it from fitBounds after each accepted pinch step, after each snap
 * animation and in resetToCenter. setContainerBounds must run before resetToCenter, because it
 * sets baseScale and the centering offsets that the reset applies. The view's parent is told when
 * it may intercept touches, so a drag past a horizontal edge can pass to it.
 */
package com.meldevo.lekinbufaktnew.ui.material;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.OverScroller;

public class TouchHandler {
    private final View targetView;
    /**
     * Area in the parent that the view is laid out within; setContainerBounds sets it.
     */
    private Rect containerBounds = new Rect();
    /**
     * Translation range for a given scale, filled by updateFitBounds; on an axis where the scaled
     * view fits, both ends hold the same centered value.
     */
    private Rect fitBounds = new Rect();
    /**
     * Copy of fitBounds for the view's current scale; onScroll, onFling, onTouch and springBack
     * all read it.
     */
    private Rect limitBounds = new Rect();
    private float baseScale;
    /**
     * onScale rejects any step that would take the scale below this value.
     */
    private float minScale;
    /**
     * Translation that centers the view at baseScale; resetToCenter applies it.
     */
    private float offsetX;
    private float offsetY;
    private boolean scaleEnabled = true;
    private boolean scrollEnabled = true;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private final ScaleListener scaleListener = new ScaleListener();
    private OverScroller scroller;
    /**
     * True while the scale detector was or still is in a pinch during the current event.
     */
    private boolean scaling = false;
    private boolean dragActive = false;
    /**
     * Animator from animateTo, kept so the next finger down can cancel it.
     */
    private ViewPropertyAnimator pendingAnimation;
    /**
     * Pixels kept free at the bottom of the container; updateFitBounds subtracts them from the
     * usable height.
     */
    private int bottomInset;

    public TouchHandler(View view) {
        targetView = view;

        Context context = view.getContext();
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires the view's click only once a double tap is ruled out, so click listeners
                // never see half of a double tap.
                targetView.performClick();
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                targetView.performLongClick();
                super.onLongPress(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                //returning true so the detector keeps receiving the rest of the gesture
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scrollEnabled) return false;

                // The unclamped horizontal target is kept because the parent-intercept check below
                // needs it.
                float rawX = targetView.getTranslationX() - distanceX;
                float destX = rawX;
                // Horizontal movement is clamped hard: with limits -200..0, translation -190 and
                // distanceX 20, rawX is -210 and destX becomes -200.
                if (destX < limitBounds.left) destX = limitBounds.left;
                if (destX > limitBounds.right) destX = limitBounds.right;
                float destY = targetView.getTranslationY() - distanceY;

                if (destY < limitBounds.top || destY > limitBounds.bottom) {//damped movement while outside the vertical limits
                    destY = targetView.getTranslationY() - 0.33f * distanceY;
                }

                if (destX != targetView.getTranslationX() || destY != targetView.getTranslationY()) {
                    targetView.setTranslationX(destX);
                    targetView.setTranslationY(destY);
                }

                // The scroll counts as handled only when horizontal movement dominates; mostly
                // vertical moves report unhandled.
                boolean consume = Math.abs(distanceX) > Math.abs(distanceY);

                Log.i("TouchHandler.OnScroll", "distanceX: " + distanceX + ", distanceY: " + distanceY);
                ViewParent parent = targetView.getParent();
                // Throughout a pinch the parent must not steal the gesture.
                if (scaleListener.isScaling() || scaling) {
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                } else {
                    // Once a horizontal drag would pass an edge, the parent may intercept again
                    // and take over the gesture.
                    if (rawX < limitBounds.left || rawX > limitBounds.right) {
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }

                return consume;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // OverScroller works in whole pixels, so the translation is truncated.
                final int ox = (int) targetView.getTranslationX();
                final int oy = (int) targetView.getTranslationY();

                boolean insideHorizontal = ox >= limitBounds.left && ox <= limitBounds.right;
                boolean insideVertical = oy >= limitBounds.top && oy <= limitBounds.bottom;

                // A fling only starts from inside both ranges; vertical overscroll is one twelfth
                // of the container height, so a 1200 px container allows 100 px.
                if (insideHorizontal && insideVertical) {
                    scroller.fling(ox, oy, (int) velocityX, (int) velocityY, limitBounds.left, limitBounds.right, limitBounds.top, limitBounds.bottom, 0, containerBounds.height() / 12);
                    ViewCompat.postOnAnimation(targetView, scrollRunnable);
                    return true;
                } else if (Math.abs(velocityY) > 3000 && targetView instanceof Flingable) {
                    Flingable flingable = (Flingable) targetView;
                    if (velocityY > 0) {
                        flingable.onFlingDown();
                    } else {
                        flingable.onFlingUp();
                    }
                }

                return false;
            }
        });

        // The scale detector uses the shared scaleListener, so onScroll can ask whether a pinch is
        // active.
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, false);//quick scale is turned off

        scroller = new OverScroller(context);
    }

    /**
     * Returns true and ignores the event when both scrolling and scaling are off, so the view
     * still consumes touches.
     */
    public boolean onTouch(View view, MotionEvent event) {
        if (!scrollEnabled && !scaleEnabled) return true;

        ViewParent parent = view.getParent();

        boolean scaleHandled = false;
        if (scaleEnabled) {
            boolean wasScaling = scaleDetector.isInProgress();//get previous scaling state
            scaleHandled = scaleDetector.onTouchEvent(event);
            scaling = wasScaling || scaleDetector.isInProgress();//current scaling state
        }
        // The gesture detector receives every event, even during a pinch, so taps and flings stay
        // in sync with the stream.
        boolean gestureHandled = gestureDetector.onTouchEvent(event);
        boolean handled = scaleHandled || gestureHandled;

        switch (MotionEventCompat.getActionMasked(event)) {
            // The finger takes over from the current position: the parent is stopped from
            // intercepting, and running animations and flings are halted.
            case MotionEvent.ACTION_DOWN:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (pendingAnimation != null) {
                    pendingAnimation.cancel();//cancel pending animations
                    pendingAnimation = null;
                }
                scroller.forceFinished(true);//if any scrolling is in progress - stop it right now
                dragActive = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (targetView.getScaleX() < baseScale) {//if we are scaled down below base scale, animate back to base scale
                    snapToFit();
                } else {
                    float currentX = targetView.getTranslationX();
                    float currentY = targetView.getTranslationY();
                    // Once scale is at least baseScale, a view left outside its limits springs
                    // back to the nearest allowed position.
                    if (currentX < limitBounds.left || currentX > limitBounds.right || currentY < limitBounds.top || currentY > limitBounds.bottom) {
                        springBack();
                    }
                }
                break;
            default:
                Log.i("TouchHandler", "handled: " + handled + ", scaleHandled: " + scaleHandled + ", gestureHandled: " + gestureHandled);
                // Move and pointer events report the detectors' result; down, up and cancel always
                // return true.
                return handled;
        }

        return true;
    }

    /**
     * Computes the fit range at baseScale, clamps the current translation into it and animates
     * there while restoring baseScale; on an axis that fits, left equals right, so the view ends
     * up centered.
     */
    private void snapToFit() {
        updateFitBounds(baseScale);
        animateTo(
                Math.max(Math.min(targetView.getTranslationX(), fitBounds.right), fitBounds.left),
                Math.max(Math.min(targetView.getTranslationY(), fitBounds.bottom), fitBounds.top),
                baseScale
        );
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }

    /**
     * springBack only starts motion when the position lies outside the range, and then the
     * runnable animates it.
     */
    private void springBack() {
        final int ox = (int) targetView.getTranslationX();
        final int oy = (int) targetView.getTranslationY();

        // A zero-length, zero-duration scroll followed by computeScrollOffset puts the scroller at
        // the current position before springBack reads it.
        scroller.startScroll(ox, oy, 0, 0, 0);
        scroller.computeScrollOffset();
        if (scroller.springBack(ox, oy, limitBounds.left, limitBounds.right, limitBounds.top, limitBounds.bottom)) {
            ViewCompat.postOnAnimation(targetView, scrollRunnable);
        }
    }

    /**
     * Copies the scroller's position to the view each frame and reposts itself while the scroller
     * reports motion; forceFinished on a new touch ends the loop.
     */
    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!scroller.isFinished()) {
                boolean notFinished = scroller.computeScrollOffset();

                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                targetView.setTranslationX(x);
                targetView.setTranslationY(y);

                if (notFinished) {
                    ViewCompat.postOnAnimation(targetView, this);
                }
            }
        }
    };

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private boolean scaleActive;
        /**
         * Reused for every scale step to read the matrix without allocating.
         */
        private final float[] matrixValues = new float[9];

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float currentScale = targetView.getScaleX();

            // Returning false makes the detector keep accumulating the factor instead of consuming
            // it, so scaling resumes once the combined factor stays at or above minScale.
            if (currentScale * scaleFactor < minScale) {
                return false;
            }
            // The transform is scaled about the pinch focus, then split back into translation and
            // scale; this works because resetToCenter sets the pivot to 0,0, leaving only scale
            // and translation in the matrix.
            Matrix srcMatrix = targetView.getMatrix();
            srcMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            srcMatrix.getValues(matrixValues);

            targetView.setTranslationX(matrixValues[Matrix.MTRANS_X]);
            targetView.setTranslationY(matrixValues[Matrix.MTRANS_Y]);
            targetView.setScaleX(matrixValues[Matrix.MSCALE_X]);
            targetView.setScaleY(matrixValues[Matrix.MSCALE_Y]);

            ViewParent parent = targetView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).invalidate();
            }

            // The pan range depends on scale, so it is rebuilt after each step.
            updateLimits();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleActive = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaleActive = false;
            super.onScaleEnd(detector);
        }

        public boolean isScaling() {
            return scaleActive;
        }
    }

    /**
     * ViewPropertyAnimator starts on its own; the limits are rebuilt only after it ends, once the
     * final scale is in place.
     */
    private void animateTo(float x, float y, float scale) {
        pendingAnimation = targetView.animate()
                .translationX(x)
                .translationY(y)
                .scaleX(scale)
                .scaleY(scale)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        updateLimits();
                    }
                });
    }

    /**
     * The view's laid-out size is used, so the view must be laid out already. Example: container
     * 0..1080 wide, view 1000 wide, baseScale 0.9 gives 900, so offsetX = 0 + 180 * 0.5 = 90;
     * content taller than the container is pinned to the top.
     */
    public void setContainerBounds(int left, int top, int right, int bottom, float baseScale) {
        containerBounds.set(left, top, right, bottom);
        this.baseScale = baseScale;

        float scaledWidth = scaledWidth();
        float scaledHeight = scaledHeight();

        offsetX = containerBounds.left + (containerBounds.width() - scaledWidth) * 0.5f;
        offsetY = containerBounds.top + (containerBounds.height() - scaledHeight) * 0.5f;
        if (offsetY < containerBounds.top) {
            offsetY = containerBounds.top;
        }
    }

    /**
     * Example: container width 1080 and scaled width 1500 give left -420 and right 0, a 420 px
     * pan; a scaled width of 900 gives 90 for both ends. The height calculation subtracts
     * bottomInset first.
     */
    private void updateFitBounds(float scale) {
        float scaledWidth = targetView.getMeasuredWidth() * scale;
        float scaledHeight = targetView.getMeasuredHeight() * scale;

        int width = containerBounds.width();
        int height = containerBounds.height();
        int left;
        int right;
        if (scaledWidth <= width) {
            left = right = containerBounds.left + Math.round((width - scaledWidth) * 0.5f);
        } else {
            left = containerBounds.left + Math.round(width - scaledWidth);
            right = containerBounds.left;
        }
        int top;
        int bottom;
        if (scaledHeight + bottomInset <= height) {
            top = bottom = containerBounds.top + Math.round((height - scaledHeight - bottomInset) * 0.5f);
        } else {
            top = containerBounds.top + Math.round(height - scaledHeight - bottomInset);
            bottom = containerBounds.top;
        }

        fitBounds.set(left, top, right, bottom);
    }

    private void updateLimits() {
        float scale = targetView.getScaleX();
        updateFitBounds(scale);
        limitBounds.set(fitBounds);
    }

    private float scaledWidth() {
        return baseScale * targetView.getWidth();
    }

    private float scaledHeight() {
        return baseScale * targetView.getHeight();
    }

    /**
     * A pivot of 0,0 makes the translation equal the view's top-left position, which the offsets
     * and the matrix read-back in onScale assume.
     */
    public void resetToCenter() {
        targetView.setPivotX(0);
        targetView.setPivotY(0);
        targetView.setScaleX(baseScale);
        targetView.setScaleY(baseScale);
        targetView.setTranslationX(offsetX);
        targetView.setTranslationY(offsetY);
        updateLimits();
    }
}
