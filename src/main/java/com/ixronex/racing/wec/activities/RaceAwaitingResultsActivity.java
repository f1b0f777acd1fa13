/*
 * Shows a race that has ended and polls the server for its results until they appear, then
 * replaces itself with the post-race detail screen. Each poll is a one-shot Timer task that
 * fetches the race. A reply without results schedules the next poll, so polling continues only
 * while replies keep arriving. The timer field is the shared state: onResume starts polling,
 * onPause cancels it and sets it to null, and each reply checks it to know whether the screen is
 * still active.
 */
package com.ixronex.racing.wec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.Response;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.RaceFactory;
import com.ixronex.racing.wec.items.RaceItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

public class RaceAwaitingResultsActivity extends NavigationDrawerActivity {
    public static final String ARG_RACE_ID = "race_id";
    public static final String ARG_RACE_TITLE = "race_title";

    /**
     * Delay in milliseconds before each poll. The next poll is scheduled only when a reply
     * arrives, so with a 2-second reply the polls fall about 12 seconds apart rather than 10.
     */
    public static final int RESULTS_REQUEST_INTERVAL = 10000;

    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_race_awaiting_results);

        setTitle("Results");
        setupNavigationDrawer();

        // Set the title properly
        int raceId = getIntent().getIntExtra(ARG_RACE_ID, -1);
        // With no race id extra the id is -1. The reply fills the title text and records the
        // screen view under the race name.
        RaceFactory.getRace(raceId, new Response.Listener<RaceItem>() {
            @Override
            public void onResponse(RaceItem response) {
                TextView raceTitle = (TextView)findViewById(R.id.race_title);
                raceTitle.setText(response.getName());
                // Track screen view
                Tracker t = BambooApp.getInstance().getTracker();
                t.setScreenName("Awaiting Results: " + response.getName());
                t.send(new HitBuilders.AppViewBuilder().build());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        rescheduleTimerTask();
    }

    /**
     * Leaving the screen stops polling until it resumes; a reply already on its way is dropped.
     */
    @Override
    protected void onPause() {
        super.onPause();

        timer.cancel();
        timer = null;
    }

    /**
     * Cancels any running timer before creating a new one, because a cancelled Timer cannot be
     * scheduled again and two live timers would poll twice.
     */
    private void rescheduleTimerTask() {
        if(timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new UpdateTimerTask(), RESULTS_REQUEST_INTERVAL);
    }

    private class UpdateTimerTask extends TimerTask {

        @Override
        public void run() {
            RaceFactory.getRace(getIntent().getIntExtra(ARG_RACE_ID, -1),
                    new Response.Listener<RaceItem>() {
                        @Override
                        public void onResponse(RaceItem response) {
                            if (timer == null) {
                                return;
                            }
                            if(response.getResults() != null) {
                                // Load up the results!
                                Intent intent = new Intent(RaceAwaitingResultsActivity.this, PostRaceDetailActivity.class);
                                intent.putExtra(ARG_RACE_ID, response.getId());
                                startActivity(intent);
                                // Finishing removes this screen from the back stack, so Back from
                                // the results skips the waiting screen.
                                finish();
                            } else {
                                rescheduleTimerTask();
                            }
                        }
                    }, true);
        }
    }
}
