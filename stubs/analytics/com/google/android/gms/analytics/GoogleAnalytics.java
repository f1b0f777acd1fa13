/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here
 * serves. It only logs the screen views the app sends; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            Log.v("GoogleAnalytics", "log level " + level);
        }
    };

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setDryRun(boolean dryRun) {
        Log.v("GoogleAnalytics", "dry run " + dryRun);
    }

    /**
     * The tracker's XML configuration is not read: the stand-in sends nothing anywhere.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
