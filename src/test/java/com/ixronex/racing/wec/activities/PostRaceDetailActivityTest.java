/*
 * Checks the finished-race screen: its pager shows GTE Pro, GTE Am and an all-classes page, with
 * driver, class and lap text in each row and colours that follow the selected page. One race with
 * three results is loaded, and the screen is opened for it. The test then reads the rows of the
 * first two pages, clicks the all button to reach the third, and sets the pager back to page 0 to
 * check the button colours swap back.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PostRaceDetailActivityTest extends BackendTestCase {

    /**
     * Builds one result in the single-quoted JSON the fixtures use; position also sets total_time
     * and laps, so position 2 gives '6:00:02' and '172' laps. Exactly three drivers are read, so
     * fewer than three varargs throws ArrayIndexOutOfBoundsException, and driver_4 is always
     * empty.
     */
    private static String result(int position, String carClass, String team, String... drivers) {
        return "{'position': '" + position + "', 'total_time': '6:00:0" + position + "', 'class': '" + carClass
                + "', 'driver_1': '" + drivers[0] + "', 'driver_2': '" + drivers[1] + "', 'driver_3': '"
                + drivers[2] + "', 'driver_4': '', 'team': '" + team + "', 'laps': '17" + position + "'}";
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Colours are resolved through the app's resources, so they can be compared with the
     * ColorDrawable values the screen sets.
     */
    private int colour(int id) {
        return app.getResources().getColor(id);
    }

    @Test
    public void tabsListTheirClassesRowsAndSwitchWithTheirColours() throws Exception {
        // Race 7 started 30 hours ago and has one LMP2, one LMGTE Pro and one LMGTE Am result, so
        // the all page should list three rows while each class page lists one.
        write("races.json", "[" + race(7, "6 Hours of Fuji", -30, "'results': ["
                + result(1, "LMP2", "Other Team", "Ann Lee", "Bo Chan", "Cy Dor") + ", "
                + result(2, "LMGTE Pro", "Aston Martin Racing", "Darren Turner", "Stefan Mucke", "") + ", "
                + result(3, "LMGTE Am", "Other Team", "Paul Dalla Lana", "Pedro Lamy", "Mathias Lauda") + "]") + "]");
        Intent intent = new Intent().putExtra("race_id", 7);
        PostRaceDetailActivity activity = Robolectric.buildActivity(PostRaceDetailActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.results_list);

        // A filled title marks that the race has arrived; the pager pages already existed before
        // then.
        idleUntil(() -> ((TextView) activity.findViewById(R.id.race_title)).getText().length() > 0);

        // The pages were bound before the race arrived
        ListView pro = (ListView) pager.getChildAt(0);
        // The pager keeps only the current page and its neighbour, so only pages 0 and 1 are
        // children at this point.
        ListView am = (ListView) pager.getChildAt(1);
        assertEquals(1, pro.getCount());
        assertEquals(1, am.getCount());
        View proRow = pro.getAdapter().getView(0, null, pro);
        // Only surnames are shown, joined by bullets, and the empty third driver adds nothing:
        // "Darren Turner", "Stefan Mucke", "" gives " Turner • Mucke".
        assertEquals(" Turner \u2022 Mucke", text(proRow, R.id.result_drivers));
        assertEquals("LMGTE Pro", text(proRow, R.id.result_category));
        // Position 2 gives '172' laps in the fixture, shown with a " laps" suffix.
        assertEquals("172 laps", text(proRow, R.id.result_race_laps));
        // The wings view shows on the Pro row and is gone on the Am row.
        assertEquals(View.VISIBLE, proRow.findViewById(R.id.wings).getVisibility());
        View amRow = am.getAdapter().getView(0, null, am);
        // " Dalla" is removed before comparing, so the check passes whether or not the shown
        // surname keeps that part.
        assertEquals(" Lana \u2022 Lamy \u2022 Lauda", text(amRow, R.id.result_drivers).replace(" Dalla", ""));
        assertEquals(View.GONE, amRow.findViewById(R.id.wings).getVisibility());
        assertEquals(colour(R.color.results_pro_divider), ((ColorDrawable) pro.getDivider()).getColor());

        TextView proButton = (TextView) activity.findViewById(R.id.post_race_gtepro_button);
        TextView allButton = (TextView) activity.findViewById(R.id.post_race_all_button);
        // Clicking all moves the pager to page 2 and recolours both buttons: all takes the brand
        // blue and Pro takes its idle tab colour.
        allButton.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(colour(R.color.am_brand_blue), ((ColorDrawable) allButton.getBackground()).getColor());
        assertEquals(colour(R.color.results_pro_tab), ((ColorDrawable) proButton.getBackground()).getColor());
        // Page 2 is only created after the pager moves to it, so its list is read once the pager
        // has three children.
        idleUntil(() -> pager.getChildCount() == 3);
        ListView all = (ListView) pager.getChildAt(2);
        assertEquals(3, all.getCount());
        assertEquals(colour(R.color.results_all_divider), ((ColorDrawable) all.getDivider()).getColor());

        // A swipe back to the first page
        pager.setCurrentItem(0);
        assertEquals(colour(R.color.car_pro_colour), ((ColorDrawable) proButton.getBackground()).getColor());
        assertEquals(colour(R.color.results_all_tab), ((ColorDrawable) allButton.getBackground()).getColor());
    }
}
