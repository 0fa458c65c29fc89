// Stand-in for Google Play services' GoogleSignInAccount: id a(), id token b(), email c(), display
// name d(), photo g(); tests make one with the public constructor (stubs/, see README).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String idToken, String email, String displayName, Uri photoUrl) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String a() {
        return id;
    }

    public String b() {
        return idToken;
    }

    public String c() {
        return email;
    }

    public String d() {
        return displayName;
    }

    public Uri g() {
        return photoUrl;
    }
}
