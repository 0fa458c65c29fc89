/*
 * Sets up process-wide state once, when the application starts. It applies the saved locale, tells
 * Glide which view tag id to use, reads the server base URL from default preferences and builds
 * the analytics tracker up front. Every screen then reads the base URL through the static getter.
 */
package com.meldevo.lekinbufaktnew;

import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.meldevo.lekinbufaktnew.ui.LocaleHelper;

public class App extends MultiDexApplication {
    Tracker tracker;
    /**
     * Static so that activities can call getBaseUrl without a context. It is set in onCreate from
     * the FHS preference, or from the built-in default when that preference is not set.
     */
    private static String baseUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleHelper.applyLocale(this, new Configuration());
        // Glide then keeps its request data under this id instead of the view's plain tag. This
        // must happen before any image load into a view.
        ViewTarget.setTagId(R.id.glide_tag);
        baseUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("FHS", "http://site.example/");
        getTracker();

    }

    /**
     * Builds the tracker lazily, only once. It is synchronized so that parallel first calls cannot
     * create two trackers.
     */
    public synchronized Tracker getTracker() {
        if (tracker != null)
            return tracker;

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        tracker = analytics.newTracker(R.xml.tracker);
        tracker.enableAutoActivityTracking(true);
        return tracker;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }
}
