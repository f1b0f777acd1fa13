/*
 * Checks the splash screen's timing: it opens the main menu about a second after the race list
 * arrives, and no sooner than ten seconds when the backend is down. Both tests use a helper that
 * times the wait from building the splash to the main menu starting and the splash finishing.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixronex.racing.wec.BackendTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

public class SplashScreenActivityTest extends BackendTestCase {

    private long opensMainMenuAfterMillis() {
        long start = System.currentTimeMillis();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so the first one found is kept in
        // the reference; a later poll would get null.
        idleUntil(() -> started.updateAndGet(i -> i != null ? i : shadowOf(splash).getNextStartedActivity()) != null
                && splash.isFinishing(),
                Duration.ofSeconds(15));
        assertEquals(MainMenuActivity.class.getName(), started.get().getComponent().getClassName());
        return System.currentTimeMillis() - start;
    }

    @Test
    public void opensMainMenuOneSecondAfterTheRaceListArrives() throws Exception {
        write("races.json", "[{'id': 1, 'race_name': '6 Hours of Spa', 'start_time': '" + hoursFromNow(48) + "'}]");

        long millis = opensMainMenuAfterMillis();

        // At least a second, and under five, leaves room for slow test runs.
        assertTrue(millis >= 1000 && millis < 5000);
    }

    @Test
    public void opensMainMenuAfterTenSecondsWithTheBackendDown() throws Exception {
        server.stop();
        try {
            // Stopping the server covers the case where the race list never arrives; the screen
            // still moves on, after ten seconds or more.
            assertTrue(opensMainMenuAfterMillis() >= 10000);
        } finally {
            server.start();
        }
    }
}
