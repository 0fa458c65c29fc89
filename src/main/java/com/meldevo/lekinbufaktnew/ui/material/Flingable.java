package com.meldevo.lekinbufaktnew.ui.material;

/**
 * Implemented by a view handled by TouchHandler that wants to hear about flings made outside
 * its pan limits.
 */
public interface Flingable {
    void onFlingUp();

    void onFlingDown();
}
