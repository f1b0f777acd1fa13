/*
 * Builds the home screen: a navigation-drawer activity whose single fragment holds five section
 * buttons and a swipeable pager of upcoming races. The fragment asks RaceFactory.getRaces for the
 * race list asynchronously. It keeps races that are live or not yet ended, loads the first kept
 * race's image, and only then attaches the pager adapter. On error it attaches the adapter with
 * the list still empty. The adapter shares the very list object the callback fills, making one
 * page per race with the first flagged as next, or a single placeholder page when the list is
 * empty.
 */
package com.ixronex.racing.wec.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.DateUtils;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.RaceFactory;
import com.ixronex.racing.wec.items.RaceSummary;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;

public class MainMenuActivity extends NavigationDrawerActivity
{
    private static final String TAG = "MainMenu";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The superclass onCreate already installs a generic custom action bar; the lines below
        // replace that custom view with the main-menu variant.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_menu);
        // Must run after setContentView, because the drawer setup looks up drawer_layout and
        // right_drawer in the content view; parentActivity is still null here, so only HOME is
        // bolded.
        setupNavigationDrawer();
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_launcher_transparent);
        // Inflating with a null parent drops the root's XML layout params, which is why full width
        // is set explicitly on the next line.
        View actionBarLayout = getLayoutInflater().inflate(R.layout.action_bar_layout_main_menu, null);
        actionBarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setCustomView(actionBarLayout);

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // MainMenuFragment, and adding another would stack a second copy in the container.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new MainMenuFragment())
                    .commit();
        }

        // Sends a screen-view hit on every onCreate, so a configuration change such as rotation
        // reports the screen again.
        Tracker t = BambooApp.getInstance().getTracker();
        t.setScreenName("Main Menu");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        // Any other item, including the action_menu drawer toggle from the same menu resource, is
        // handled by NavigationDrawerActivity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Placeholder page that reuses the race item layout, replacing the race name with a fixed
     * message and hiding the next-race label.
     */
    public static class NoUpcomingRacesFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_main_menu_race_item, container,
                    false);

            if(rootView != null) {
                TextView nextRaceName = (TextView) rootView.findViewById(R.id.next_race_name);
                if(nextRaceName != null) {
                    nextRaceName.setText("No upcoming races");
                    nextRaceName.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Padding values are raw pixels, so the 32-pixel bottom gap shrinks visually
                    // on denser screens.
                    nextRaceName.setPadding(0,0,0,32);
                }

                View nextRaceLabel = rootView.findViewById(R.id.next_race_label);
                if(nextRaceLabel != null) {
                    nextRaceLabel.setVisibility(View.GONE);
                }
            }

            return rootView;
        }
    }

    /**
     * One pager page for a single race; its arguments carry the race and whether it is the first
     * page, so FragmentStatePagerAdapter can recreate it from saved state.
     */
    public static class RaceDetailItemFragment extends Fragment
    {
        public static final String ARG_DETAIL_ITEM = "detail_item";
        public static final String ARG_IS_NEXT = "is_next";

        protected RaceSummary detail;
        protected boolean isNext;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            // Arguments are always set by RaceSliderPageAdapter; a page created any other way has
            // null arguments and fails here. RaceSummary travels as a Serializable.
            detail = (RaceSummary)args.getSerializable(ARG_DETAIL_ITEM);
            isNext = args.getBoolean(ARG_IS_NEXT);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_main_menu_race_item, container,
                    false);

            if(rootView != null) {
                // Day number plus the suffix DateUtils returns for that day, then the abbreviated
                // month in the default locale; a race starting on 3 March shows "3", that suffix,
                // a space and "Mar".
                final String formattedDate = DateTimeFormat.forPattern("d")
                        .print(detail.getStartTime())
                        + DateUtils.getDayOfMonthSuffix(detail.getStartTime().getDayOfMonth());
                final String formattedMonth = DateTimeFormat.forPattern("MMM")
                        .print(detail.getStartTime());

                ((TextView) rootView.findViewById(R.id.next_race_name)).setText(detail.getName());
                ((TextView) rootView.findViewById(R.id.next_race_date_label))
                        .setText(formattedDate + " " + formattedMonth);

                // Only the first page shows the label: "Live" if that race is live right now,
                // otherwise "Next Race".
                if(isNext) {
                    rootView.findViewById(R.id.next_race_label).setVisibility(View.VISIBLE);

                    ((TextView) rootView.findViewById(R.id.next_race_label))
                            .setText(detail.isLive() ? "Live" : "Next Race");
                } else {
                    rootView.findViewById(R.id.next_race_label).setVisibility(View.GONE);
                }

                rootView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Activity activity = getActivity();

                        // The destination is chosen at click time from isLive, so a race that went
                        // live after the page was built still opens the live screen; both screens
                        // receive the id as "race_id".
                        if(detail.isLive()) {
                            Intent launchIntent = new Intent(activity, LiveRaceActivity.class);
                            launchIntent.putExtra("race_id", detail.getId());
                            startActivity(launchIntent);
                        } else {
                            Intent launchIntent = new Intent(activity,
                                    PreRaceDetailActivity.class);
                            launchIntent.putExtra("race_id", detail.getId());
                            startActivity(launchIntent);
                        }
                    }
                });
            }

            return rootView;
        }
    }

    /**
     * Pager adapter over the race list owned by MainMenuFragment; the list grows after
     * construction, so the count can change and the pager must be told.
     */
    private static class RaceSliderPageAdapter extends FragmentStatePagerAdapter
    {
        private final List<RaceSummary> details;

        public RaceSliderPageAdapter(FragmentManager fm, List<RaceSummary> items) {
            super(fm);
            details = items;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;

            // With no races every position gets the placeholder; getCount then returns 1, so only
            // position 0 is asked for.
            if(details.size() == 0) {
                fragment = new NoUpcomingRacesFragment();
            } else {
                Bundle args = new Bundle();
                args.putSerializable(RaceDetailItemFragment.ARG_DETAIL_ITEM, details.get(position));
                // Position 0 is flagged as the next race because the list keeps the order the
                // server response gave.
                args.putBoolean(RaceDetailItemFragment.ARG_IS_NEXT, position == 0);
                fragment = new RaceDetailItemFragment();
                fragment.setArguments(args);
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            // Never fewer than one page so the placeholder can appear: zero races give 1 page,
            // three races give 3.
            return Math.max(1, details.size());
        }
    }

    /**
     * Home fragment: wires the five section buttons and fills the race slider from the network.
     */
    public static class MainMenuFragment extends Fragment
    {
        private ViewPager detailsPager;
        private RaceSliderPageAdapter pageAdapter;

        private View rootView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // The activity captured here is reused later by the button listeners and by Picasso
            // inside the asynchronous callback.
            final Context activity = getActivity();
            rootView = inflater.inflate(R.layout.fragment_main_menu, container,
                    false);

            if(rootView != null) {

                rootView.findViewById(R.id.car).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent launchIntent = new Intent(activity, CarListActivity.class);
                        activity.startActivity(launchIntent);
                    }
                });

                rootView.findViewById(R.id.drivers).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent launchIntent = new Intent(activity, DriversListActivity.class);
                        activity.startActivity(launchIntent);
                    }
                });

                rootView.findViewById(R.id.races).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent launchIntent = new Intent(activity, RaceCalendarActivity.class);
                        activity.startActivity(launchIntent);
                    }
                });

                rootView.findViewById(R.id.news).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent launchIntent = new Intent(activity, NewsListActivity.class);
                        activity.startActivity(launchIntent);
                    }
                });

                rootView.findViewById(R.id.partners).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent launchIntent = new Intent(activity, PartnersActivity.class);
                        activity.startActivity(launchIntent);
                    }
                });

                // Uses the child manager, so the pages are restored inside this fragment's view.
                final FragmentManager fm = getChildFragmentManager();
                // Handed to the adapter while still empty and filled in the response callback;
                // because it is the same object, the adapter sees every race added.
                final List<RaceSummary> details = new ArrayList<>();
                pageAdapter = new RaceSliderPageAdapter(fm, details);

                // The request completes later through Volley's listeners; both callbacks reach the
                // views through the rootView field, not a local.
                RaceFactory.getRaces(new Response.Listener<List<RaceSummary>>()
                {
                    @Override
                    public void onResponse(List<RaceSummary> response)
                    {
                        // An empty response skips both filtering and the image load, leaving the
                        // placeholder page.
                        if(response.size() > 0) {
                            // Only want to see races which are live or haven't finished yet
                            for(RaceSummary item : response) {
                                // A race is kept if it is live or its end time is now or later;
                                // one that ended an hour ago and is not live is dropped.
                                if(item.isLive() || !item.getEndTime().isBeforeNow()) {
                                    details.add(item);
                                }
                            }

                            if(details.size() > 0) {
                                // The first kept race, in response order, is the one treated as
                                // next; its image replaces the default home picture.
                                RaceSummary nextRace = details.get(0);
                                if(nextRace != null) {
                                    ImageView nextRaceImage = (ImageView)rootView
                                            .findViewById(R.id.next_race_image);

                                    // The bundled home picture shows until the download finishes,
                                    // and stays if the download fails.
                                    Picasso.with(activity)
                                            .load(nextRace.getImageUrl())
                                            .placeholder(R.drawable.home_next_race)
                                            .into(nextRaceImage);
                                }
                            }
                        }

                        // The adapter is attached only after the list is filled, so the first
                        // layout already sees the final count. An empty list shows the
                        // "No upcoming races" page.
                        detailsPager = (ViewPager)rootView.findViewById(R.id.main_menu_race_slider);
                        detailsPager.setAdapter(pageAdapter);

                        // Tells the pager the count may differ from what the adapter reported
                        // before the list was filled.
                        pageAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // On failure the adapter still has an empty list, so the pager shows the
                        // single "No upcoming races" page.
                        detailsPager = (ViewPager)rootView.findViewById(R.id.main_menu_race_slider);
                        detailsPager.setAdapter(pageAdapter);
                    }
                });
            }

            return rootView;
        }
    }
}
