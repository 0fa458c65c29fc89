/*
 * Prepares each newly created application for a test in a fixed order: first the reflective Glide
 * reset, then the backend URL written to preferences, and only then App.onCreate.
 */
package com.meldevo.lekinbufaktnew;

import android.preference.PreferenceManager;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;

import backend.BackendServer;

/**
 * The app as tests start it: before App.onCreate it points preference FHS at the backend
 * stand-in (as the FHS push message would) and clears the Glide tag id that App sets once per
 * process, since every test creates the application anew in the same class loader.
 */
public class TestApp extends App {
    /**
     * Set only when no backend.url system property is given; every such onCreate starts a new
     * BackendServer and overwrites this reference.
     */
    static BackendServer backend;

    @Override
    public void onCreate() {
        try {
            Field tagId = ViewTarget.class.getDeclaredField("tagId");
            tagId.setAccessible(true);
            tagId.set(null, null);
            Field tagUsed = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
            tagUsed.setAccessible(true);
            tagUsed.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Without the property, port 0 lets BackendServer bind any free port, and its base URL
        // becomes the value that is stored.
        String url = System.getProperty("backend.url");
        if (url == null) {
            backend = BackendServer.start(0);
            url = backend.getBaseUrl();
        }
        // commit() writes synchronously, so the URL is in place before super.onCreate runs.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("FHS", url).commit();
        super.onCreate();
    }
}
