// Stand-in for Google Analytics' GoogleAnalytics: plain, no network; it only hands out the logger
// and trackers (stubs/, see README).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Only stores the resource id; the library reads tracker settings from that XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
