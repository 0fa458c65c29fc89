// Stand-in for Google Cloud Messaging's GcmListenerService: a Service that hands a started intent's
// extras to onMessageReceived(from, data), so a downstream message arrives by starting it
// (stubs/, see README).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {
    private static final String DEFAULT_FROM = "YOUR_GCM_SENDER_ID";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = new Bundle();
        if (intent != null && intent.getExtras() != null) {
            data.putAll(intent.getExtras());
        }
        String from = data.getString("from");
        if (from != null) {
            data.remove("from");
        } else {
            from = DEFAULT_FROM;
        }
        // Runs on the main thread inside onStartCommand, unlike the library, which calls
        // onMessageReceived on a background thread.
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
