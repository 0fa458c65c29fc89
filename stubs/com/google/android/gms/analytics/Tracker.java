// Stand-in for Google Analytics' Tracker: plain, no network; keeps its configuration resource id
// and the auto activity tracking flag set through enableAutoActivityTracking(boolean) (stubs/, see README).
package com.google.android.gms.analytics;

public class Tracker {
    private final int configResId;
    private boolean autoActivityTracking;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    /**
     * Only stored; no screen views are sent.
     */
    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }
}
