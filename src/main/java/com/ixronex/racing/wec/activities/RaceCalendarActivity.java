/*
 * Shows the race calendar as swipeable tabs, one per year. On creation it fetches every race
 * summary and builds a pager adapter that collects the distinct start years. It then hands the
 * pager to a tab indicator, and only once the list arrives is the loading view hidden and the
 * content shown. Each tab page is a RaceCalendarFragment that receives its year and that year's
 * races as arguments.
 */
package com.ixronex.racing.wec.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.RaceFactory;
import com.ixronex.racing.wec.items.RaceSummary;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RaceCalendarActivity extends NavigationDrawerActivity {
    private static final int CLOSE_FROM_CHILD = 0;

    protected ViewPager mViewPager;
    protected TabPageIndicator mViewPagerIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivers_list);

        setupNavigationDrawer();

        // Races are fetched on every start, recreation included, so the pager always gets its
        // adapter; the adapter finds the page fragments the fragment manager restored.
        // Retrieve a list of our races, and group them by year.
        RaceFactory.getRaces(new Response.Listener<List<RaceSummary>>() {
            @Override
            public void onResponse(List<RaceSummary> response) {

                // Finally, create our adapter and add it to the pager!
                RaceListPagerAdapter raceListPagerAdapter = new RaceListPagerAdapter(getSupportFragmentManager(), response);

                mViewPager = (ViewPager) findViewById(R.id.drivers_pager);
                mViewPager.setAdapter(raceListPagerAdapter);
                mViewPagerIndicator = (TabPageIndicator) findViewById(R.id.drivers_indicator);
                mViewPagerIndicator.setViewPager(mViewPager);

                findViewById(R.id.refreshing).setVisibility(View.GONE);
                findViewById(R.id.container).setVisibility(View.VISIBLE);

                // Position 0 holds the newest year, so the calendar opens on it.
                mViewPager.setCurrentItem(0);
            }
        });

        // Track screen view
        Tracker t = BambooApp.getInstance().getTracker();
        t.setScreenName("Race List");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // The slide animation is applied after the default handling has finished the activity.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Holds the full race list and the tab years derived from it; each page filters that full list
     * again for its own year.
     */
    private class RaceListPagerAdapter extends FragmentPagerAdapter {

        private List<RaceSummary> mRaceList = new ArrayList<RaceSummary>();
        private List<Integer> mTabTitles = new ArrayList<Integer>();

        public RaceListPagerAdapter(FragmentManager fm, List<RaceSummary> raceList) {
            super(fm);
            mRaceList = raceList;

            // Grab the years for the tabs
            for (RaceSummary race : raceList) {
                // Each year is added once, because contains compares the boxed Integer values by
                // equality and so catches duplicates.
                int year = race.getStartTime().getYear();
                if (!mTabTitles.contains(year)) {
                    mTabTitles.add(year);
                }
            }

            // Sorting ascending and then reversing puts the newest year first: start years 2014,
            // 2015, 2014 become the tabs 2015, 2014.
            Collections.sort(mTabTitles);
            Collections.reverse(mTabTitles);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
            // the position, so the arguments built here are what a new page starts from.
            Fragment fragment = new RaceCalendarFragment();
            Bundle args = new Bundle();

            int year = mTabTitles.get(position);
            ArrayList<RaceSummary> filtered = new ArrayList<RaceSummary>();
            for (RaceSummary race : mRaceList) {
                if (race.getStartTime().getYear() == year)
                    filtered.add(race);
            }

            args.putInt("year", year);
            // Only this year's races are passed. The keys year and races_list must match what
            // RaceCalendarFragment reads from its arguments.
            args.putParcelableArrayList("races_list", filtered);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Integer.toString(mTabTitles.get(position));
        }

        @Override
        public int getCount() {
            // There is one page per distinct year, so an empty race list gives no pages.
            return mTabTitles.size();
        }
    }
}
