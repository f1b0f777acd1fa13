/*
 * Checks the settings screen: the sync frequency sets the app's cache length, the mobile-data
 * checkbox decides whether a mobile connection counts as network, and clearing the cache empties
 * the race, driver, news and partner caches. The caches are filled from fixtures first, so
 * clearing has something to remove.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.items.DriverFactory;
import com.ixronex.racing.wec.items.NewsFactory;
import com.ixronex.racing.wec.items.PartnerFactory;
import com.ixronex.racing.wec.items.RaceFactory;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends BackendTestCase {

    @Test
    public void setsTheSyncFrequencyAndMobileDataAndClearsTheCache() throws Exception {
        write("races.json", "[" + race(1, "6 Hours of Spa", 10, "") + "]");
        write("drivers.json", "[" + DriversListActivityTest.driver(1, "Darren Turner", 97) + "]");
        write("news.json", "[" + NewsListActivityTest.news(1, 1) + "]");
        RaceFactory.getRaces(null, false);
        DriverFactory.getDriverList(drivers -> { });
        NewsFactory.getNewsList(news -> { });
        write("partners.json", "[{'id': 1, 'logo': 'http://api.racing.example:8082/logo.png'}]");
        PartnerFactory.getPartners(partners -> { }, null, false);
        // Settings open only after all four caches have filled, so the clear below is checked
        // against full caches.
        idleUntil(() -> RaceFactory.countCachedItems() == 1 && DriverFactory.getCachedDriverSummaries().size() == 1
                && NewsFactory.getCachedNewsSummaries().size() == 1 && PartnerFactory.getCachedPartners().size() == 1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ((ListPreference) settings.findPreference("sync_frequency")).setValue("300000");
        assertEquals(300000, app.getItemCacheLength());

        // On mobile with mobile sync off, the app reports no network; checking the box reverses
        // that.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertFalse(app.isNetworkAvailable());
        ((CheckBoxPreference) settings.findPreference("sync_mobile")).setChecked(true);
        assertTrue(app.isNetworkAvailable());

        Preference clearCache = settings.findPreference("clear_cache");
        // The click listener is called directly, the same path a tap would take.
        clearCache.getOnPreferenceClickListener().onPreferenceClick(clearCache);
        assertEquals(0, RaceFactory.countCachedItems());
        assertEquals(0, DriverFactory.getCachedDriverSummaries().size());
        assertEquals(0, NewsFactory.getCachedNewsSummaries().size());
        assertEquals(0, PartnerFactory.getCachedPartners().size());
        // After clearing, the summary shows zero for both memory and disk caches.
        assertEquals("Memory cache 0 KB, disk cache 0 KB", clearCache.getSummary().toString());
    }
}
