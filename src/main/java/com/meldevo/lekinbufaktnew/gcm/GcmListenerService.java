/*
 * Receives GCM push messages and maps each message's messageType string to a numeric code. It then
 * acts on that code, mostly by writing values into the default SharedPreferences. Some codes also
 * send broadcasts inside the app, show notifications through LocaleHelper, or, for activation,
 * fetch user info from the server synchronously. Every message goes through handleMessage whatever
 * its sender, then to handleMessageType. Payload values arrive as strings, and the numeric ones
 * are parsed in place.
 */
package com.meldevo.lekinbufaktnew.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meldevo.lekinbufaktnew.App;
import com.meldevo.lekinbufaktnew.rest.models.Authority;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.retrofit.ServiceGenerator;
import com.meldevo.lekinbufaktnew.rest.retrofit.UserEndPoint;
import com.meldevo.lekinbufaktnew.ui.LocaleHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    /**
     * Maps message type names to the codes the switch in handleMessage tests. SYNC, IMAGE_VARIANT
     * and VIEW_IMAGE have codes but no case, so they change nothing.
     */
    private static final HashMap<String, Integer> messageTypeCodes;

    static {
        messageTypeCodes = new HashMap<>();
        messageTypeCodes.put("USER_REGISTRATION", 1);
        messageTypeCodes.put("USER_SIGN_IN", 2);
        messageTypeCodes.put("SYNC", 3);
        messageTypeCodes.put("IMAGE_PACKAGE", 4);
        messageTypeCodes.put("IMAGE_VARIANT", 5);
        messageTypeCodes.put("VIEW_IMAGE", 6);
        messageTypeCodes.put("YRM", 10);
        messageTypeCodes.put("AL", 11);
        messageTypeCodes.put("AV", 12);
        messageTypeCodes.put("FHS", 13);
        messageTypeCodes.put("ART", 14);
        messageTypeCodes.put("SETREF", 15);
        // ACTIVATED uses 0, so it cannot collide with the -1 used for unknown types.
        messageTypeCodes.put("ACTIVATED", 0);
        messageTypeCodes.put("NEW_POST", 16);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs LocaleHelper.applyLocale once per service instance, before any message is handled.
        LocaleHelper.applyLocale(this, new Configuration());
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // This is null when the payload has no messageType; handleMessage then falls to the -1
        // path and does nothing.
        String messageType = data.getString("messageType");
        Log.d("Gcm Listener", "From: " + from);
        Log.d("Gcm Listener", "Message type: " + messageType);

        // Both branches call handleMessage, so topic messages and direct messages are handled the
        // same way.
        if (from.startsWith("/topics/")) {
            handleMessage(data);
        } else {
            handleMessage(data);
        }
        handleMessageType(messageType);
    }

    private void handleMessageType(String messageType) {
    }

    private void handleMessage(Bundle data) {
        String messageType = data.getString("messageType");
        // One preferences instance serves every case below.
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // A type missing from the table, or no type at all, matches no case.
        switch (messageTypeCodes.containsKey(messageType) ? messageTypeCodes.get(messageType) : -1) {
            case 1: // USER_REGISTRATION
                String result = data.getString("result");
                String userName = data.getString("userName");
                String password = data.getString("password");
                // Credentials are stored under UN and UP only on success. The broadcast below is
                // sent whatever the result, and its extras may be null.
                if ("success".equals(result)) {
                    PreferenceManager
                            .getDefaultSharedPreferences(this)
                            .edit()
                            .putString("UN", userName)
                            .putString("UP", password)
                            .apply();
                }
                Intent intent = new Intent("com.meldevo.lekinbufaktnew.ACTION_USER_REGISTRATION");
                // setPackage limits delivery to receivers inside this app.
                intent.setPackage(getPackageName());
                intent.putExtra("result", result);
                intent.putExtra("userName", userName);
                intent.putExtra("password", password);
                sendBroadcast(intent);
                break;
            case 2: // USER_SIGN_IN
                // The case shares the switch scope with case 1, so it reassigns the variables
                // declared there instead of declaring new ones.
                result = data.getString("result");
                userName = data.getString("userName");
                password = data.getString("password");
                if ("success".equals(result)) {
                    PreferenceManager
                            .getDefaultSharedPreferences(this)
                            .edit()
                            .putString("UN", userName)
                            .putString("UP", password)
                            .apply();
                }
                intent = new Intent("com.meldevo.lekinbufaktnew.ACTION_USER_SIGN_IN");
                intent.setPackage(getPackageName());
                intent.putExtra("result", result);
                intent.putExtra("userName", userName);
                intent.putExtra("password", password);
                sendBroadcast(intent);
                break;
            case 4: // IMAGE_PACKAGE
                String imagePackageSize = data.getString("packageCount");
                String minutes = data.getString("minutes");
                int prevPackageSize = sharedPreferences.getInt("UNSEEN_IMAGE_COUNT", 0);
                // The new batch is added to the running total. For example, a stored 3 plus
                // packageCount "5" saves and broadcasts 8. A missing or non-numeric packageCount
                // or minutes throws NumberFormatException, which is not caught here.
                int count = Integer.valueOf(imagePackageSize) + prevPackageSize;
                int minute = Integer.valueOf(minutes);
                sharedPreferences.edit().putInt("UNSEEN_IMAGE_COUNT", count).apply();
                Intent updateListIntent = new Intent("com.meldevo.lekinbufaktnew.ACTION_UPDATE_IMAGE_LIST");
                updateListIntent.putExtra("count", count);
                sendBroadcast(updateListIntent);
                // Both overloads of LocaleHelper.showUnseenImages get the new total; the second
                // also gets the minutes value.
                LocaleHelper.showUnseenImages(this, count);
                LocaleHelper.showUnseenImages(this, count, minute);
                break;
            case 10: // YRM
                sharedPreferences.edit().putBoolean("YRM", true).apply();
                break;
            case 0: // ACTIVATED
                // This flag is set before the network call, so it stays true even if the request
                // below fails.
                sharedPreferences.edit().putBoolean("USER_INFO_UPDATE", true).apply();
                UserEndPoint userEndPoint = ServiceGenerator.createService(UserEndPoint.class, App.getBaseUrl());
                try {
                    // The request runs synchronously on the handling thread, using the stored
                    // server id or 0 if none is stored. Retrofit's body() is null for a
                    // non-successful response, which skips the update.
                    UserInfo userInfo = userEndPoint.getUserInfo(sharedPreferences.getLong("USERSERVERID", 0)).execute().body();
                    if (userInfo != null) {
                        sharedPreferences.edit()
                                .putLong("USERSERVERID", userInfo.getId())
                                .putString("UID", userInfo.getUserId())
                                .putBoolean("YRM", userInfo.getAuthorities().contains(Authority.ADMIN))
                                .putBoolean("USER_ACTIVATED", userInfo.getAuthorities().size() > 0)
                                .apply();
                    }
                    // The broadcast goes out even when userInfo is null, but not when execute
                    // throws IOException.
                    sendBroadcast(new Intent("com.meldevo.lekinbufaktnew.ACTION_RECREATE_ACTIVITIES"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 11: // AL
                String appLocation = data.getString("location");
                sharedPreferences.edit()
                        .putString("AL", appLocation)
                        .putString("MainActivity", data.get("MainActivity").toString())
                        .apply();
                // ids is optional. It is a JSON array of objects, and every key/value pair in
                // every object is copied into preferences as a string; for example,
                // [{"a":"x"},{"b":"y"}] writes a=x and b=y.
                String adIds = data.getString("ids");
                if (adIds != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(adIds);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        boolean modified = false;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Iterator<String> keys = jsonObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                editor.putString(key, jsonObject.getString(key));
                                if (!modified) modified = true;
                            }
                        }
                        // Nothing is applied for an empty array. On a JSON error midway, none of
                        // the array's pairs are saved, but AL and MainActivity are already
                        // applied.
                        if (modified)
                            editor.apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 12: // AV
                String version = data.getString("version");
                // version must parse as a decimal int.
                sharedPreferences.edit().putInt("AV", Integer.valueOf(version)).apply();
                break;
            case 13: // FHS
                String server = data.getString("server");
                String top_list_size = data.getString("top_list_size");
                sharedPreferences.edit()
                        .putString("FHS", server)
                        .putInt("top_size", Integer.valueOf(top_list_size))
                        .apply();
                break;
            case 14: // ART
                String time = data.getString("time");
                // time must parse as a long.
                sharedPreferences.edit().putLong("ART", Long.valueOf(time)).apply();
                break;
            case 15: // SETREF
                String countS = data.getString("count");
                // The count payload is saved under RCount.
                sharedPreferences.edit().putInt("RCount", Integer.valueOf(countS)).apply();
                break;
            case 16: // NEW_POST
                String title = data.getString("title");
                String body = data.getString("body");
                // Sound and vibration default to true when the user has never set NSound or
                // NVibration.
                LocaleHelper.showNotification(this, 4656, title, body, 0L, sharedPreferences.getBoolean("NSound", true), sharedPreferences.getBoolean("NVibration", true));
                break;
        }
    }
}
