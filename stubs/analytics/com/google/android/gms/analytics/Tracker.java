/*
 * Stand-in for Google Analytics' Tracker; see GoogleAnalytics. It logs each hit.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("screen_name", screenName);
        Log.i("Tracker", "Hit: " + hit);
    }
}
