/*
 * Checks the upcoming-race screen: its countdown and race details, its add-to-calendar intent, and
 * its switch to the live screen once the start time passes, including across screen rotations.
 * Each test writes one race a set number of hours from now and opens the screen through launch,
 * which passes the race id as the "race_id" extra.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PreRaceDetailActivityTest extends BackendTestCase {

    private static String text(PreRaceDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PreRaceDetailActivity launch(int raceId) {
        Intent intent = new Intent().putExtra("race_id", raceId);
        return Robolectric.buildActivity(PreRaceDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheCountdownAndDetailsAndAddsTheRaceToTheCalendar() throws Exception {
        // A handler for the calendar event intent is registered with the shadow package manager,
        // so the intent the add button sends can resolve in the test.
        Intent calendar = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "calendar";
        handler.activityInfo.name = "Calendar";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(calendar, handler);
        // 2 days, 3 hours and 20 minutes, give or take the seconds the test takes
        write("races.json", "[" + race(5, "24 Hours of Le Mans", 51 + 20.5 / 60, "") + "]");
        PreRaceDetailActivity activity = launch(5);

        // The countdown and description views are looked up until both exist, since the screen
        // only gains them once the race has loaded.
        idleUntil(() -> activity.findViewById(R.id.race_countdown_days) != null
                && activity.findViewById(R.id.race_description) != null);

        assertEquals("24 Hours of Le Mans", text(activity, R.id.race_title));
        DateTime start = DateTime.now().plusHours(51);
        // Only the leading day of month is checked, so the rest of the date format is free to
        // vary.
        assertTrue(text(activity, R.id.race_date).startsWith(Integer.toString(start.getDayOfMonth())));
        // 51 hours 20 minutes splits into 2 days, 3 hours and 20 minutes, each shown as two
        // digits.
        assertEquals("02", text(activity, R.id.race_countdown_days));
        assertEquals("03", text(activity, R.id.race_countdown_hours));
        assertEquals("20", text(activity, R.id.race_countdown_minutes));
        assertEquals("About 24 Hours of Le Mans", text(activity, R.id.race_description));
        assertEquals("Spa", text(activity, R.id.race_location));
        assertEquals("7 km", text(activity, R.id.race_lap_distance));
        assertEquals("290 km/h", text(activity, R.id.race_top_speed));

        View addToCalendar = activity.findViewById(R.id.race_add_to_calendar);
        assertTrue(addToCalendar.isEnabled());
        addToCalendar.performClick();
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("24 Hours of Le Mans", event.getStringExtra("title"));
        // The event runs 24 hours from begin to end, 86,400,000 milliseconds.
        assertEquals(24 * 3600000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
    }

    @Test
    public void movesOnToTheLiveScreenOnceTheStartHasPassed() throws Exception {
        // The race started half an hour ago, so the screen should hand over to the live screen as
        // soon as the race loads.
        write("races.json", "[" + race(6, "6 Hours of Spa", -0.5, "") + "]");
        PreRaceDetailActivity activity = launch(6);

        idleUntil(activity::isFinishing);

        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveRaceActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(6, live.getIntExtra("race_id", -1));
        // Once the start has passed, the add-to-calendar button is disabled.
        assertFalse(activity.findViewById(R.id.race_add_to_calendar).isEnabled());
    }

    @Test
    public void aRotatedScreenLoadsTheRaceAndKeepsCountingDownToTheStart() throws Exception {
        // The start is 3 seconds away (3/3600 hours), so the countdown runs out during the test.
        write("races.json", "[" + race(7, "6 Hours of Spa", 3.0 / 3600, "") + "]");
        // Stopping the queue holds the race request back, so the first recreate happens before any
        // race data reaches the screen.
        app.getRequestQueue().stop();
        ActivityController<PreRaceDetailActivity> controller =
                Robolectric.buildActivity(PreRaceDetailActivity.class, new Intent().putExtra("race_id", 7)).setup();

        // Before the race arrives, then with the countdown shown
        controller.recreate();
        app.getRequestQueue().start();
        idleUntil(() -> controller.get().findViewById(R.id.race_countdown_days) != null);
        // The second recreate comes while the countdown is shown, so the recreated screen must
        // keep counting down and still open the live screen.
        controller.recreate();

        idleUntil(() -> controller.get().isFinishing());
        Intent live = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LiveRaceActivity.class.getName(), live.getComponent().getClassName());
    }
}
