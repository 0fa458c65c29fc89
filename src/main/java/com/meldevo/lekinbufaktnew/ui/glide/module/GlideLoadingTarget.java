/*
 * Decorator that adds a spinner to the load cycle of another Glide Target. Glide drives the start,
 * failure and ready callbacks here; each first updates the spinner and then forwards to the
 * wrapped target, while size, request and lifecycle calls pass straight through. The spinner
 * appears on onLoadStarted and is hidden again on onLoadFailed or onResourceReady.
 */
package com.meldevo.lekinbufaktnew.ui.glide.module;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

/**
 * Target that wraps the real image view target and shows the loading view while the image loads.
 * Every call is passed on to the wrapped target, which also keeps the request on the image view.
 */
public class GlideLoadingTarget<T> implements Target<Object> {
    /**
     * A raw type, so any resource can be forwarded to it; the unchecked call in onResourceReady
     * relies on the wrapped target accepting what Glide delivers.
     */
    private final Target target;
    private final CircularProgressView loadingView;

    /**
     * @param model       the loaded model (the image url); it only types the target
     * @param target      the target that draws into imageView
     * @param loadingView spinner shown while loading, may be null
     * @param imageView   the view the wrapped target draws into
     */
    public GlideLoadingTarget(T model, Target target, CircularProgressView loadingView, ImageView imageView) {
        this.target = target;
        this.loadingView = loadingView;
    }

    private void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation();
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            // GONE rather than INVISIBLE, so the spinner gives up its layout space once loading
            // ends.
            loadingView.setVisibility(View.GONE);
            loadingView.stopAnimation();
        }
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        showLoading();
        target.onLoadStarted(placeholder);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        // The spinner is hidden before forwarding, so it is gone when the wrapped target shows the
        // error drawable.
        hideLoading();
        target.onLoadFailed(e, errorDrawable);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResourceReady(Object resource, GlideAnimation<? super Object> glideAnimation) {
        hideLoading();
        target.onResourceReady(resource, glideAnimation);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        target.onLoadCleared(placeholder);
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        // Glide waits for this callback before loading, so the requested size is whatever the
        // wrapped view target measures.
        target.getSize(cb);
    }

    @Override
    public void setRequest(Request request) {
        // Glide later reads this back through getRequest to clear an older load before starting a
        // new one into the same target.
        target.setRequest(request);
    }

    @Override
    public Request getRequest() {
        return target.getRequest();
    }

    @Override
    public void onStart() {
        target.onStart();
    }

    @Override
    public void onStop() {
        target.onStop();
    }

    @Override
    public void onDestroy() {
        target.onDestroy();
    }
}
