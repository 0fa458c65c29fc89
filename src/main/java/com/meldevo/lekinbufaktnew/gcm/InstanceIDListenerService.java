/*
 * When the instance ID token is refreshed, starts Service with ACTION_GCM_REGISTRATION so the
 * registration work runs there.
 */
package com.meldevo.lekinbufaktnew.gcm;

import android.content.Intent;

import com.meldevo.lekinbufaktnew.service.Service;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, Service.class);
        intent.setAction("com.meldevo.lekinbufaktnew.ACTION_GCM_REGISTRATION");
        startService(intent);
    }
}
