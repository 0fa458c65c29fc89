// Stand-in for the Facebook SDK's FacebookException (stubs/, see README).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }
}
