/*
 * Tests RaceItem's default end time, RaceSummary's live window and how RaceFactory caches races
 * from races.json. The cache tests write the file with BackendTestCase's helpers, fetch through
 * RaceFactory's callbacks and wait with idleUntil, and a sync_frequency of 0 forces a cached race
 * to be fetched again.
 */
package com.ixronex.racing.wec.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixronex.racing.wec.BackendTestCase;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class RaceRulesTest extends BackendTestCase {

    private static RaceItem raceItem(String name, DateTime start) {
        RaceItem race = new RaceItem();
        race.setName(name);
        race.setStartDateTime(start);
        return race;
    }

    private static RaceSummary summary(DateTime start, DateTime end) {
        RaceSummary summary = new RaceSummary();
        summary.setStartTime(start);
        summary.setEndTime(end);
        return summary;
    }

    @Test
    public void raceWithoutAnEndRunsTwentyFourHoursWhenNamedSoElseSix() {
        DateTime start = new DateTime(2026, 6, 13, 15, 0);

        // The two races differ only in name, so the name alone picks 24 hours or 6.
        assertEquals(start.plusHours(24), raceItem("Le Mans 24 Hours", start).getEndDateTime());
        assertEquals(start.plusHours(6), raceItem("6 Hours of Spa", start).getEndDateTime());
    }

    @Test
    public void summaryIsLiveOnlyBetweenItsStartAndEnd() {
        DateTime now = DateTime.now();

        assertTrue(summary(now.minusHours(1), now.plusHours(1)).isLive());
        assertFalse(summary(now.plusHours(1), now.plusHours(2)).isLive());
        assertFalse(summary(now.minusHours(2), now.minusHours(1)).isLive());
    }

    /**
     * Waits through idleUntil until RaceFactory's callback has stored a race, then returns its
     * name.
     */
    private String fetchName(int raceId) {
        AtomicReference<RaceItem> race = new AtomicReference<>();
        RaceFactory.getRace(raceId, race::set);
        idleUntil(() -> race.get() != null);
        return race.get().getName();
    }

    @Test
    public void cachedRaceIsServedWhileYoungerThanTheSyncFrequency() throws Exception {
        write("races.json", "[" + race(1, "Old name", 10, "") + "]");
        assertEquals("Old name", fetchName(1));

        // The new file is not read yet: the first fetch is younger than the sync frequency, so the
        // cached name is served.
        write("races.json", "[" + race(1, "New name", 10, "") + "]");
        assertEquals("Old name", fetchName(1));

        setPreference("sync_frequency", "0");
        assertEquals("New name", fetchName(1));
    }

    @Test
    public void nextCachedRaceIsTheFirstWithoutResultsElseTheLast() throws Exception {
        assertNull(RaceFactory.getNextCachedRace());

        // Races 1 and 2 have results, so race 3 is the first without them and becomes the next
        // race, although race 4 also has none.
        write("races.json", "[" + race(1, "First", -50, "'results': []") + ", " + race(2, "Second", -30, "'results': []")
                + ", " + race(3, "Third", 10, "") + ", " + race(4, "Fourth", 30, "") + "]");
        RaceFactory.getRaces(null, false);
        idleUntil(() -> RaceFactory.countCachedItems() == 4);
        assertEquals(3, RaceFactory.getNextCachedRace().getId());

        // Once races 3 and 4 are fetched again with results, no cached race lacks them, so the
        // last one, 4, is returned.
        write("races.json", "[" + race(3, "Third", 10, "'results': []") + ", " + race(4, "Fourth", 30, "'results': []") + "]");
        setPreference("sync_frequency", "0");
        fetchName(3);
        fetchName(4);
        assertEquals(4, RaceFactory.getNextCachedRace().getId());
    }
}
