// Stand-in for Google Play services' Auth entry point: GOOGLE_SIGN_IN_API token and GoogleSignInApi,
// whose result, for an answer that carries data, is the account a test set with
// Auth.setSignedInAccount, else not successful (stubs/, see README).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public static final Object GOOGLE_SIGN_IN_API = new Object();

    public static final SignInApi GoogleSignInApi = new SignInApi();

    private static GoogleSignInAccount signedInAccount;

    private Auth() {
    }

    /** Test entry point: the account the next Google sign-in returns (null: not successful). */
    public static synchronized void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }

    private static synchronized GoogleSignInAccount getSignedInAccount() {
        return signedInAccount;
    }

    public static final class SignInApi {
        private SignInApi() {
        }

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // The intent's extras are never read: any non-null data gives the account set by
            // setSignedInAccount, unlike the library, which reads the result from the intent.
            return new GoogleSignInResult(data == null ? null : getSignedInAccount());
        }
    }
}
