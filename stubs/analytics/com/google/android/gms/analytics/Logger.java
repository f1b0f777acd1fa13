/*
 * Stand-in for Google Analytics' Logger; see GoogleAnalytics.
 */
package com.google.android.gms.analytics;

public interface Logger {

    public void setLogLevel(int level);

    public static class LogLevel {
        public static final int VERBOSE = 0;
    }
}
