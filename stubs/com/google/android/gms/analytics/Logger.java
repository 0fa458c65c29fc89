// Stand-in for Google Analytics' logger: only keeps the log level set through a(int)
// (stubs/, see README).
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel;

    public void a(int logLevel) {
        this.logLevel = logLevel;
    }
}
