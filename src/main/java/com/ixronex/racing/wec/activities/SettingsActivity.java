package com.ixronex.racing.wec.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The settings BambooApp reads from the default shared preferences: "sync_frequency", the cache
 * length in milliseconds, and "sync_mobile", whether mobile data may be used. "clear_cache"
 * empties the caches and shows their sizes.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        final Preference clearCache = findPreference("clear_cache");
        showCacheSizes(clearCache);
        clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BambooApp.getInstance().clearCache();
                showCacheSizes(clearCache);
                return true;
            }
        });

        Tracker t = BambooApp.getInstance().getTracker();
        t.setScreenName("Settings");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void showCacheSizes(Preference preference) {
        BambooApp app = BambooApp.getInstance();
        preference.setSummary(getString(R.string.pref_cache_sizes,
                app.getMemoryCacheSize(), app.getDiskCacheSize() / 1024));
    }
}
