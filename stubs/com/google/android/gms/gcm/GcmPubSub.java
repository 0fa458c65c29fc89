// Stand-in for Google Cloud Messaging's GcmPubSub: subscribe() records the topic in a private
// SharedPreferences file (string set under "topics") and logs it (stubs/, see README).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    public static final String PREFS = "com.google.android.gms.gcm.GcmPubSub";
    public static final String KEY_TOPICS = "topics";

    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /**
     * Unlike the real GcmPubSub, which contacts the GCM server, this only adds the topic to a
     * local set; the extras are ignored.
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(prefs.getStringSet(KEY_TOPICS, new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet(KEY_TOPICS, topics).commit();
        Log.i("GcmPubSub", "subscribe token=" + registrationToken + " topic=" + topic);
    }
}
