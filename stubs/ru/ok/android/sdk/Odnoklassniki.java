// Stand-in for the OK (Odnoklassniki) SDK's entry class: sign-in answers the listener with the
// account a test set through setSignedInAccount (else cancel), and "users.getCurrentUser" answers
// with that account's user JSON (stubs/, see README).
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class Odnoklassniki {
    private static String signedInToken;
    private static JSONObject signedInUser;

    private final String appId;
    private OkTokenRequestListener listener;

    private Odnoklassniki(String appId) {
        this.appId = appId;
    }

    /** Test entry point: the account the next OK sign-in returns (null token clears it). */
    public static synchronized void setSignedInAccount(String token, JSONObject user) {
        signedInToken = token;
        signedInUser = token == null ? null : user;
    }

    private static synchronized String getSignedInToken() {
        return signedInToken;
    }

    private static synchronized JSONObject getSignedInUser() {
        return signedInUser;
    }

    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appPublicKey) {
        return new Odnoklassniki(appId);
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        this.listener = listener;
    }

    public void requestAuthorization(Activity activity, boolean revoke, String... scopes) {
        final String token = getSignedInToken();
        // No OK login screen appears: the activity, revoke flag and scopes are ignored. The token
        // is read now, but the listener only when the post runs, so removing it first drops the
        // answer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OkTokenRequestListener current = listener;
                if (current == null) {
                    return;
                }
                if (token != null) {
                    current.onSuccess(token);
                } else {
                    current.onCancel();
                }
            }
        });
    }

    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        JSONObject user = getSignedInUser();
        // Only this method is answered; every other API method fails with IOException instead of
        // calling OK.
        if ("users.getCurrentUser".equals(method) && getSignedInToken() != null && user != null) {
            return user.toString();
        }
        throw new IOException("OK request failed: " + method);
    }

    public void removeTokenRequestListener() {
        listener = null;
    }
}
