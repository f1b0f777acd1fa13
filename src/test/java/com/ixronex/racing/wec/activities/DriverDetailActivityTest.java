/*
 * Tests the driver detail screen against the backend replacement, using driver JSON built by
 * DriversListActivityTest. The first test checks the bio fields, the highlights, the gallery and
 * the tweets, the two buttons that switch pages, and the link to the driver's car. The second uses
 * car number 0 and expects the works-driver label, a hidden car link and the no-network message
 * fragment. The last recreates the screen while the request queue is stopped and checks that the
 * new screen still receives the driver.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DriverDetailActivityTest extends BackendTestCase {

    private static String text(DriverDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ActivityController<DriverDetailActivity> controller(int id) {
        Intent intent = new Intent().putExtra("driver_id", id).putExtra("driver_name", "Driver");
        // setup takes the activity through create, start and resume before the controller is
        // returned.
        return Robolectric.buildActivity(DriverDetailActivity.class, intent).setup();
    }

    private static DriverDetailActivity launch(int id) {
        return controller(id).get();
    }

    @Test
    public void showsTheDriversBioHighlightsGalleryAndTweets() throws Exception {
        // Adds two HTML tweets to the driver object by putting a tweets array in place of its
        // closing brace.
        write("drivers.json", "[" + DriversListActivityTest.driver(1, "Darren Turner", 97)
                .replace("}", ", 'tweets': ['<p>First <b>tweet</b></p>', '<blockquote>Second</blockquote>']}") + "]");
        DriverDetailActivity activity = launch(1);

        // Waits until both a tweet row and the date of birth are shown.
        idleUntil(() -> activity.findViewById(R.id.driver_tweet) != null && activity.findViewById(R.id.driver_dob) != null);

        assertEquals("Darren Turner", text(activity, R.id.driver_name));
        assertEquals("97", text(activity, R.id.driver_car));
        assertEquals("1980-01-02", text(activity, R.id.driver_dob));
        assertEquals("Leeds", text(activity, R.id.driver_place_of_birth));
        assertEquals("York", text(activity, R.id.driver_residence));
        assertEquals("British", text(activity, R.id.driver_nationality));
        ViewGroup highlights = (ViewGroup) activity.findViewById(R.id.driver_highlights);
        assertEquals(2, highlights.getChildCount());
        // Only the first highlight is checked in detail.
        assertEquals("2012", ((TextView) highlights.getChildAt(0).findViewById(R.id.highlight_year)).getText().toString());
        assertEquals("Class win", ((TextView) highlights.getChildAt(0).findViewById(R.id.highlight_detail)).getText().toString());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.gallery_list)).getChildCount());
        ViewGroup tweets = (ViewGroup) activity.findViewById(R.id.driver_tweets);
        assertEquals(2, tweets.getChildCount());
        // The tweet's HTML tags are not shown. trim drops the whitespace left around the
        // paragraph.
        assertEquals("First tweet", ((TextView) tweets.getChildAt(0).findViewById(R.id.driver_tweet)).getText().toString().trim());

        ViewPager pages = (ViewPager) activity.findViewById(R.id.pager);
        // The highlights button moves the pager to page 1, and the bio button moves it back to
        // page 0.
        activity.findViewById(R.id.driver_highlights_button).performClick();
        assertEquals(1, pages.getCurrentItem());
        activity.findViewById(R.id.driver_bio_button).performClick();
        assertEquals(0, pages.getCurrentItem());

        // Tapping the car number opens the 2D car screen for car 97.
        activity.findViewById(R.id.driver_car).performClick();
        Intent car = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarActivity2D.class.getName(), car.getComponent().getClassName());
        assertEquals(97, car.getIntExtra(CarActivity2D.ARG_CAR_ID, -1));
    }

    @Test
    public void aWorksDriverWithoutTweetsShowsTheNoNetworkMessage() throws Exception {
        // Car number 0 is expected to show the works-driver label and hide the car link.
        write("drivers.json", "[" + DriversListActivityTest.driver(3, "Jonny Adam", 0) + "]");
        DriverDetailActivity activity = launch(3);

        // The message is a fragment, so the test waits until the fragment manager holds one.
        idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof NoNetworkMessageFragment));

        assertEquals("works driver", text(activity, R.id.driver_car_label));
        assertEquals(View.GONE, activity.findViewById(R.id.driver_car).getVisibility());
    }

    @Test
    public void aScreenRotatedBeforeTheDriverArrivesAsksAgain() throws Exception {
        write("drivers.json", "[" + DriversListActivityTest.driver(1, "Darren Turner", 97) + "]");
        // Stopping the queue leaves the driver request unanswered until after the screen has been
        // recreated.
        app.getRequestQueue().stop();
        ActivityController<DriverDetailActivity> controller = controller(1);

        // recreate destroys the activity and builds a new one from its saved state, as on
        // rotation. controller.get() then returns the new instance.
        controller.recreate();
        // Restarting lets queued requests run. The name appearing on the new instance shows that
        // it receives the driver.
        app.getRequestQueue().start();

        idleUntil(() -> controller.get().findViewById(R.id.driver_name) != null);
        assertEquals("Darren Turner", text(controller.get(), R.id.driver_name));
    }
}
