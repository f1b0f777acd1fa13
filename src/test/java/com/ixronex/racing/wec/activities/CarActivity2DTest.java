/*
 * Tests the 2D car screen against the backend replacement. The first test fills the car and race
 * caches, with a race that started an hour ago, and opens car 97. It checks the specs, the slides
 * and the on-track link, then rebuilds the screen from a state bundle passed through a Parcel. The
 * second test opens a car number found in no data and expects the screen to finish.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.CarFactory;
import com.ixronex.racing.wec.items.RaceFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CarActivity2DTest extends BackendTestCase {

    private static String text(CarActivity2D activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ActivityController<CarActivity2D> controller(int number) {
        // The car is chosen by its number, passed as the ARG_CAR_ID extra.
        return Robolectric.buildActivity(CarActivity2D.class, new Intent().putExtra(CarActivity2D.ARG_CAR_ID, number));
    }

    private static CarActivity2D launch(int number) {
        return controller(number).setup().get();
    }

    @Test
    public void showsTheCachedCarsSpecsSlidesAndOnTrackWhileTheNextRaceIsLive() throws Exception {
        write("cars.json", CarListActivityTest.CARS);
        write("races.json", "[" + race(2, "6 Hours of Spa", -1, "") + "]");
        // Requests both lists so their replies fill the caches before the screen opens. The
        // callback is empty because only the caches are checked.
        CarFactory.getCarsList(cars -> { });
        RaceFactory.getRaces(null, false);
        // Waits until the three cars from CARS and the single race are cached.
        idleUntil(() -> CarFactory.getCachedCars().size() == 3 && RaceFactory.countCachedItems() == 1);

        ActivityController<CarActivity2D> controller = controller(97).setup();
        CarActivity2D activity = controller.get();
        // Waits for the car's views instead of reading them right after setup.
        idleUntil(() -> activity.findViewById(R.id.car_name) != null);

        assertEquals("No. 97", ((TextView) activity.getSupportActionBar().getCustomView()
                .findViewById(R.id.title)).getText().toString());
        assertEquals("Vantage 97", text(activity, R.id.car_name));
        // Each spec string is shown as written by CarListActivityTest.car.
        assertEquals("4.5 m", text(activity, R.id.car_length));
        assertEquals("2 m", text(activity, R.id.car_width));
        assertEquals("1245 kg", text(activity, R.id.car_weight));
        assertEquals("1.2 m", text(activity, R.id.car_height));
        // Two slides, matching the two details in the car's JSON.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.car_detail_slider)).getAdapter().getCount());

        View onTrack = activity.findViewById(R.id.car_on_track);
        // The race in races.json started an hour before now (startHours -1), and the link is
        // expected to be visible.
        assertEquals(View.VISIBLE, onTrack.getVisibility());
        onTrack.performClick();
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveRaceActivity.class.getName(), live.getComponent().getClassName());
        // The link carries race id 2 from races.json.
        assertEquals(2, live.getIntExtra("race_id", -1));

        // Restored after the process was killed, its state read back from a parcel
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Marshalling the bundle makes every saved value go through real parcelling, instead of
        // surviving as live objects in memory.
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so readBundle reads from the start of what was just written.
        parcel.setDataPosition(0);
        // The test's class loader lets the bundle resolve app classes stored in it.
        CarActivity2D restored = controller(97).setup(parcel.readBundle(getClass().getClassLoader())).get();
        assertEquals("Vantage 97", text(restored, R.id.car_name));
        assertEquals(2, ((ViewPager) restored.findViewById(R.id.car_detail_slider)).getAdapter().getCount());
    }

    @Test
    public void anUnknownCarClosesTheScreen() throws Exception {
        CarActivity2D activity = launch(5);

        // No cars.json is written in this test, so car 5 exists nowhere, and the test waits for
        // the screen to close.
        idleUntil(activity::isFinishing);
    }
}
