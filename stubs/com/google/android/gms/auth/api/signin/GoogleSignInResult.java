// Stand-in for Google Play services' GoogleSignInResult: isSuccess() is success,
// getSignInAccount() the account (null when not successful) (stubs/, see README).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public boolean isSuccess() {
        // Success is only a non-null account; no Status is kept.
        return account != null;
    }
}
