/*
 * Checks the screen shown after a race ends without results. It shows the race title, stops
 * polling while paused, and opens the results screen once a poll finds results after resuming. The
 * fixture is rewritten with an empty results list mid-test, and the activity is then paused and
 * resumed.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class RaceAwaitingResultsActivityTest extends BackendTestCase {

    @Test
    public void showsTheTitleAndOpensTheResultsOnceThePollFindsThem() throws Exception {
        // Race 4 started 7 hours ago and its fixture has no results field.
        write("races.json", "[" + race(4, "6 Hours of Bahrain", -7, "") + "]");
        Intent intent = new Intent().putExtra("race_id", 4);
        ActivityController<RaceAwaitingResultsActivity> controller =
                Robolectric.buildActivity(RaceAwaitingResultsActivity.class, intent).setup();
        RaceAwaitingResultsActivity activity = controller.get();
        TextView title = (TextView) activity.findViewById(R.id.race_title);

        idleUntil(() -> title.getText().length() > 0);
        assertEquals("6 Hours of Bahrain", title.getText().toString());

        // An empty results list is enough for the race to count as having results.
        write("races.json", "[" + race(4, "6 Hours of Bahrain", -7, "'results': []") + "]");
        // Left for another screen, it stops asking until it is back
        controller.pause();
        // The test waits 11 seconds while paused, then drains pending work; the activity must
        // still be open, so no poll acted on the new fixture in that time.
        Thread.sleep(11000);
        idleUntil(() -> true);
        assertFalse(activity.isFinishing());

        controller.resume();
        // After resume, a poll should find the results within 15 seconds and finish the screen.
        idleUntil(activity::isFinishing, Duration.ofSeconds(15));

        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostRaceDetailActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(4, results.getIntExtra("race_id", -1));
    }
}
