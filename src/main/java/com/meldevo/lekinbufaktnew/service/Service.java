/*
 * Runs queued intents one at a time on an IntentService worker thread and dispatches three
 * actions: GCM registration, sending a new post, and user sign-in, each sent upstream as a GCM
 * message with a messageType field. Registration gets an instance ID token, sends a REGISTRATION
 * message, re-sends stored credentials, subscribes to topics, records the token and app version in
 * the default SharedPreferences, and then sends a local REG_COMPLETE broadcast. Toasts are posted
 * through a Handler made in onCreate, since onHandleIntent does not run on the main thread.
 */
package com.meldevo.lekinbufaktnew.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.meldevo.lekinbufaktnew.R;
import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.gcm.TopicSubscriber;
import com.meldevo.lekinbufaktnew.ui.LocaleHelper;

import java.io.IOException;

public class Service extends IntentService {

    /**
     * Every topic here is subscribed on each registration.
     */
    private static final String[] topics = {"lekinbufakt"};
    /**
     * Made in onCreate, which runs on the main thread, so runnables posted to it can show toasts.
     */
    private Handler handler;

    public Service() {
        // Names the worker thread.
        super("MyService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Locale is set before any string resource is read for a toast.
        LocaleHelper.applyLocale(this, new Configuration());
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions other than the three below are ignored.
        String action = intent.getAction();

        if("com.meldevo.lekinbufaktnew.ACTION_GCM_REGISTRATION".equals(action)) {
            handleRegistration(intent);
        } else if("com.meldevo.lekinbufaktnew.ACTION_SEND_NEW_POST".equals(action)) {
            sendNewPost(intent);
        } else if("com.meldevo.lekinbufaktnew.ACTION_USER_SIGN_IN".equals(action)) {
            sendUserSignIn(intent);
        }
    }

    private void sendNewPost(Intent intent) {
        String title = intent.getStringExtra("TITLE");
        String text = intent.getStringExtra("TEXT");

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        try {
            Bundle data = new Bundle();
            data.putString("messageType", "NEW_POST");
            data.putString("title", title);
            data.putString("body", text);
            // Each upstream message takes its id from AppController.getMessageId.
            gcm.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", AppController.getMessageId(), data);
            Log.d("MyService", "new post sent");
            // The toast is shown only when send returns without an IOException; on failure the
            // error is just logged.
            showToast(R.string.new_post_sent, Toast.LENGTH_LONG);
        } catch (IOException exception) {
            Log.d("MyService", "Error sending new post", exception);
            exception.printStackTrace();
        }
    }

    private void handleRegistration(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Re-registers when no token is stored or the stored version TAV differs from the current
        // one. TAV defaults to 1, so with app version 1 and no TAV stored, only a missing token
        // triggers it.
        if(sharedPreferences.getString("TOKEN", null) == null || sharedPreferences.getInt("TAV", 1) != AppController.getAppVersion(this)) {
            String token;
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks on the network, which is fine on this worker thread but must not
                // move to the main thread.
                token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);

                Log.i("MyService", "GCM Registration Token: " + token);

                // sendRegistration catches its own IOException, so only a failed getToken or topic
                // subscription reaches the catch below.
                sendRegistration();
                subscribeToTopics(token);

                // Token and version are written only after everything succeeded, so a failure
                // leaves TOKEN unset and the next registration intent tries again.
                sharedPreferences.edit()
                        .putBoolean("TSTS", true)
                        .putString("TOKEN", token)
                        .putInt("TAV", AppController.getAppVersion(this))
                        .apply();
            } catch (Exception e) {
                Log.d("MyService", "Failed to complete token refresh", e);
                sharedPreferences
                        .edit()
                        .putBoolean("TSTS", false)
                        .apply();
            }
            // Sent after both success and failure, so listeners must check TSTS for the outcome.
            Intent registrationComplete = new Intent("REG_COMPLETE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        } else {
            // The token is current here; without a stored UID the registration and topic
            // subscription are re-sent, but no REG_COMPLETE is broadcast on this path.
            String token = sharedPreferences.getString("TOKEN", null);
            if(sharedPreferences.getString("UID", null) == null) {
                sendRegistration();
                try {
                    subscribeToTopics(token);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendRegistration() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        try {
            Bundle data = new Bundle();
            data.putString("messageType", "REGISTRATION");
            gcm.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", AppController.getMessageId(), data);
            Log.d("MyService", "registration sent");
        } catch (IOException exception) {
            Log.d("MyService", "Error registration sending", exception);
            exception.printStackTrace();
        }

        // Stored credentials UN and UP are resent only when both exist.
        String userName = sharedPreferences.getString("UN", null);
        String password = sharedPreferences.getString("UP", null);

        if(userName != null && password != null) {
            // This intent only carries extras; it is handed straight to sendUserSignIn on this
            // thread, not started as a new service job.
            Intent signInIntent = new Intent(this, Service.class);
            signInIntent.setAction("com.meldevo.lekinbufaktnew.ACTION_USER_SIGN_IN");
            signInIntent.putExtra("userName", userName);
            signInIntent.putExtra("password", password);
            sendUserSignIn(signInIntent);
        }
    }

    private void sendUserSignIn(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Bundle data = new Bundle();
        data.putString("messageType", "USER_REG");
        data.putString("userName", intent.getStringExtra("userName"));
        data.putString("password", intent.getStringExtra("password"));
        // Success is silent; only a failed send shows the connection error toast.
        try {
            gcm.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", AppController.getMessageId(), data);
        } catch (IOException exception) {
            showToast(R.string.connection_error, Toast.LENGTH_SHORT);
            exception.printStackTrace();
        }
    }

    private void showToast(final int messageRes, final int duration) {
        // Toast must be made on a thread with a Looper, so the call is posted to the main-thread
        // handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Service.this, messageRes, duration).show();
            }
        });
    }

    private void subscribeToTopics(String token) throws IOException {
        // An IOException from any topic stops the loop, so later topics are skipped and the caller
        // sees the failure.
        for (String topic : topics) {
            TopicSubscriber.subscribeToTopic(this, token, topic);
        }
    }
}
