/*
 * Sits beside a Glide load and never consumes its result. A caller's LoadListener takes
 * precedence, and only without one does a failure reach the user as a Snackbar; a success without
 * a listener is silent.
 */
package com.meldevo.lekinbufaktnew.ui.glide;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.meldevo.lekinbufaktnew.R;

/**
 * Request listener that reports the outcome of an image load. With a LoadListener the outcome goes
 * to it; without one a failure shows a retry Snackbar on the view. Both callbacks return false, so
 * the target still receives the result. T is the model type and Z the loaded resource type.
 */
public class GlideRequestListener<T, Z> implements RequestListener<T, Z> {
    private final View view;
    private final LoadListener listener;

    /**
     * With no LoadListener, a failure shows the Snackbar on this view.
     */
    public GlideRequestListener(View view) {
        this(view, null);
    }

    public GlideRequestListener(View view, LoadListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public boolean onException(Exception e, T model, Target<Z> target, boolean isFirstResource) {
        if (listener != null) {
            listener.onError(e);
        } else if (view != null) {
            Snackbar.make(view, R.string.connection_error_retry, Snackbar.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public boolean onResourceReady(Z resource, T model, Target<Z> target, boolean isFromMemoryCache, boolean isFirstResource) {
        if (listener != null) {
            listener.onLoaded();
        }
        return false;
    }

    public interface LoadListener {
        void onError(Exception e);

        void onLoaded();
    }
}
