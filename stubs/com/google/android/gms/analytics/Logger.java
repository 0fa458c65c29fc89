// Stand-in for Google Analytics' logger: only keeps the log level set through setLogLevel(int)
// (stubs/, see README).
package com.google.android.gms.analytics;

public class Logger {
    public static class LogLevel {
        public static final int VERBOSE = 0;
    }

    private int logLevel;

    /**
     * Stored only; nothing is logged.
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
}
