// Stand-in for Google Play services' GoogleSignInResult: c() is success, a() the account
// (null when not successful) (stubs/, see README).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public GoogleSignInAccount a() {
        return account;
    }

    public boolean c() {
        return account != null;
    }
}
