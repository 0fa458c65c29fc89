// Stand-in for the Facebook SDK's LoginButton: a click answers the registered callback with the
// account a test set through setSignedInAccount, or cancels when none is set (stubs/, see README).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

public class LoginButton extends Button {
    private static AccessToken signedInToken;
    private static JSONObject signedInProfile;
    private static String signedInPictureUrl;

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Test entry point: the account the next login signs in (null token clears it). me holds the
     * Graph profile fields, pictureUrl the answer of "/{id}/picture".
     */
    public static synchronized void setSignedInAccount(AccessToken token, JSONObject me, String pictureUrl) {
        signedInToken = token;
        signedInProfile = token == null ? null : me;
        signedInPictureUrl = token == null ? null : pictureUrl;
    }

    public static synchronized AccessToken getSignedInToken() {
        return signedInToken;
    }

    public static synchronized JSONObject getSignedInProfile() {
        return signedInProfile;
    }

    public static synchronized String getSignedInPictureUrl() {
        return signedInPictureUrl;
    }

    /**
     * The CallbackManager is ignored; the SDK registers the callback with it and answers through
     * onActivityResult, while here performClick answers at once.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (callback != null) {
            AccessToken token = getSignedInToken();
            if (token != null) {
                callback.onSuccess(new LoginResult(token));
            } else {
                // With no account set, the answer is always onCancel, never onError.
                callback.onCancel();
            }
            return true;
        }
        return handled;
    }
}
