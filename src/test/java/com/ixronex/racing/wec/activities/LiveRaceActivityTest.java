/*
 * Tests the live race screen. launch() seeds the track image, two cars and race 2 with
 * caller-supplied extras, then starts LiveRaceActivity for that race. The tests check that
 * telemetry for the selected car fills the dashboard, that each car gets a marker on the track and
 * a driver page, and that the dashboard follows the pager. They also check that a car dropped from
 * a later message loses its page without leaving the selection out of range. The error paths
 * covered are a dropped feed (dialog, then finish), a failed track request (toast) and no network
 * (NoNetworkMessageFragment).
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LiveRaceActivityTest extends BackendTestCase {

    /**
     * The track is 7000 long with three checkpoints. The middle one sits at distance 3500 with x
     * offset 1000, so a car at 1750 is half way between the first two.
     */
    private static final String TRACK = "'track': {'track_name': 'Spa-Francorchamps', "
            + "'track_image': 'http://live.example:8082/track.png', 'track_length': 7000, "
            + "'live_feed': 'ws://live.example:8083/live/2', 'checkpoints': [{'x-offset': 0, 'y-offset': 0, 'distance': 0}, "
            + "{'x-offset': 1000, 'y-offset': 0, 'distance': 3500}, {'x-offset': 0, 'y-offset': 0, 'distance': 7000}]}";

    /**
     * Derives the telemetry from the inputs: rpm is speed×30, position is gear−2, brake is gear×10
     * and throttle is gear×20, and the gear digit goes into each lap time. For car(97, 250, 1750,
     * 5) that gives rpm 7500, position 3, brake 50, throttle 100, current lap 1:05.500, last
     * 2:05.100 and best 1:55.900.
     */
    private static String car(int number, int speed, int distance, int gear) {
        return "{'car_number': " + number + ", 'speed': " + speed + ", 'distance': " + distance
                + ", 'current_driver': 'Driver " + number + "', 'rpm': " + (speed * 30) + ", 'current_lap_time': '1:0"
                + gear + ".500', 'last_lap_time': '2:0" + gear + ".100', 'best_lap_time': '1:5" + gear
                + ".900', 'position': " + (gear - 2) + ", 'current_lap': 12, 'brake': " + (gear * 10)
                + ", 'gear': " + gear + ", 'throttle': " + (gear * 20) + "}";
    }

    /**
     * REPLACE_EXISTING lets a test call launch twice, as the failed-request test does.
     */
    private ActivityController<LiveRaceActivity> launch(String raceMore) throws Exception {
        Files.copy(Paths.get("stubs/data/images/track.png"), data.resolve("track.png"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Car 97 is pro and car 98 is not, which the driver pages show as GTE Pro and GTE Am.
        write("cars.json", "[{'number': 98, 'pro': false, 'colour': '#1e90ff', 'details': []}, {'number': 97, 'pro': true, 'colour': '#c8102e', 'details': []}]");
        write("races.json", "[" + race(2, "6 Hours of Spa", -1, raceMore) + "]");
        return Robolectric.buildActivity(LiveRaceActivity.class, new Intent().putExtra("race_id", 2)).setup();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Every child of the track container other than the track image is taken to be a car marker.
     */
    private static List<ImageView> markers(LiveRaceActivity activity) {
        ViewGroup track = (ViewGroup) activity.findViewById(R.id.live_race_track_container);
        List<ImageView> markers = new ArrayList<>();
        for (int i = 0; i < track.getChildCount(); i++) {
            if (track.getChildAt(i).getId() != R.id.live_race_track) {
                markers.add((ImageView) track.getChildAt(i));
            }
        }
        return markers;
    }

    @Test
    public void showsTheSelectedCarsTelemetryAMarkerPerCarAndTheDriverPages() throws Exception {
        ActivityController<LiveRaceActivity> controller = launch(TRACK + ", 'telemetry': [["
                + car(98, 240, 3500, 4) + ", " + car(97, 250, 1750, 5) + "]]");
        LiveRaceActivity activity = controller.get();
        ViewPager drivers = (ViewPager) activity.findViewById(R.id.live_drivers_pager);

        // Both the dashboard and the two driver pages fill in asynchronously, so the test waits
        // for both.
        idleUntil(() -> text(activity.getWindow().getDecorView(), R.id.live_race_speed).length() > 0 && drivers.getChildCount() == 2);

        assertEquals("Spa-Francorchamps", text(activity.getWindow().getDecorView(), R.id.live_race_location));
        // These values all derive from car(97, 250, 1750, 5), so page 0 shows car 97.
        assertEquals("250", text(activity.getWindow().getDecorView(), R.id.live_race_speed));
        assertEquals("7500", text(activity.getWindow().getDecorView(), R.id.live_race_rpm));
        assertEquals("5", text(activity.getWindow().getDecorView(), R.id.live_race_gear));
        assertEquals("100%", text(activity.getWindow().getDecorView(), R.id.live_race_throttle));
        assertEquals("50", text(activity.getWindow().getDecorView(), R.id.live_race_brakes));
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.live_race_position));
        assertEquals("1:05.500", text(activity.getWindow().getDecorView(), R.id.live_race_lap_time));
        assertEquals(2, markers(activity).size());
        View track = activity.findViewById(R.id.live_race_track);
        // Car 97, the selected car, is drawn last, half way to the far checkpoint
        ImageView car97 = markers(activity).get(1);
        // At distance 1750 the marker's centre is half the track width along, after the fixed 32,
        // so subtracting half the marker width gives its left x.
        assertEquals(32 + 0.5f * track.getWidth() - car97.getWidth() * 0.5f, car97.getX(), 0.01f);

        List<String> pages = new ArrayList<>();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            pages.add(text(page.getView(), R.id.live_race_car_number) + " "
                    + text(page.getView(), R.id.live_last_race_lap_time) + " "
                    + text(page.getView(), R.id.live_best_race_lap_time) + " "
                    + text(page.getView(), R.id.live_race_car_championship));
        }
        // The page list is the failure message, so a mismatch shows every page's text.
        assertTrue(pages.toString(), pages.contains("97 2:05.100 1:55.900 GTE Pro"));
        assertTrue(pages.toString(), pages.contains("98 2:04.100 1:54.900 GTE Am"));

        // Selecting page 1 switches the dashboard to car 98, whose speed is 240.
        drivers.setCurrentItem(1);
        assertEquals("240", text(activity.getWindow().getDecorView(), R.id.live_race_speed));

        // Tearing the screen down closes the feed. That close must not raise the connection error
        // dialog.
        controller.pause().stop().destroy();
        idleUntil(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCarLeftOutOfALaterMessageLosesItsPageAndTheSelectionStaysInRange() throws Exception {
        // The first message has cars 96, 97 and 98. The second leaves out 96.
        LiveRaceActivity activity = launch(TRACK + ", 'telemetry': [[" + car(96, 230, 1000, 3) + ", "
                + car(97, 250, 1750, 5) + ", " + car(98, 240, 3500, 4) + "], [" + car(97, 250, 1750, 5) + ", "
                + car(98, 240, 3500, 4) + "]]").get();
        ViewPager drivers = (ViewPager) activity.findViewById(R.id.live_drivers_pager);
        idleUntil(() -> drivers.getAdapter().getCount() == 3);

        // Selects the last of three pages. After the count drops to two, the current item must be
        // 1, which shows car 98's 240.
        drivers.setCurrentItem(2, false);
        idleUntil(() -> drivers.getAdapter().getCount() == 2);

        assertEquals(1, drivers.getCurrentItem());
        assertEquals("240", text(activity.getWindow().getDecorView(), R.id.live_race_speed));
    }

    @Test
    public void aFeedThatDropsShowsTheConnectionErrorWhoseOkEndsTheScreen() throws Exception {
        // With no telemetry in the fixture, the test expects the feed to drop and the error dialog
        // to appear.
        LiveRaceActivity activity = launch(TRACK).get();

        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button on the error dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(activity::isFinishing);
    }

    @Test
    public void aFailedTrackRequestShowsAToastAndOfflineTheNoNetworkMessage() throws Exception {
        // An empty extra leaves race 2 without track data. The test expects the error toast for
        // the failed track request.
        launch("");
        idleUntil(() -> "Error requesting track data.".equals(ShadowToast.getTextOfLatestToast()));

        // After setNetwork(-1) the screen shows the no-network fragment in its container, checked
        // straight after setup without waiting.
        setNetwork(-1);
        LiveRaceActivity offline = launch(TRACK).get();
        assertTrue(offline.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NoNetworkMessageFragment);
    }
}
