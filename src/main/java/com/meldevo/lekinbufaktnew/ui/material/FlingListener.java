package com.meldevo.lekinbufaktnew.ui.material;

/**
 * Receives vertical flings that switch the image screen between its panels.
 */
public interface FlingListener {
    void onFlingUp();

    void onFlingDown();
}
