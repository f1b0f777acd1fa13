package com.ixronex.racing.wec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.android.volley.Response;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.RaceFactory;
import com.ixronex.racing.wec.items.RaceSummary;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen that opens the main menu one second after the race list loads, or after ten
 * seconds at most.
 */
public class SplashScreenActivity extends Activity {

    private Timer timer;
    /**
     * Guards against starting the main menu twice, since the load timer and the fallback timer can
     * both fire.
     */
    private Boolean hasStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the view
        setContentView(R.layout.activity_splash_screen);

        // Preload accordingly!
        if(BambooApp.getInstance().isNetworkAvailable()) {
            RaceFactory.getRaces(new Response.Listener<List<RaceSummary>>() {
                @Override
                public void onResponse(List<RaceSummary> response) {
                    // If the main activity hasn't been started yet, stay on the splash screen
                    // for one more second before starting it.
                    if(!hasStarted) {
                        // Replaces the ten-second fallback timer with a one-second one.
                        if (timer != null) timer.cancel();
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if(!hasStarted) {
                                    hasStarted = true;
                                    Intent intent = new Intent(SplashScreenActivity.this, MainMenuActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending launch while the screen is not visible; onResume always creates a
        // timer first, so it is set by then. The flag stops a timer this one replaced, and a list
        // that arrives while paused, from launching; onResume clears it.
        timer.cancel();
        hasStarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming resets the flag and restarts the ten-second fallback, so a screen left before
        // launching will try again.
        hasStarted = false;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(!hasStarted) {
                    hasStarted = true;
                    Intent intent = new Intent(SplashScreenActivity.this, MainMenuActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 10000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consume all touches on the splash screen.
        return true;
    }
}
