/*
 * Offers four ways to sign in: Facebook, Odnoklassniki, Google and a separate mail sign-up screen.
 * On success each path stores the account in the default SharedPreferences and ends in
 * finishWithSuccess. Google and sign-up results come back through onActivityResult, and Facebook
 * results pass through it to the CallbackManager. Odnoklassniki reports through this activity's
 * own listener methods, and a received token starts OkUserInfoTask, which fetches the profile on a
 * background thread and stores it on the UI thread. Each path writes keys such as USER_AUTH,
 * USER_SOC_NET and UUID itself, in its own way.
 */
package com.meldevo.lekinbufaktnew;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.meldevo.lekinbufaktnew.controller.AppController;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

/**
 * Implements the Odnoklassniki token listener itself, so the onSuccess, onError and onCancel
 * methods of this class belong to that SDK, while Facebook's callbacks of the same names live in
 * the anonymous callback inside onClick.
 */
public class LoginActivity extends BaseActivity implements
        GoogleApiClient.OnConnectionFailedListener, OkTokenRequestListener {

    /**
     * Receives Facebook login results only when onActivityResult forwards them, which it does for
     * every request code other than the Google and sign-up codes.
     */
    private CallbackManager callbackManager;
    /**
     * Built with enableAutoManage, so the client's connection follows this activity's lifecycle
     * and connection failures go to onConnectionFailed.
     */
    private GoogleApiClient googleClient;
    private GoogleSignInOptions googleSignInOptions;
    /**
     * Its token listener is set in onCreate and removed in onDestroy, so callbacks reach this
     * activity only while it exists.
     */
    private Odnoklassniki okSdk;
    /**
     * Default shared preferences, written by every login path and read elsewhere through the same
     * keys.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.sign_up);

        // requestEmail makes the account's email available, which handleGoogleSignInResult stores
        // as both USER_EMAIL and UUID.
        googleSignInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        googleClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();

        callbackManager = CallbackManager.Factory.create();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        okSdk = Odnoklassniki.createInstance(getApplicationContext(),
                getString(R.string.ok_app_id),
                getString(R.string.ok_app_secret_key),
                getString(R.string.ok_app_public_key));
        // Passes this activity, as the OkTokenRequestListener implementation, so the token, error
        // and cancel callbacks below are its methods.
        okSdk.setTokenRequestListener(this);

        AppController.initActivity(this);
    }

    /**
     * Shared exit for the logins: the session is sent to the server, and the caller of this
     * activity receives RESULT_OK.
     */
    private void finishWithSuccess() {
        AppController.sendUserInfo(this);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Dispatches the login buttons by view id, and a view with any other id does nothing. Each
     * branch only starts a flow, and its result arrives later through a callback or
     * onActivityResult.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.loginFacebook): {
                // The visible button forwards the click to the hidden Facebook login button
                LoginButton loginButton = (LoginButton) findViewById(R.id.hiddenFacebookButton);
                assert loginButton != null;

                FacebookCallback<LoginResult> fbLoginCallback = new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // The session is stored before either Graph request runs, so USER_AUTH and
                        // the token are kept even if both requests fail. UUID gets an fb: prefix,
                        // so user id 123 gives fb:123.
                        final AccessToken accessToken = loginResult.getAccessToken();

                        prefs.edit()
                                .putBoolean("USER_AUTH", true)
                                .putString("USER_SOC_NET", "fb")
                                .putString("UUID", "fb:" + accessToken.getUserId())
                                .putString("SNT", accessToken.getToken())
                                .putString("SNUUID", accessToken.getUserId())
                                .putLong("SNTEXP", accessToken.getExpires().getTime())
                                .apply();

                        // With redirect false the picture endpoint answers with JSON holding
                        // data.url instead of the image bytes, which is why the callback reads
                        // that path.
                        Bundle params = new Bundle();
                        params.putString("type", "small");
                        params.putBoolean("redirect", false);
                        // Runs alongside the me request and does not hold up the login. Its answer
                        // may arrive after finishWithSuccess has closed the screen, and it still
                        // writes the URL to prefs then.
                        new GraphRequest(
                                accessToken,
                                "/" + accessToken.getUserId() + "/picture",
                                params,
                                HttpMethod.GET,
                                new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        JSONObject data = response.getJSONObject();
                                        // A failed request has no JSON. Then, or if data.url is
                                        // absent, USER_IU and SNUIURL keep their previous values.
                                        if (data == null) {
                                            return;
                                        }
                                        try {
                                            String imageUrl = data.getJSONObject("data").getString("url");

                                            prefs.edit()
                                                    .putString("USER_IU", imageUrl)
                                                    .putString("SNUIURL", imageUrl)
                                                    .apply();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                        ).executeAsync();

                        // Only this request's callback calls finishWithSuccess, so the login ends
                        // once the profile fields are handled, whether or not the picture has
                        // arrived.
                        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        final SharedPreferences.Editor edit = prefs.edit();

                                        edit.putBoolean("USERINFOSENT", false);

                                        // A JSONException stops reading the remaining fields.
                                        // Values already put are still applied, and login still
                                        // finishes. A failed request gives no object, so no field
                                        // is read.
                                        if (object == null) {
                                            object = new JSONObject();
                                        }
                                        try {
                                            // isNull is true for a missing key as well as for JSON
                                            // null, so each field is optional and an absent one
                                            // leaves its old pref value in place.
                                            if (!object.isNull("name")) {
                                                edit
                                                        .putString("UN", object.getString("name"))
                                                        .putString("SNUN", object.getString("name"));
                                            }
                                            if (!object.isNull("email")) {
                                                edit
                                                        .putString("USER_EMAIL", object.getString("email"))
                                                        .putString("SNULINK", object.getString("email"));
                                            }
                                            if (!object.isNull("gender")) {
                                                edit
                                                        .putString("SNUGEN", object.getString("gender"));
                                            }
                                            // Runs after the email branch, so when both are
                                            // present SNULINK ends up holding the link, not the
                                            // email.
                                            if (!object.isNull("link")) {
                                                edit
                                                        .putString("SNULINK", object.getString("link"));
                                            }
                                            if (!object.isNull("birthday")) {
                                                edit
                                                        .putString("SNUBTHD", object.getString("birthday"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        edit.apply();
                                        finishWithSuccess();
                                    }
                                }
                        );

                        Bundle bundle = new Bundle();
                        // Only these fields are asked for, and any field the response omits is
                        // skipped by the isNull checks above.
                        bundle.putString("fields", "id,name,birthday,email,gender,link");
                        request.setParameters(bundle);

                        request.executeAsync();
                    }

                    // A cancelled or failed Facebook login stores nothing, shows no message and
                    // leaves this screen open.
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException e) {

                    }
                };
                // The callback is registered again on every click, before performClick starts the
                // login. Its result reaches the callback only once onActivityResult passes it to
                // callbackManager.
                loginButton.registerCallback(callbackManager, fbLoginCallback);
                loginButton.performClick();
                break;
            }
            case (R.id.loginOdnoklassniki): {
                Log.v("Login activity", "Clicked");
                // The outcome comes back through this activity's onSuccess, onError or onCancel.
                okSdk.requestAuthorization(this, false, "VALUABLE ACCESS");
                break;
            }
            case (R.id.loginGoogleSignIn): {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
                // Request code 5121 is what onActivityResult matches to route the result to
                // handleGoogleSignInResult.
                startActivityForResult(signInIntent, 5121);
                break;
            }
            case (R.id.sign_up_mail): {
                Intent signUpIntent = new Intent(this, SignUpActivity.class);
                // Request code 6314 is matched in onActivityResult. Only RESULT_OK from the
                // sign-up screen closes this one, and any other result leaves it open.
                startActivityForResult(signUpIntent, 6314);
                break;
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Google and sign-up codes are checked first. Every other request code, including ones
        // not started by this class, goes to the Facebook CallbackManager.
        if (requestCode == 5121) {
            //Google callback
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        } else if (requestCode == 6314) {
            if (resultCode == RESULT_OK) {
                finishWithSuccess();
            }
        } else {
            //Facebook callback
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A failed result stores nothing and leaves the screen open. On success UUID is the bare
     * email, without the prefix the Facebook and Odnoklassniki paths add, and a missing photo is
     * stored as a null URL instead of throwing.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Log.d("Login activity", "googleOnActivityResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            prefs.edit()
                    .putBoolean("USER_AUTH", true)
                    .putBoolean("USERINFOSENT", false)
                    .putString("USER_SOC_NET", "google")
                    .putString("UN", acct.getDisplayName())
                    .putString("USER_IU", acct.getPhotoUrl() == null ? null : acct.getPhotoUrl().toString())
                    .putString("USER_EMAIL", acct.getEmail())
                    .putString("UUID", acct.getEmail())
                    .putString("SNT", acct.getIdToken())
                    .putString("SNUUID", acct.getId())
                    .putString("SNUN", acct.getDisplayName())
                    .putString("SNUIURL", acct.getPhotoUrl() == null ? null : acct.getPhotoUrl().toString())
                    .putString("SNULINK", acct.getEmail())
                    .apply();

            finishWithSuccess();
        }
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so the SDK holds no reference to this activity after it
        // is gone.
        okSdk.removeTokenRequestListener();
        super.onDestroy();
    }

    @Override
    public void onSuccess(String token) {
        Log.v("APIOK", "Token received");
        prefs.edit().putString("SNT", token).apply();
        // The task's finishWithSuccess closes this screen once the profile is stored.
        new OkUserInfoTask().execute();
    }

    @Override
    public void onError() {
        Log.v("APIOK", "Error");
        Snackbar.make(
                findViewById(android.R.id.content),
                R.string.something_went_wrong,
                Snackbar.LENGTH_LONG
        ).show();
    }

    @Override
    public void onCancel() {
        Log.v("APIOK", "Cancel");
        Snackbar.make(
                findViewById(android.R.id.content),
                R.string.something_went_wrong,
                Snackbar.LENGTH_LONG
        ).show();
    }

    /**
     * Runs the users.getCurrentUser request in doInBackground, away from the UI thread, then
     * parses and stores the answer in onPostExecute on the UI thread. As an inner class it uses
     * the activity's okSdk and prefs.
     */
    private class OkUserInfoTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return fetchCurrentUser(params);
        }

        @Override
        protected void onPostExecute(String okUserUnparsed) {
            applyUserInfo(okUserUnparsed);
        }

        /**
         * Returns the raw response text, or null when the request throws IOException.
         */
        protected String fetchCurrentUser(Void... params) {
            String json = null;
            try {
                json = okSdk.request("users.getCurrentUser", null, "get");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * A null response returns early, so nothing is stored and the screen stays open.
         */
        protected void applyUserInfo(String response) {
            try {
                Log.v("APIOK", "Response on friends.get: " + response);
                if (response == null) {
                    return;
                }
                JSONObject me = new JSONObject(response);

                SharedPreferences.Editor editor = prefs.edit();
                // name, uid and has_email are required. If one is missing, getString or getBoolean
                // throws before editor.apply, nothing from this response is stored and the login
                // does not finish. A uid of 42 gives UUID ok:42.
                editor
                        .putBoolean("USERINFOSENT", false)
                        .putBoolean("USER_AUTH", true)
                        .putString("USER_SOC_NET", "ok")
                        .putString("UN", me.getString("name"))
                        .putString("UUID", "ok:" + me.getString("uid"))
                        .putString("SNUUID", me.getString("uid"))
                        .putString("SNUN", me.getString("name"))
                        .putBoolean("SNUHASEMAIL", me.getBoolean("has_email"));

                if (me.has("birthday")) {
                    editor.putString("SNUBTHD", me.getString("birthday"));
                }
                if (me.has("age")) {
                    editor.putString("SNUAGE", me.getString("age"));
                }
                if (me.has("gender")) {
                    editor.putString("SNUGEN", me.getString("gender"));
                }

                // Picks the first present picture key in the order pic_5, pic_4, pic_3. If none is
                // present, USER_IU and SNUIURL keep their previous values.
                if (me.has("pic_5")) {
                    editor.putString("USER_IU", me.getString("pic_5"));
                    editor.putString("SNUIURL", me.getString("pic_5"));
                } else if (me.has("pic_4")) {
                    editor.putString("USER_IU", me.getString("pic_4"));
                    editor.putString("SNUIURL", me.getString("pic_4"));
                } else if (me.has("pic_3")) {
                    editor.putString("USER_IU", me.getString("pic_3"));
                    editor.putString("SNUIURL", me.getString("pic_3"));
                }
                editor.apply();

                finishWithSuccess();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
