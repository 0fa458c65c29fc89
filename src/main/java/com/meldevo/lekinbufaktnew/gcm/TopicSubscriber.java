/*
 * Subscribes an instance ID to a GCM topic, then records the subscription in default preferences,
 * using the bare topic name as a boolean key.
 */
package com.meldevo.lekinbufaktnew.gcm;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;

import java.io.IOException;

public class TopicSubscriber {
    public static void subscribeToTopic(Context context, String instanceId, String topic) throws IOException {
        GcmPubSub.getInstance(context).subscribe(instanceId, "/topics/" + topic, null);
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(topic, true)
                .apply();
        Log.d("Gcm subscriber", "subscribed to topic "+topic);
    }
}
