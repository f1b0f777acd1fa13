/*
 * Tests the main menu. Races written with hour offsets decide which races appear in the slider:
 * one live, one upcoming, and a finished race with results left out. The tests check the live
 * label and date on the live page, and which screen each slider page and each shortcut starts.
 * They also cover the placeholder page shown when no races are listed, and a rotation made while
 * the races request is held, which must not show the race twice.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainMenuActivityTest extends BackendTestCase {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Looks a page up by its name because the slider's child order need not match the adapter's
     * order.
     */
    private static View page(ViewPager slider, String raceName) {
        for (int i = 0; i < slider.getChildCount(); i++) {
            if (text(slider.getChildAt(i), R.id.next_race_name).equals(raceName)) {
                return slider.getChildAt(i);
            }
        }
        throw new AssertionError("No page for " + raceName);
    }

    @Test
    public void sliderShowsLiveAndUpcomingRacesAndShortcutsOpenTheirScreens() throws Exception {
        // Fuji started 48 hours ago and has results, Spa started an hour ago, and Shanghai is 50
        // hours ahead. Only Spa and Shanghai are expected in the slider.
        write("races.json", "[" + race(1, "6 Hours of Fuji", -48, "'results': []") + ", "
                + race(2, "6 Hours of Spa", -1, "") + ", " + race(3, "6 Hours of Shanghai", 50, "") + "]");
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ViewPager slider = (ViewPager) activity.findViewById(R.id.main_menu_race_slider);

        idleUntil(() -> slider.getAdapter() != null && slider.getChildCount() == 2);

        assertEquals(2, slider.getAdapter().getCount());
        View live = page(slider, "6 Hours of Spa");
        assertEquals("Live", text(live, R.id.next_race_label));
        // The expected date is built the same way from the start time an hour ago: day number, the
        // app's own suffix, a space and the short month name.
        DateTime start = DateTime.now().minusHours(1);
        String day = start.getDayOfMonth() + com.ixronex.racing.wec.DateUtils.getDayOfMonthSuffix(start.getDayOfMonth());
        assertEquals(day + " " + start.toString("MMM"), text(live, R.id.next_race_date_label));
        View next = page(slider, "6 Hours of Shanghai");
        // An upcoming race hides the Live label entirely (GONE), not just its text.
        assertEquals(View.GONE, next.findViewById(R.id.next_race_label).getVisibility());

        // A live page opens LiveRaceActivity and an upcoming one opens PreRaceDetailActivity, each
        // with its race id.
        live.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveRaceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("race_id", -1));
        next.performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreRaceDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("race_id", -1));

        // The two arrays are parallel: the shortcut at index i must start the screen at index i.
        int[] shortcuts = {R.id.car, R.id.drivers, R.id.races, R.id.news, R.id.partners};
        Class<?>[] screens = {CarListActivity.class, DriversListActivity.class, RaceCalendarActivity.class,
                NewsListActivity.class, PartnersActivity.class};
        for (int i = 0; i < shortcuts.length; i++) {
            activity.findViewById(shortcuts[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void sliderSaysNoUpcomingRacesWhenNoneAreListed() throws Exception {
        // An empty race list still yields one page, the "No upcoming races" placeholder.
        write("races.json", "[]");
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ViewPager slider = (ViewPager) activity.findViewById(R.id.main_menu_race_slider);

        idleUntil(() -> slider.getAdapter() != null && slider.getChildCount() == 1);

        assertEquals("No upcoming races", text(slider.getChildAt(0), R.id.next_race_name));
    }

    @Test
    public void aMenuRotatedBeforeTheRacesArriveShowsThemOnce() throws Exception {
        write("races.json", "[" + race(3, "6 Hours of Shanghai", 50, "") + "]");
        // Stopping the queue holds the races request until after recreate(). The restarted queue
        // then answers requests from both activity instances, and the slider must still show
        // exactly one page.
        app.getRequestQueue().stop();
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();

        controller.recreate();
        app.getRequestQueue().start();

        ViewPager slider = (ViewPager) controller.get().findViewById(R.id.main_menu_race_slider);
        idleUntil(() -> slider.getAdapter() != null && slider.getChildCount() == 1);
        assertEquals("6 Hours of Shanghai", text(slider.getChildAt(0), R.id.next_race_name));
    }
}
