// Stand-in for the Facebook SDK's GraphRequest: executeAsync() answers on the main looper from the account a
// test set with LoginButton.setSignedInAccount; "/me" gives the asked "fields" (and "id"),
// "/{id}/picture" with redirect=false gives data.url, anything else {}. With no account signed in
// (a revoked token) the answer is an error without JSON (stubs/, see README).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.widget.LoginButton;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    /**
     * Returns nothing and answers from local state posted to the main looper, unlike the SDK,
     * which sends a network request and returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = new GraphResponse(answer());
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() {
        JSONObject result = new JSONObject();
        // The request's own accessToken is never read; the answer follows the account set on
        // LoginButton, while the SDK sends the request's token to the Graph API.
        AccessToken account = LoginButton.getSignedInToken();
        if (account == null) {
            return null;
        }
        if (httpMethod != HttpMethod.GET) {
            return result;
        }
        try {
            if ("/me".equals(graphPath) || "me".equals(graphPath)) {
                JSONObject me = LoginButton.getSignedInProfile();
                String fields = parameters.getString("fields", "");
                for (String field : fields.split(",")) {
                    String name = field.trim();
                    if (name.length() > 0 && me != null && me.has(name)) {
                        result.put(name, me.get(name));
                    }
                }
                result.put("id", account.getUserId());
            } else if (("/" + account.getUserId() + "/picture").equals(graphPath)
                    && !parameters.getBoolean("redirect", true)) {
                JSONObject data = new JSONObject();
                data.put("url", LoginButton.getSignedInPictureUrl());
                result.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
