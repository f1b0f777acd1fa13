/*
 * Tests the navigation drawer through RaceCalendarActivity. It checks the fixed labels and opening
 * and closing by the action item and the menu key. Once a live race is cached and the activity
 * resumes, a LIVE row must appear, and the current screen's row must be bold with no bold left on
 * a recycled row. Each row must start its screen, with LIVE carrying the live race's id. settle()
 * stands in for drawing so the drawer's animation can finish.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.RaceFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerActivityTest extends BackendTestCase {

    private static TextView row(ListView drawer, int position) {
        return (TextView) drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.menu_item_label);
    }

    /**
     * Only an exact BOLD style counts, and a label with no typeface set counts as not bold.
     */
    private static boolean bold(TextView label) {
        return label.getTypeface() != null && label.getTypeface().getStyle() == Typeface.BOLD;
    }

    private static List<String> labels(ListView drawer) {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = drawer.getAdapter();
        // The last row is the logo footer
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            labels.add(row(drawer, i).getText().toString());
        }
        return labels;
    }

    /**
     * DrawerLayout animates by computeScroll, which nothing draws here, so the test drives it.
     */
    private static void settle(DrawerLayout drawerLayout) {
        // Each round lets queued work run and then advances the drawer's scroller one step.
        for (int i = 0; i < 100; i++) {
            idleUntil(() -> true);
            drawerLayout.computeScroll();
        }
    }

    @Test
    public void drawerOpensClosesAndListsLiveOnlyWhileACachedRaceIsLive() throws Exception {
        // Fuji started 48 hours ago and Spa an hour ago, so only Spa is live.
        write("races.json", "[" + race(1, "6 Hours of Fuji", -48, "") + ", " + race(2, "6 Hours of Spa", -1, "") + "]");
        ActivityController<RaceCalendarActivity> controller = Robolectric.buildActivity(RaceCalendarActivity.class).setup();
        RaceCalendarActivity activity = controller.get();
        ListView drawer = (ListView) activity.findViewById(R.id.right_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Right after setup no race is cached yet, so there is no LIVE row.
        assertEquals(List.of("HOME", "RACES", "THE CARS", "DRIVERS", "NEWS", "PARTNERS", "SETTINGS"), labels(drawer));

        shadowOf(activity).clickMenuItem(R.id.action_menu);
        settle(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(drawerLayout);
        // isDrawerVisible is stricter than isDrawerOpen: it is false only once the drawer has
        // fully slid away.
        assertFalse(drawerLayout.isDrawerVisible(drawer));

        idleUntil(() -> RaceFactory.countCachedItems() == 2);
        // The LIVE row appears only after pause and resume, once both races are cached.
        controller.pause().resume();
        assertEquals(List.of("HOME", "LIVE", "RACES", "THE CARS", "DRIVERS", "NEWS", "PARTNERS", "SETTINGS"),
                labels(drawer));
        // With LIVE present, row 2 is RACES, which is bold because this is the race calendar.
        assertTrue(bold(row(drawer, 2)));
        assertFalse(bold(row(drawer, 0)));
        // The bold RACES row is passed back as the convertView for HOME, whose label must come out
        // not bold.
        View recycled = drawer.getAdapter().getView(2, null, drawer);
        TextView home = (TextView) drawer.getAdapter().getView(0, recycled, drawer).findViewById(R.id.menu_item_label);
        assertFalse(bold(home));

        // Parallel to the eight labels. Only LIVE must carry race_id 2, the race that is live.
        Class<?>[] screens = {MainMenuActivity.class, LiveRaceActivity.class, RaceCalendarActivity.class,
                CarListActivity.class, DriversListActivity.class, NewsListActivity.class, PartnersActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            drawer.performItemClick(row(drawer, i), i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (screens[i] == LiveRaceActivity.class) {
                assertEquals(2, intent.getIntExtra("race_id", -1));
            }
        }

        // A detail screen bolds its parent's entry
        PreRaceDetailActivity detail = Robolectric.buildActivity(PreRaceDetailActivity.class,
                new Intent().putExtra("race_id", 1)).setup().get();
        // Races are still cached, so LIVE is listed and row 2 is RACES.
        assertTrue(bold(row((ListView) detail.findViewById(R.id.right_drawer), 2)));
    }
}
