/*
 * Checks three rules against the app that BackendTestCase sets up: how NewsItem escapes an image
 * URL, how old the stored news-list stamp must be before NewsFactory wants a new list, and what
 * cache length the sync_frequency preference yields.
 */
package com.ixronex.racing.wec.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixronex.racing.wec.BackendTestCase;

import org.junit.Test;

public class NewsRulesTest extends BackendTestCase {

    @Test
    public void imageUrlEscapesSpacesAndHashes() {
        NewsItem item = new NewsItem();
        item.setImageUrl("http://example/a b#1.jpg");

        assertEquals("http://example/a%20b%231.jpg", item.getImageUrl());
    }

    @Test
    public void newsListNeedsRefreshOnlyOnceOlderThanTheSyncFrequency() {
        long now = System.currentTimeMillis();
        android.content.SharedPreferences prefs = app.getSharedPreferences("bamboo_cache", 0);

        // Stamps 28000 and 32000 ms old fall on either side of the refresh boundary, and with the
        // stamp removed the list always needs a refresh.
        prefs.edit().putLong("news_list_updated_at", now - 30000 + 2000).commit();
        assertFalse(NewsFactory.listRequiresRefresh());
        prefs.edit().putLong("news_list_updated_at", now - 30000 - 2000).commit();
        assertTrue(NewsFactory.listRequiresRefresh());
        prefs.edit().remove("news_list_updated_at").commit();
        assertTrue(NewsFactory.listRequiresRefresh());
    }

    @Test
    public void aNonNumericSyncFrequencyFallsBackToThirtySeconds() {
        setPreference("sync_frequency", "300000");
        assertEquals(300000, app.getItemCacheLength());

        // A value that doesn't parse as a number gives 30000 ms instead of failing.
        setPreference("sync_frequency", "hourly");
        assertEquals(30000, app.getItemCacheLength());
    }
}
