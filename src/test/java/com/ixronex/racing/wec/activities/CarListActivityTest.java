/*
 * Tests the car list screen. CARS lists three cars out of number order (99, 95, 97), so the test
 * can check that rows come sorted. It then reads each row's number, colour stripe and background,
 * and taps the second row.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CarListActivityTest extends BackendTestCase {

    /**
     * Other tests reuse this as their cars.json. write turns the single quotes into double quotes.
     */
    static final String CARS = "[" + car(99, "#ff0000") + ", " + car(95, "#f68526") + ", " + car(97, "#0000ff") + "]";

    /**
     * Builds one car's JSON, with every image pointing at the same URL and two details. The number
     * is repeated in the type, as in "Vantage 97".
     */
    static String car(int number, String colour) {
        String image = "'http://app-backend.example:8082/car" + number + ".png'";
        return "{'number': " + number + ", 'colour': '" + colour + "', 'list_image': " + image + ", 'main_image': "
                + image + ", 'car_type': 'Vantage " + number + "', 'length': '4.5 m', 'width': '2 m', "
                + "'weight': '1245 kg', 'height': '1.2 m', 'details': [{'name': 'Brakes', 'description': 'Carbon', "
                + "'image': " + image + "}, {'name': 'Engine', 'description': 'V8', 'image': " + image + "}]}";
    }

    @Test
    public void listsTheCarsInNumberOrderAndATapOpensTheCar() throws Exception {
        write("cars.json", CARS);
        CarListActivity activity = Robolectric.buildActivity(CarListActivity.class).setup().get();
        ListView cars = (ListView) activity.findViewById(R.id.cars_list);

        // Rows appear only once the backend reply arrives, so the test waits for three.
        idleUntil(() -> cars.getAdapter().getCount() == 3);

        int[] numbers = {95, 97, 99};
        // Each hex colour gains full alpha, so #f68526 becomes 0xfff68526, listed in the sorted
        // order 95, 97, 99.
        int[] colours = {0xfff68526, 0xff0000ff, 0xffff0000};
        // Row backgrounds alternate between two colours, starting with the first.
        int[] backgrounds = {R.color.car_list_bg1, R.color.car_list_bg2, R.color.car_list_bg1};
        for (int i = 0; i < 3; i++) {
            // Passing no recycled view makes the adapter build a fresh row for position i.
            View row = cars.getAdapter().getView(i, null, cars);
            assertEquals(Integer.toString(numbers[i]), ((TextView) row.findViewById(R.id.car_number)).getText().toString());
            assertEquals(colours[i], ((ColorDrawable) row.findViewById(R.id.car_category_indicator).getBackground()).getColor());
            assertEquals(app.getResources().getColor(backgrounds[i]), ((ColorDrawable) row.getBackground()).getColor());
        }

        // Position 1 is car 97 after sorting, so the 2D car screen should open for that number.
        cars.performItemClick(cars.getAdapter().getView(1, null, cars), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarActivity2D.class.getName(), intent.getComponent().getClassName());
        assertEquals(97, intent.getIntExtra(CarActivity2D.ARG_CAR_ID, -1));
    }
}
