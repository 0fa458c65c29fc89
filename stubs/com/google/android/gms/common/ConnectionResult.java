// Stand-in for Google Play services' ConnectionResult: the error code of a failed connection
// (stubs/, see README).
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
