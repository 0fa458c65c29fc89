/*
 * The class is declared abstract although none of its methods are, so it can only be used through
 * a subclass that overrides the callbacks it cares about.
 */
package com.meldevo.lekinbufaktnew.ui;

import android.animation.Animator;

/**
 * Animator listener with empty methods, so callers override only the ones they need.
 */
public abstract class AnimatorEndListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    /**
     * The framework also calls onAnimationEnd after a cancel, so a subclass that overrides only
     * the end callback runs on cancel too.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
