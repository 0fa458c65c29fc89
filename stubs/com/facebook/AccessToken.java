// Stand-in for the Facebook SDK's AccessToken: token string getToken(), user id
// getUserId() and expiry getExpires(); tests make one with the public constructor (stubs/, see
// README).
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

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public String getUserId() {
        return userId;
    }
}
