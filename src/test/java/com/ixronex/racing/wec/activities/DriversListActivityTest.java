/*
 * Drives the drivers screen end to end under Robolectric. It writes a drivers fixture, builds the
 * activity and waits for its pager adapter. It then checks the tab titles and the surname order of
 * the All tab, and that a row click in a car's tab starts DriverDetailActivity with that driver's
 * id and name. Last, it checks that a recreated activity rebuilds the same three pages and hides
 * the refreshing indicator.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class DriversListActivityTest extends BackendTestCase {

    /**
     * Builds one driver object in single-quoted JSON. Only id, name and car vary, and every other
     * field is the same for each driver. A car of 0 stands for a driver with no car number, which
     * the All tab labels "works driver".
     */
    static String driver(int id, String name, int car) {
        return "{'id': " + id + ", 'name': '" + name + "', 'nationality': 'British', 'car': " + car
                + ", 'place_of_birth': 'Leeds', 'resides': 'York', 'dob': '1980-01-02', "
                + "'highlights': ['2012 Class win', '2014 Pole'], 'photo': 'http://app-backend.example:8082/d.png', "
                + "'gallery_images': ['http://app-backend.example:8082/g1.png', 'http://app-backend.example:8082/g2.png']}";
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Finds a tab by the "car_id" argument of its fragment, where -1 is the All tab. A missing tab
     * fails with an AssertionError naming the car, not a NullPointerException. Every fragment in
     * the manager must carry arguments for the lookup to work.
     */
    private static ListView tab(DriversListActivity activity, int carId) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("car_id") == carId) {
                return (ListView) fragment.getView().findViewById(R.id.drivers_list);
            }
        }
        throw new AssertionError("No tab for " + carId);
    }

    @Test
    public void listsAllDriversThenATabPerCarSortedBySurname() throws Exception {
        // Two drivers are on car 97, one on 95 and one on 0. The expected titles give car 0 no tab
        // and list the cars ascending (95 before 97), though 97 is written first.
        write("drivers.json", "[" + driver(1, "Darren Turner", 97) + ", " + driver(2, "Pedro Lamy", 95) + ", "
                + driver(3, "Jonny Adam", 0) + ", " + driver(4, "Stefan Mucke", 97) + "]");
        ActivityController<DriversListActivity> controller = Robolectric.buildActivity(DriversListActivity.class).setup();
        DriversListActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.drivers_pager);

        // Drivers load asynchronously, so the adapter is null until the response is handled.
        idleUntil(() -> pager.getAdapter() != null);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        assertEquals(List.of("All", "no.95", "no.97"), titles);

        ListView all = tab(activity, -1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < all.getAdapter().getCount(); i++) {
            names.add(text(all.getAdapter().getView(i, null, all), R.id.driver_name));
        }
        // The order is by the last word of the name: Adam, Lamy, Mucke, Turner. Writing order and
        // id play no part.
        assertEquals(List.of("Jonny Adam", "Pedro Lamy", "Stefan Mucke", "Darren Turner"), names);
        View works = all.getAdapter().getView(0, null, all);
        assertEquals("works driver", text(works, R.id.driver_car_label));
        // Jonny Adam, on car 0, keeps the number view in the layout but invisible rather than
        // gone.
        assertEquals(View.INVISIBLE, works.findViewById(R.id.driver_car).getVisibility());
        assertEquals("95", text(all.getAdapter().getView(1, null, all), R.id.driver_car));

        // Page 2 is the no.97 tab. The always-true wait gives the pager a pass to create that
        // page's fragment before tab() looks for it.
        pager.setCurrentItem(2);
        idleUntil(() -> true);
        ListView car97 = tab(activity, 97);
        assertEquals(2, car97.getAdapter().getCount());
        // Within car 97, Mucke sorts before Turner, so position 1 is Darren Turner, whose id is 1.
        car97.performItemClick(car97.getAdapter().getView(1, null, car97), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DriverDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("driver_id", -1));
        assertEquals("Darren Turner", intent.getStringExtra("driver_name"));

        controller.recreate();
        ViewPager recreated = (ViewPager) controller.get().findViewById(R.id.drivers_pager);
        idleUntil(() -> recreated.getAdapter() != null);
        assertEquals(3, recreated.getAdapter().getCount());
        assertEquals(View.GONE, controller.get().findViewById(R.id.refreshing).getVisibility());
    }
}
