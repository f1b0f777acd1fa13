/*
 * Checks the race calendar: one pager tab per year holding that year's races, a row per race whose
 * tap opens the screen for the race's state, and a pull-to-refresh that asks the backend again. A
 * second test rotates the screen while a refresh with an unparsable response is pending. The
 * helpers find a year's list through the fragment's "year" argument, fake a downward drag, and
 * find the refresh spinner.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RaceCalendarActivityTest extends BackendTestCase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Fails the test with an AssertionError when no calendar fragment carries the given year.
     */
    private static ListView raceList(RaceCalendarActivity activity, int year) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RaceCalendarFragment && fragment.getArguments().getInt("year") == year) {
                return (ListView) fragment.getView().findViewById(R.id.race_list);
            }
        }
        throw new AssertionError("No tab for " + year);
    }

    /**
     * All four events share the same down time and go from y=10 to y=400 at x=100 over 300 ms, a
     * long enough downward drag to start a refresh.
     */
    private static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /**
     * Returns the first ProgressBar child, the refresh spinner.
     */
    private static ProgressBar refreshIndicator(ViewGroup pullToRefresh) {
        for (int i = 0; i < pullToRefresh.getChildCount(); i++) {
            if (pullToRefresh.getChildAt(i) instanceof ProgressBar) {
                return (ProgressBar) pullToRefresh.getChildAt(i);
            }
        }
        throw new AssertionError("No refresh indicator");
    }

    @Test
    public void listsEachYearsRacesAndRoutesATapByTheRacesState() throws Exception {
        int thisYear = DateTime.now().getYear();
        // Race 1 lies 400 days back, so it always falls in an earlier year's tab, leaving four
        // races in this year's list. The others cover a race with results, one ended 7 hours ago
        // without results, one started an hour ago, and one 10 hours ahead.
        write("races.json", "[" + race(1, "Old Race", -24 * 400, "'results': []") + ", "
                + race(2, "Finished", -8.5, "'results': []") + ", " + race(3, "Ended", -7, "") + ", "
                + race(4, "Running", -1, "") + ", " + race(5, "Upcoming", 10, "") + "]");
        RaceCalendarActivity activity = Robolectric.buildActivity(RaceCalendarActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.drivers_pager);
        // Two tabs are expected, this year first and the older year second.
        idleUntil(() -> pager.getAdapter() != null && pager.getChildCount() == 2);

        int lastYear = DateTime.now().minusDays(400).getYear();
        assertEquals(Integer.toString(thisYear), pager.getAdapter().getPageTitle(0));
        assertEquals(Integer.toString(lastYear), pager.getAdapter().getPageTitle(1));
        ListView races = raceList(activity, thisYear);
        idleUntil(() -> races.getAdapter().getCount() == 4);

        // Each row's tap must open the screen matching its race's state: results, awaiting
        // results, live, and pre-race.
        String[] names = {"Finished", "Ended", "Running", "Upcoming"};
        Class<?>[] screens = {PostRaceDetailActivity.class, RaceAwaitingResultsActivity.class,
                LiveRaceActivity.class, PreRaceDetailActivity.class};
        for (int i = 0; i < 4; i++) {
            View row = races.getAdapter().getView(i, null, races);
            assertEquals("Race " + (i + 1), text(row, R.id.race_title));
            assertEquals(names[i], text(row, R.id.race_location));
            // Only the running race, at index 2, gets the "next-race" row; the rest use "small".
            assertEquals(i == 2 ? "next-race" : "small", row.getTag());
            races.performItemClick(row, i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Row i holds race i+2, because race 1 is listed under the other year.
            assertEquals(i + 2, intent.getIntExtra("race_id", -1));
        }
        View live = races.getAdapter().getView(2, null, races);
        assertEquals("Live", text(live, R.id.next_race_label));
        DateTime start = DateTime.now().minusHours(1);
        // The date is the day of month with its suffix, a space, and the short month name, all
        // upper case.
        assertEquals((start.getDayOfMonth() + com.ixronex.racing.wec.DateUtils.getDayOfMonthSuffix(start.getDayOfMonth())
                + " " + start.toString("MMM")).toUpperCase(), text(live, R.id.race_date));

        // A pull asks the backend again although the cache is fresh
        write("races.json", "[" + race(2, "Finished", -8.5, "'results': []") + ", " + race(6, "Added", 12, "") + "]");
        ViewGroup pullToRefresh = (ViewGroup) races.getParent();
        pull(pullToRefresh);
        // The spinner shows as soon as the pull ends and is gone once the new list has arrived.
        assertEquals(View.VISIBLE, refreshIndicator(pullToRefresh).getVisibility());
        idleUntil(() -> races.getAdapter().getCount() == 5);
        assertEquals("Added", text(races.getAdapter().getView(4, null, races), R.id.race_location));
        assertEquals(View.GONE, refreshIndicator(pullToRefresh).getVisibility());
    }

    @Test
    public void aRotatedCalendarListsTheRacesAgainAndDropsARefreshThatFailsAfterwards() throws Exception {
        write("races.json", "[" + race(5, "Upcoming", 10, "") + "]");
        int year = DateTime.now().plusHours(10).getYear();
        ActivityController<RaceCalendarActivity> controller = Robolectric.buildActivity(RaceCalendarActivity.class).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.drivers_pager);
        idleUntil(() -> pager.getAdapter() != null && pager.getChildCount() == 1);

        // "{}" is an object, not a list, so the refresh after rotation gets a response it cannot
        // read as races.
        write("races.json", "{}");
        boolean[] finished = {false};
        // The flag stays true once any request whose URL ends in "/races" finishes, however many
        // finish after it.
        app.getRequestQueue().addRequestFinishedListener(request -> finished[0] |= request.getUrl().endsWith("/races"));
        // With the queue stopped, the pull's request stays pending until the activity has been
        // recreated.
        app.getRequestQueue().stop();
        pull((View) raceList(controller.get(), year).getParent());
        controller.recreate();
        app.getRequestQueue().start();

        // Once that request has finished, the recreated screen must still list the one cached
        // race.
        idleUntil(() -> finished[0]);
        ViewPager recreated = (ViewPager) controller.get().findViewById(R.id.drivers_pager);
        idleUntil(() -> recreated.getAdapter() != null && recreated.getChildCount() == 1);
        assertEquals(1, raceList(controller.get(), year).getAdapter().getCount());
    }
}
