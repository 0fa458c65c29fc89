// Stand-in for the Facebook SDK's AccessToken: token string b(), user id i() and expiry c();
// tests make one with the public constructor (stubs/, see README).
package com.facebook;

import java.util.Date;

public class AccessToken {
    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String b() {
        return token;
    }

    public Date c() {
        return expires;
    }

    public String i() {
        return userId;
    }
}
