/*
 * Shows one race live. onCreate requests the race's track data and the car list. The track reply
 * loads the track image and opens a websocket feed, and each feed message replaces the telemetry
 * list that the track markers, the readouts and the driver pager all read. mData is the shared
 * state: the socket client refills it sorted by car number, the pager adapter holds the same list
 * object, and mCurrentDriver indexes into it. Socket callbacks arrive off the UI thread, so view
 * changes are posted with runOnUiThread. The feed is closed on pause, Back and destroy, and is
 * rebuilt on resume once the track reply has set its URI.
 */
package com.ixronex.racing.wec.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.GsonRequest;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.CarFactory;
import com.ixronex.racing.wec.items.CarItem;
import com.ixronex.racing.wec.items.RaceFactory;
import com.ixronex.racing.wec.items.TrackDataItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.jetbrains.annotations.NotNull;

public class LiveRaceActivity extends NavigationDrawerActivity implements Response.Listener<TrackDataItem> {

    /**
     * Intent extra holding the race id; when it is absent, the next cached race is shown.
     */
    public static final String ARG_RACE_ID = "race_id";
    /**
     * Tag for the track request, so that onDestroy and onBackPressed can cancel it while it is
     * still pending.
     */
    private static final String TAG_LIVE_REQUEST = "live_data_request";

    /**
     * Set by onResponse. updateCars needs it to turn a distance into a track point, so markers are
     * only placed after the track reply.
     */
    private TrackDataItem trackData = null;
    /**
     * Null until the track reply arrives; onPause, onResume, onDestroy and onBackPressed each test
     * it for null first.
     */
    private WebSocketClient webSocketClient;
    /**
     * Feed address from the track reply, kept so that onResume can build a new client for it.
     */
    private URI uri = null;

    private TextView carSpeed;
    private TextView carRpm;
    private TextView carPosition;
    private TextView carGear;
    private TextView carThrottle;
    private TextView carBrakes;
    private TextView carCurrentLap;
    private View progressBar;
    private UnderlinePageIndicator mIndicator;

    private ImageView trackView;
    private LiveDriverPagerAdapter mDriverAdapter;
    private ViewPager mDriverPager;
    /**
     * Index into mData and also the pager's page index, because both are ordered by car number.
     */
    private int mCurrentDriver = 0;

    // Latest telemetry data, one entry per car, sorted by car number.
    private ArrayList<TelemetryData> mData = new ArrayList<TelemetryData>();
    // Position and view of cars on track image.
    private HashMap<Integer, PointF> mCarPositions = new HashMap<Integer, PointF>();
    /**
     * A marker view is created for each car on its first message and added to the track container;
     * it is not removed when the car later drops out.
     */
    private HashMap<Integer, ImageView> mCarPositionViews = new HashMap<Integer, ImageView>();

    // Colours for each car
    private SparseArray<Integer> mCarColours = new SparseArray<Integer>(8);
    // Car information
    private SparseArray<CarItem> mCars = new SparseArray<CarItem>(8);

    /**
     * Looks up views and wires the driver pager, then starts the track and car-list requests; the
     * feed waits for the track reply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_race);
        setupNavigationDrawer();

        BambooApp app = BambooApp.getInstance();

        // Without a network, none of the live views are looked up and a no-network fragment is
        // shown instead.
        if (app.isNetworkAvailable()) {
            trackView = (ImageView)findViewById(R.id.live_race_track);
            carPosition = (TextView)findViewById(R.id.live_race_position);
            carSpeed = (TextView)findViewById(R.id.live_race_speed);
            carRpm = (TextView)findViewById(R.id.live_race_rpm);
            carGear = (TextView)findViewById(R.id.live_race_gear);
            carThrottle = (TextView)findViewById(R.id.live_race_throttle);
            carBrakes = (TextView)findViewById(R.id.live_race_brakes);
            carCurrentLap = (TextView)findViewById(R.id.live_race_lap_time);
            progressBar = findViewById(R.id.live_race_progress);

            mDriverPager = (ViewPager)findViewById(R.id.live_drivers_pager);
            // The adapter gets the same list object, so refilling mData in place is what feeds the
            // pages.
            mDriverAdapter = new LiveDriverPagerAdapter(getSupportFragmentManager(), mData);
            mDriverPager.setAdapter(mDriverAdapter);
            mIndicator = (UnderlinePageIndicator)findViewById(R.id.live_drivers_pager_indicator);
            mIndicator.setViewPager(mDriverPager);
            mIndicator.setFades(false);
            // The indicator and the pager stay hidden until the first feed message arrives.
            mIndicator.setVisibility(View.INVISIBLE);
            mIndicator.setOnPageChangeListener(mOnDriverPageChangeListener);

            int raceId;
            if (getIntent().hasExtra(ARG_RACE_ID)) {
                raceId = getIntent().getIntExtra(ARG_RACE_ID, -1);
            } else {
                // When the intent carries no race id, the next cached race is used.
                raceId = RaceFactory.getNextCachedRace().getId();
            }
            String url = "http://live.example:8082/api/races/" + raceId + "/track";

            // This activity is the success listener, so the reply arrives in onResponse. An error
            // only shows a toast and leaves the screen waiting.
            GsonRequest<TrackDataItem> trackRequest = new GsonRequest<TrackDataItem>(url, TrackDataItem.class, null,
                    this, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LiveRaceActivity.this, "Error requesting track data.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            // The car list loads alongside the track request. Its car numbers key mCars and
            // mCarColours, which the pager and the markers read later.
            CarFactory.getCarsList(new Response.Listener<List<CarItem>>() {
                @Override
                public void onResponse(List<CarItem> carItems) {
                    for (CarItem car : carItems) {
                        mCars.put(car.getNumber(), car);
                        try {
                            // A colour string that Color.parseColor rejects throws, and the catch
                            // drops it; that car's primary marker then keeps the drawable's own
                            // colour.
                            mCarColours.put(car.getNumber(), Color.parseColor(car.getColour()));
                        } catch (Exception e) {
                        }
                    }
                }
            });

            // Queued under TAG_LIVE_REQUEST so that cancelPendingRequests can drop it.
            app.addToRequestQueue(trackRequest, TAG_LIVE_REQUEST);
        } else {
            // On recreation, the fragment manager restores the fragment that was already added, so
            // the fragment is only added on first creation.
            if (savedInstanceState == null) {
                ((FrameLayout)findViewById(R.id.container)).removeAllViewsInLayout();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new NoNetworkMessageFragment())
                        .commit();
            }
        }
    }

    /**
     * Volley reply for the track. It stores the data, shows the track name, loads the image, then
     * opens the feed and reports a screen view.
     */
    @Override
    public void onResponse(TrackDataItem trackData) {
        String url = trackData.getImageUrl();

        this.trackData = trackData;
        TextView trackLocation = (TextView) findViewById(R.id.live_race_location);
        trackLocation.setText(trackData.getName());

        Picasso.with(this).load(url).into(trackView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                trackView.setVisibility(View.VISIBLE);
                // Markers need the image's laid-out size, so feed data that arrived before the
                // image loaded is placed now.
                if (mData.size() > 0)
                    updateCars();
            }

            @Override
            public void onError() {
            }
        });

        // A feed URL that fails to parse shows the error dialog, and no socket is opened.
        try {
            uri = new URI(trackData.getLiveFeedUrl());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            showConnectionErrorDialog();
            return;
        }

        // Opened only after uri is set, so that onResume can rebuild the client from the same uri.
        webSocketClient = new LiveDataWebSocketClient(uri);
        webSocketClient.connect();

        Tracker t = BambooApp.getInstance().getTracker();
        t.setScreenName("Live Race: " + trackData.getName());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closing here sets the client's closing flag, so onClose raises no dialog for a feed that
        // had opened.
        if (webSocketClient != null)
            webSocketClient.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reconnects only once a track reply has created a client; before that, uri may still be
        // null.
        if (webSocketClient != null) {
            // A feed opened by a reply that came while paused is closed before its replacement.
            webSocketClient.close();
            webSocketClient = new LiveDataWebSocketClient(uri);
            webSocketClient.connect();
        }
    }

    /**
     * A screen left by the dialog, or by the drawer and later destroyed, releases the track
     * request and the feed here, as Back does.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        BambooApp.getInstance().cancelPendingRequests(TAG_LIVE_REQUEST);

        if (webSocketClient != null)
            webSocketClient.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Releases the request and the feed as onDestroy does, but at the moment the screen is
        // left with Back.
        BambooApp.getInstance().cancelPendingRequests(TAG_LIVE_REQUEST);

        if (webSocketClient != null)
            webSocketClient.close();

        // Slide animation for leaving the screen.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Called from websocket threads as well as the UI thread, so the dialog is built on the UI
     * thread. It is not cancelable: OK is the only way out, and it finishes the activity.
     */
    public void showConnectionErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LiveRaceActivity.this);
                builder.setTitle(R.string.live_connection_error)
                        .setMessage(R.string.live_connection_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.live_connection_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the selected car's entry into the readouts. It needs mData to hold an entry at
     * mCurrentDriver, and it runs on the UI thread because both the page listener and the feed
     * call it.
     */
    private void updateTelemetry() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                carPosition.setText(Integer.toString(mData.get(mCurrentDriver).position));
                carGear.setText(Integer.toString(mData.get(mCurrentDriver).gear));
                carThrottle.setText(Integer.toString(mData.get(mCurrentDriver).throttle) + "%");
                carBrakes.setText(Integer.toString(mData.get(mCurrentDriver).brake));
                carSpeed.setText(Integer.toString(mData.get(mCurrentDriver).speed));
                carCurrentLap.setText(mData.get(mCurrentDriver).current_lap_time);
                carRpm.setText(Integer.toString(mData.get(mCurrentDriver).rpm));
            }
        });
    }

    /**
     * Places each car's marker over the track image from its distance and highlights the selected
     * car in its colour. It needs trackData to be set, a marker view for every car in mData, and
     * an entry at mCurrentDriver.
     */
    private void updateCars() {
        int currentCarNumber = mData.get(mCurrentDriver).car_number;

        for (TelemetryData data : mData) {
            ImageView view;
            PointF point;
            int carNumber = data.car_number;

            view = mCarPositionViews.get(carNumber);
            point = mCarPositions.get(carNumber);

            // Each car's point is created once and reused afterwards; trackPositionAtDistance then
            // fills it in place.
            if (point == null) {
                point = new PointF(0.0f, 0.0f);
                mCarPositions.put(carNumber, point);
            }

            trackData.trackPositionAtDistance(data.distance, point);

            // The point is read as fractions of the image size, and the marker is centred on it.
            // For example, point (0.5, 0.25) on a 600 by 400 image with a 40 by 40 marker gives x
            // = 32 + 300 - 20 = 312 and y = 100 - 20 = 80.
            float x = 32.f +
                    point.x * trackView.getWidth() - view.getWidth() * 0.5f;
            float y = point.y * trackView.getHeight() - view.getHeight() * 0.5f;

            view.setX(x);
            view.setY(y);

            if (carNumber == currentCarNumber) {
                // The primary marker's shape layer is tinted with the car's colour when one was
                // parsed; the other cars get the secondary drawable.
                LayerDrawable drawable = (LayerDrawable)getResources().getDrawable(R.drawable.car_position_primary);
                GradientDrawable shape = (GradientDrawable)drawable.findDrawableByLayerId(R.id.car_marker);
                Integer colour = mCarColours.get(carNumber);
                if (colour != null)
                    shape.setColor(colour);
                view.setImageDrawable(drawable);
            } else
                view.setImageResource(R.drawable.car_position_secondary);
        }

        // Re-add the selected car's marker so it is drawn above the others
        RelativeLayout container = (RelativeLayout) findViewById(R.id.live_race_track_container);
        container.removeView(mCarPositionViews.get(currentCarNumber));
        container.addView(mCarPositionViews.get(currentCarNumber));
    }

    /**
     * The page index becomes the selected car. SparseArray.valueAt walks keys in ascending order
     * and mData is sorted by car number, so page i and mData entry i are the same car.
     */
    private ViewPager.OnPageChangeListener mOnDriverPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mCurrentDriver = position;
            updateTelemetry();
            updateCars();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Adapter rebuilds are held off while the pager is dragged or settling, and resume
            // with the first message after it becomes idle.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mDriverAdapter.setUpdating(true);
            } else
                mDriverAdapter.setUpdating(false);
        }
    };

    /**
     * Feed client in which each text message is a JSON array of per-car telemetry. Its flags
     * record whether the connection opened, whether the close came from this side, and whether
     * data has arrived.
     */
    private class LiveDataWebSocketClient extends WebSocketClient {
        // Connect timeout passed to the websocket client, in milliseconds.
        private static final int CONNECT_TIMEOUT = 10000;
        final String TAG = getClass().getName();
        final Gson gson = new Gson();
        /**
         * Set in onOpen; together with closing, it tells onClose whether to warn.
         */
        private boolean connected = false;
        private boolean closing = false;
        /**
         * Set on the first message, so the fade-in runs once per client; the new client made on
         * each resume runs it again.
         */
        private boolean receivedMessage = false;

        public LiveDataWebSocketClient(URI uri) {
            super(uri, new Draft_17(), null, CONNECT_TIMEOUT);
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            connected = true;
        }

        @Override
        public void onMessage(final String message) {
            // Messages arrive on the socket's thread. Parsing and all view work happen on the UI
            // thread, so mData is only changed there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);

                    // If this is the first message received then make the view visible
                    if (!receivedMessage) {
                        View container = findViewById(R.id.telemetry_container);
                        container.setVisibility(View.VISIBLE);
                        container.setAlpha(0.f);
                        container.animate().alpha(1.f).setDuration(300).start();

                        container = findViewById(R.id.top_telemetry_container);
                        container.setVisibility(View.VISIBLE);
                        container.setAlpha(0.f);
                        container.animate().alpha(1.f).setDuration(300).start();

                        mIndicator.setVisibility(View.VISIBLE);
                        mDriverPager.setVisibility(View.VISIBLE);
                        receivedMessage = true;
                    }

                    // Gson maps each object's keys onto the TelemetryData fields by name.
                    TelemetryData[] carTelemetryData = gson.fromJson(message, TelemetryData[].class);
                    mData.clear();
                    Collections.addAll(mData, carTelemetryData);
                    // Sorting by car number keeps mData in the same order as the adapter's
                    // SparseArray.
                    Collections.sort(mData);
                    // A message may hold fewer cars than the last; the selection stays in range.
                    mCurrentDriver = Math.min(mCurrentDriver, mData.size() - 1);

                    for (TelemetryData carTelemetry : mData) {
                        if (carTelemetry == null)
                            continue;
                        int carNumber = carTelemetry.car_number;
                        // A car seen for the first time gets a new marker view in the track
                        // container.
                        if (!mCarPositionViews.containsKey(carNumber)) {
                            ImageView carView = new ImageView(LiveRaceActivity.this);
                            carView.setImageResource(R.drawable.car_position_primary);
                            mCarPositionViews.put(carNumber, carView);
                            ((RelativeLayout) findViewById(R.id.live_race_track_container)).addView(carView);
                        }
                    }
                    // Updates the markers, then the readouts, then the pages, all from the new
                    // list.
                    updateCars();
                    updateTelemetry();
                    mDriverAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void close() {
            // Marked before closing, so the onClose that follows is treated as expected.
            closing = true;
            super.close();
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Only a close started here after the connection opened passes silently. A server
            // close, a failed connect, or a close before opening shows the error dialog.
            if (!connected || !closing) {
                showConnectionErrorDialog();
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e("LiveRaceActivity", "Error: " + e.getMessage());

            showConnectionErrorDialog();
        }
    }

    /**
     * Page for one car showing its number, last lap, best lap and class colour, all read from the
     * arguments bundle that the adapter fills.
     */
    public static class LiveDriverFragment extends Fragment {
        public static final String ARG_DRIVER_NAME = "driver_name";
        public static final String ARG_CAR_NO = "car_no";
        public static final String ARG_LAST_LAP = "last_lap";
        public static final String ARG_BEST_LAP = "best_lap";
        public static final String ARG_IS_PRO = "is_pro";

        // Layouts
        private TextView mCarNumber;
        private TextView mLastLap;
        private TextView mBestLap;
        private TextView mChampionship;
        private View mNumberContainer;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Bundle data = getArguments();
            View v = inflater.inflate(R.layout.fragment_live_race_driver_detail, container, false);

            int carNumber = data.getInt(ARG_CAR_NO);
            // getBoolean returns false when the key is absent, so a car missing from the car list
            // is shown as GTE Am.
            boolean isPro = data.getBoolean(ARG_IS_PRO);

            if (v != null) {
                mCarNumber = (TextView)v.findViewById(R.id.live_race_car_number);
                mLastLap = (TextView)v.findViewById(R.id.live_last_race_lap_time);
                mBestLap = (TextView)v.findViewById(R.id.live_best_race_lap_time);
                mChampionship = (TextView)v.findViewById(R.id.live_race_car_championship);
                mNumberContainer = v.findViewById(R.id.live_race_car_number_container);

                mCarNumber.setText(Integer.toString(carNumber));
                mLastLap.setText(data.getString(ARG_LAST_LAP));
                mBestLap.setText(data.getString(ARG_BEST_LAP));

                if (isPro) {
                    mNumberContainer.setBackgroundColor(getResources().getColor(R.color.car_pro_colour));
                    mChampionship.setText("GTE Pro");
                } else {
                    mNumberContainer.setBackgroundColor(getResources().getColor(R.color.car_am_colour));
                    mChampionship.setText("GTE Am");
                }
            }

            return v;
        }

        /**
         * The framework recreates fragments through a public no-argument constructor, which is why
         * the page's state travels in its arguments.
         */
        public LiveDriverFragment() {
            // Required constructor
        }
    }

    /**
     * Pager over the cars of the latest message. It keeps its own copy keyed by car number, taken
     * only while updating is true.
     */
    private class LiveDriverPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<TelemetryData> mDataSource;
        /**
         * SparseArray keeps its keys sorted, so page order is ascending car number; if one message
         * holds a car number twice, the later entry wins.
         */
        private SparseArray<TelemetryData> mTelemetryData = new SparseArray<TelemetryData>(8);
        private boolean updating = true;

        public LiveDriverPagerAdapter(FragmentManager fm, ArrayList<TelemetryData> telemetryData) {
            super(fm);

            mDataSource = telemetryData;
        }

        public void setUpdating(boolean updating) {
            this.updating = updating;
        }

        @Override
        public void notifyDataSetChanged() {
            // While a drag is in progress the call is dropped, so the page count does not change
            // under the user.
            if (updating) {
                // The pages follow the latest message alone, so a car it leaves out loses its page.
                mTelemetryData.clear();
                for (TelemetryData data : mDataSource) {
                    mTelemetryData.put(data.car_number, data);
                }
                super.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on each change, so the lap
            // times in the fragments stay current.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new LiveDriverFragment();
            Bundle args = new Bundle();
            // Page index maps to the car at that rank in car-number order.
            TelemetryData data = mTelemetryData.valueAt(position);
            CarItem carItem = mCars.get(data.car_number);
            args.putString(LiveDriverFragment.ARG_DRIVER_NAME, data.current_driver);
            args.putString(LiveDriverFragment.ARG_LAST_LAP, data.last_lap_time);
            args.putString(LiveDriverFragment.ARG_BEST_LAP, data.best_lap_time);
            args.putInt(LiveDriverFragment.ARG_CAR_NO, data.car_number);
            // Without car info the pro flag is left out, and the fragment reads it as false.
            if (carItem != null)
                args.putBoolean(LiveDriverFragment.ARG_IS_PRO, carItem.isPro());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return mTelemetryData.size();
        }
    }

    /**
     * One car's state from a feed message. The fields are named as the JSON keys because Gson
     * fills them by name, and entries are ordered by car number.
     */
    private class TelemetryData implements Comparable<TelemetryData> {
        public int car_number;
        public int speed;
        public int distance;
        public String current_driver;
        public int rpm;
        public String current_lap_time;
        public String last_lap_time;
        public String best_lap_time;
        public int position;
        public int current_lap;
        public int brake;
        public int gear;
        public int throttle;

        /**
         * Copies every field from another entry.
         */
        public TelemetryData(TelemetryData data) {
            car_number = data.car_number;
            speed = data.speed;
            distance = data.distance;
            current_driver = data.current_driver;
            rpm = data.rpm;
            current_lap_time = data.current_lap_time;
            last_lap_time = data.last_lap_time;
            best_lap_time = data.best_lap_time;
            position = data.position;
            current_lap = data.current_lap;
            brake = data.brake;
            gear = data.gear;
            throttle = data.throttle;
        }

        /**
         * Lists all fields except the car number, in declaration order.
         */
        @Override
        public String toString() {
            return "TelemetryData" +
                    "(" + speed +
                    ", " + distance +
                    ", " + current_driver +
                    ", " + rpm +
                    ", " + current_lap_time +
                    ", " + last_lap_time +
                    ", " + best_lap_time +
                    ", " + position +
                    ", " + current_lap +
                    ", " + brake +
                    ", " + gear +
                    ", " + throttle + ")";
        }

        @Override
        public int compareTo(@NotNull TelemetryData telemetryData) {
            // Integer.compare gives the order without the overflow that subtracting two car
            // numbers could hit.
            return Integer.compare(car_number, telemetryData.car_number);
        }
    }
}
