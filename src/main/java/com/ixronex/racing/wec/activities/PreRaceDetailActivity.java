/*
 * Shows an upcoming race: a countdown ring with days, hours and minutes, an add-to-calendar button
 * and a details panel. onCreate fetches the race through RaceFactory unless a restored countdown
 * fragment is found, then adds both fragments with the race parcelled in their arguments. While
 * the screen is resumed, a Timer ticks each second and, on the UI thread, calls updateCountdown on
 * the stored fragment, which rewrites the figures and redraws the seconds arc. Once the start time
 * has passed, updateCountdown finishes this screen and opens LiveRaceActivity for the same race
 * id.
 */
package com.ixronex.racing.wec.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.DateUtils;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.RaceFactory;
import com.ixronex.racing.wec.items.RaceItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

public class PreRaceDetailActivity extends NavigationDrawerActivity {
    public static final String ARG_RACE_ID    = "race_id";
    private static final String TAG           = PreRaceDetailActivity.class.getName();
    private static final String TAG_COUNTDOWN = "countdown";

    /**
     * Set either from the restored tag or in the response callback; timer ticks skip it while it
     * is still null.
     */
    protected PreRaceCountdownFragment countdownFragment;
    protected RaceDetailFragment raceDetailFragment;
    protected Timer                    countdownTimer     = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_race_detail);
        setupNavigationDrawer(RaceCalendarActivity.class);

        // A missing extra falls back to race id 1.
        int raceId = getIntent().getIntExtra(ARG_RACE_ID, 1);

        // On recreation the fragment manager restores both fragments, and the countdown is put
        // back into its field for the per-second timer. They are added only when none were
        // restored, which includes a screen recreated before the race arrived.
        countdownFragment = (PreRaceCountdownFragment) getSupportFragmentManager().findFragmentByTag(TAG_COUNTDOWN);
        if (countdownFragment == null) {
            RaceFactory.getRace(raceId, new Response.Listener<RaceItem>() {
                @Override
                public void onResponse(RaceItem response) {
                    Bundle bundle = new Bundle();
                    // One bundle carries the race to both fragments under the key 'race', which
                    // each reads back in onCreateView.
                    bundle.putParcelable("race", response);
                    countdownFragment = new PreRaceCountdownFragment();
                    countdownFragment.setArguments(bundle);

                    raceDetailFragment = new RaceDetailFragment();
                    raceDetailFragment.setArguments(bundle);

                    // A screen already destroyed, say by a rotation, takes no fragments; its
                    // successor asks again. A stopped one still gets them.
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager != null && !fragmentManager.isDestroyed()) {
                        fragmentManager.beginTransaction()
                                .add(R.id.container, countdownFragment, TAG_COUNTDOWN)
                                .add(R.id.container, raceDetailFragment)
                                .commitAllowingStateLoss();
                    }

                // Log screen view event
                Tracker t = BambooApp.getInstance().getTracker();
                t.setScreenName("Race Countdown: " + response.getName());
                t.send(new HitBuilders.AppViewBuilder().build());
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (countdownFragment != null) {
            countdownFragment.updateCountdown();
        }

        // A new Timer is made on each resume because onPause cancels the old one, and a cancelled
        // Timer cannot schedule again.
        countdownTimer = new Timer();
        // First tick after 1000 ms, then every 1000 ms; the task runs on the timer's own thread,
        // so the update is posted to the UI thread before it touches views.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (countdownFragment != null) {
                            countdownFragment.updateCountdown();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops ticks while paused; onResume refreshes once straight away so the figures are
        // current before the first tick.
        countdownTimer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the parcelled race's description, location, lap distance and top speed; the last two
     * pass through Html.fromHtml so markup in those strings renders as styled text.
     */
    public static class RaceDetailFragment extends Fragment {
        protected RaceItem item;
        protected View     rootView;

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_race_details, container, false);

            item = getArguments().getParcelable("race");

            ((TextView) rootView.findViewById(R.id.race_description))
                    .setText(item.getDescription());

            ((TextView) rootView.findViewById(R.id.race_location))
                    .setText(item.getLocation());

            ((TextView) rootView.findViewById(R.id.race_lap_distance))
                    .setText(Html.fromHtml(item.getLapDistance()));

            ((TextView) rootView.findViewById(R.id.race_top_speed))
                    .setText(Html.fromHtml(item.getTopSpeed()));

            return rootView;
        }
    }

    public static class PreRaceCountdownFragment extends Fragment {
        protected RaceItem                  item;
        protected View                      rootView;
        /**
         * Drawing state rebuilt by drawCountdown: the paint, the bitmap and canvas the ring is
         * painted on, and the size, centre and arc bounds derived from the display width.
         */
        protected Paint                     countdownCirclePaint;
        protected PointF                    countdownSize      = new PointF(0, 0);
        protected PointF                    countdownCenter    = new PointF(0, 0);
        protected int                       countdownWidth;
        protected RectF                     countdownRect;
        protected Bitmap                    countdownCircleBitmap;
        protected Canvas                    countdownCircleCanvas;
        protected ImageView                 countdownImage;

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_pre_race_countdown, container, false);

            item = getArguments().getParcelable("race");
            // The date reads as the day number with DateUtils' suffix for it, a space, then the
            // short month in upper case.
            String day = DateTimeFormat.forPattern("d").print(item.getStartDateTime());
            day += DateUtils.getDayOfMonthSuffix(item.getStartDateTime().getDayOfMonth());
            String monthYear = DateTimeFormat.forPattern("MMM").print(item.getStartDateTime());
            ((TextView) rootView.findViewById(R.id.race_date))
                    .setText(day + " " + monthYear.toUpperCase());

            ((TextView) rootView.findViewById(R.id.race_title)).setText(item.getName());
            // drawCountdown must come first, because updateCountdown draws with the canvas, paint
            // and rectangle it creates.
            drawCountdown();
            updateCountdown();

            // 24-hour races span a day, all others six hours (in milliseconds)
            long duration = item.getName().startsWith("24") ? 86400000L
                    : 21600000L;
            // Calendar edit request carrying begin, end, title and location; the end is the start
            // plus the duration above, added once.
            final Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("beginTime", item.getStartDateTime().getMillis());
            intent.putExtra("endTime", item.getStartDateTime().withDurationAdded(duration, 1).getMillis());
            intent.putExtra("title", item.getName());
            intent.putExtra("eventLocation", item.getLocation());

            // The button is disabled when BambooApp.isCallable returns false; the click handler
            // still catches ActivityNotFoundException and only logs it.
            if (!BambooApp.isCallable(intent)) {
                rootView.findViewById(R.id.race_add_to_calendar).setEnabled(false);
            }

            rootView.findViewById(R.id.race_add_to_calendar).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No calendar activity found.");
                    }
                }
            });

            return rootView;
        }

        /**
         * Does nothing until item is set in onCreateView, so timer ticks that land earlier are
         * ignored.
         */
        protected void updateCountdown() {
            if (item != null) {
                DateTime start = DateTime.now();
                DateTime end   = item.getStartDateTime();

                // Once the start has passed, this screen finishes and passes the race id to
                // LiveRaceActivity; with no attached activity it falls through and draws the
                // countdown anyway.
                if (end.isBefore(start)) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Intent intent = new Intent(activity, LiveRaceActivity.class);
                        intent.putExtra(ARG_RACE_ID, item.getId());
                        getActivity().finish();
                        activity.startActivity(intent);
                        return;
                    }
                }

                // Days is the total count of whole days; the other parts are totals reduced by
                // their unit. Example: 97520 s ahead gives 1 day, 27 hours % 24 = 3, 1625 minutes
                // % 60 = 5 and 97520 seconds % 60 = 20.
                int days    = Days.daysBetween(start, end).getDays();
                int hours   = Hours.hoursBetween(start, end).getHours() % 24;
                int minutes = Minutes.minutesBetween(start, end).getMinutes() % 60;
                int seconds = Seconds.secondsBetween(start, end).getSeconds() % 60;

                // Values below 10 get a leading zero, so 5 gives '05'; values of 10 or more,
                // including day counts past 99, print unchanged.
                String dayString = (days < 10 ? "0" : "") + Integer.toString(days);
                String hourString = (hours < 10 ? "0" : "") + Integer.toString(hours);
                String minuteString = (minutes < 10 ? "0" : "") + Integer.toString(minutes);

                ((TextView) rootView.findViewById(R.id.race_countdown_days))
                        .setText(dayString);
                ((TextView) rootView.findViewById(R.id.race_countdown_hours))
                        .setText(hourString);
                ((TextView) rootView.findViewById(R.id.race_countdown_minutes))
                        .setText(minuteString);

                // Each tick rebuilds the bitmap through drawCountdown, clears it to transparent,
                // draws the full ring in the secondary colour, then the arc in the primary colour.
                drawCountdown();
                countdownCircleCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                countdownCirclePaint.setColor(getResources().getColor(R.color.pre_race_countdown_secondary));
                countdownCircleCanvas.drawCircle(countdownCenter.x, countdownCenter.y, countdownWidth * 0.5f - 16,
                        countdownCirclePaint);
                countdownCirclePaint.setColor(getResources().getColor(R.color.pre_race_countdown_primary));
                // The arc starts at -90 degrees, the top, and sweeps 6 degrees per remaining
                // second: 20 seconds give 120 degrees and 59 give 354.
                countdownCircleCanvas.drawArc(countdownRect, -90, 6 * seconds, false, countdownCirclePaint);
            }
        }

        /**
         * Sizes the ring from the display width: 0.85 of 1080 px gives a 918 px square, centre
         * 459, radius 459 - 16 = 443 and arc bounds from 16 to 902. With the 16 px stroke centred
         * on that radius, the outer edge sits 8 px inside the bitmap.
         */
        protected void drawCountdown() {

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point pt = new Point();
            display.getSize(pt);
            countdownWidth = (int) (0.85f * pt.x);

            countdownSize.x = countdownSize.y = 0.85f * pt.x;
            countdownCenter.x = countdownCenter.y = countdownWidth * 0.5f;
            countdownRect = new RectF(
                    countdownCenter.x - (countdownWidth * 0.5f - 16),
                    countdownCenter.y - (countdownWidth * 0.5f - 16),
                    countdownWidth - 16,
                    countdownWidth - 16);

            // A new bitmap, canvas and paint are made on every call, and the bitmap replaces the
            // one shown in the image view.
            countdownCircleBitmap = Bitmap.createBitmap(
                    (int) countdownSize.x,
                    (int) countdownSize.y,
                    Bitmap.Config.ARGB_4444);
            countdownCircleCanvas = new Canvas(countdownCircleBitmap);
            countdownCirclePaint  = new Paint();
            countdownCirclePaint.setAntiAlias(true);
            // The ring drawn here is semi-transparent grey; updateCountdown clears it and repaints
            // in its own colours.
            countdownCirclePaint.setARGB(0x99, 0x99, 0x99, 0x99);
            countdownCirclePaint.setStyle(Paint.Style.STROKE);
            countdownCirclePaint.setStrokeWidth(16);
            countdownCircleCanvas.drawCircle(
                    countdownCenter.x,
                    countdownCenter.y,
                    countdownWidth * 0.5f - 16,
                    countdownCirclePaint);

            countdownImage = (ImageView) rootView.findViewById(R.id.race_image_countdown);
            countdownImage.setImageBitmap(countdownCircleBitmap);
        }
    }
}
