// Stand-in for Google Cloud Messaging's GoogleCloudMessaging: there is no push server to reach,
// so send() only logs the upstream message under the tag "GoogleCloudMessaging" (stubs/, see README).
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.TreeSet;

public class GoogleCloudMessaging {
    public static final String TAG = "GoogleCloudMessaging";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Nothing is sent over the network, so unlike the library this never throws IOException.
     */
    public void send(String to, String msgId, Bundle data) throws IOException {
        StringBuilder pairs = new StringBuilder("{");
        if (data != null) {
            for (String key : new TreeSet<>(data.keySet())) {
                if (pairs.length() > 1) {
                    pairs.append(", ");
                }
                pairs.append(key).append('=').append(data.get(key));
            }
        }
        pairs.append('}');
        Log.i(TAG, "send to=" + to + " id=" + msgId + " data=" + pairs);
    }
}
