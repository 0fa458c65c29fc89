/*
 * Static helpers that show a view with animation: a scale and fade set inflated from animator
 * resources, or a circular reveal on Lollipop and later. An AnimationCallback decides through its
 * return values whether the drawing cache is turned on at the start and off at the end of the
 * scale and fade. For the reveal, the callback is only notified at start, end and cancel.
 */
package com.meldevo.lekinbufaktnew.ui.material.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.meldevo.lekinbufaktnew.R;

public class AnimationHelper {
    public static int shortDuration = 150;
    public static int mediumDuration = 400;
    public static int longDuration = 800;

    /**
     * Method to animate appearance of a view
     *
     * @param view    View which appearance to animate
     */
    public static void appearAnimated(final View view, int cachePolicy, final AnimationCallback callback) {
        view.setVisibility(View.VISIBLE);
        // The view is shown fully transparent, so it doesn't flash at full opacity before the
        // animators take over.
        view.setAlpha(0f);
        if (callback != null) {
            new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {


                    if (!callback.shouldSkipCacheOnStart(view)) {
                        view.setDrawingCacheEnabled(true);
                    }
                }

                @Override
                public void onAnimationEnd(View view) {
                    if (!callback.shouldSkipCacheOnEnd(view)) {
                        view.setDrawingCacheEnabled(false);
                    }
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            };
        }

        // loadAnimator gives a new Animator on each call, so separate calls never share animation
        // state.
        Animator scale = AnimatorInflater.loadAnimator(view.getContext(), R.animator.appear);
        scale.setTarget(view);

        Animator fadeIn = AnimatorInflater.loadAnimator(view.getContext(), R.animator.fade_in);
        fadeIn.setTarget(view);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scale, fadeIn);
        // The drawing cache is enabled for the duration of the set unless a callback opts out.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                // With no callback the cache is always turned on; a callback can opt out of the
                // start and end steps separately.
                if (callback == null || !callback.shouldSkipCacheOnStart(view)) {
                    view.setDrawingCacheEnabled(true);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator.cancel also calls onAnimationEnd, so this runs after a cancel as well.
                if (callback == null || !callback.shouldSkipCacheOnEnd(view)) {
                    view.setDrawingCacheEnabled(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.start();
    }

    /**
     * In appearAnimated the first two results decide drawing-cache use; circularReveal ignores
     * every result and uses the calls only as notifications.
     */
    public interface AnimationCallback {
        boolean shouldSkipCacheOnStart(View view);

        boolean shouldSkipCacheOnEnd(View view);

        boolean onCancel(View view);
    }

    /**
     * Method to animate appearance of a view with circular reveal effect
     *
     * @param view View which appearance to animate
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void circularReveal(final View view, final AnimationCallback callback) {
        // The reveal is centered 24 dp in from the right edge and halfway down, and grows to the
        // larger side. Example: a 360 x 200 px view at density 2 gives center 312,100 and radius
        // 360.
        Animator reveal = ViewAnimationUtils.createCircularReveal(view, view.getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, view.getResources().getDisplayMetrics()), view.getHeight() / 2, 0, Math.max(view.getWidth(), view.getHeight()));
        // The view is made visible only after the reveal is created and before it starts.
        view.setVisibility(View.VISIBLE);
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                callback.shouldSkipCacheOnStart(view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.shouldSkipCacheOnEnd(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                callback.onCancel(view);
            }
        });
        reveal.start();
    }
}
