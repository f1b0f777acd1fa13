package com.ixronex.racing.wec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.android.volley.Response;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.DriverFactory;
import com.ixronex.racing.wec.items.DriverSummary;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the drivers in tabs: a first "All" page, followed by pages built from the drivers grouped
 * by car number.
 */
public class DriversListActivity
        extends NavigationDrawerActivity {

    protected ViewPager mViewPager;
    protected TabPageIndicator mViewPagerIndicator;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the activity
        setContentView(R.layout.activity_drivers_list);
        setupNavigationDrawer();

        // Load the list of drivers, also when the activity is recreated: the pager needs its
        // adapter again, and the adapter finds the page fragments the fragment manager restored.
        DriverFactory.getDriverList(new Response.Listener<List<DriverSummary>>() {
            // The pager and indicator are only wired here, once the list has arrived. Until
            // then mViewPager and mViewPagerIndicator stay null and the refreshing view stays
            // on screen.
            @Override
            public void onResponse(final List<DriverSummary> response) {
                // Setup the view pager
                DriversListPagerAdapter pagerAdapter = new DriversListPagerAdapter(
                        getSupportFragmentManager(),
                        response);

                mViewPager = (ViewPager) findViewById(R.id.drivers_pager);
                mViewPager.setAdapter(pagerAdapter);

                mViewPagerIndicator = (TabPageIndicator) findViewById(R.id.drivers_indicator);
                mViewPagerIndicator.setViewPager(mViewPager);

                // Display the list
                findViewById(R.id.refreshing).setVisibility(View.GONE);
                // The container is revealed only after the adapter is attached, so an empty
                // pager is never shown.
                findViewById(R.id.container).setVisibility(View.VISIBLE);
            }
        });
        // Tracking code
        // Get tracker.

        Tracker t = BambooApp.getInstance().getTracker();

        // Set screen name.
        t.setScreenName("Drivers List");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so this slide-to-the-right animation applies to the
        // activity as it finishes.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Holds the full list plus a grouping of drivers by car id. SparseArray keeps its keys sorted
     * ascending, so the car pages are ordered by car number, not by arrival order.
     */
    private class DriversListPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<DriverSummary> mDriversList = new ArrayList<>();
        /**
         * The 8 is only an initial capacity; the array grows if there are more cars.
         */
        private SparseArray<ArrayList<DriverSummary>> mDriversByCar = new SparseArray<>(8);

        public DriversListPagerAdapter(FragmentManager fm, List<DriverSummary> driversList) {
            super(fm);

            // Copies the references into this adapter's own list, so adding to or removing from
            // the response list later does not change the pages.
            mDriversList.addAll(driversList);

            // Break the list into sub groups on car id
            for (DriverSummary driver : mDriversList) {
                int carId = driver.getCar();
                // Works drivers (car 0) are listed under All only.
                if (carId == 0) continue;
                // The first driver seen for a car creates that car's group and later drivers are
                // appended, keeping input order. Example: drivers a(car 7), b(car 95), c(car 7)
                // give {7: [a, c], 95: [b]}.
                if (mDriversByCar.get(carId) == null) {
                    ArrayList<DriverSummary> drivers = new ArrayList<>(8);
                    drivers.add(driver);
                    mDriversByCar.put(carId, drivers);
                } else {
                    mDriversByCar.get(carId).add(driver);
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Create a new fragment to display the items
            Fragment fragment = new DriversListFragment();

            Bundle arguments = new Bundle();

            // -1 marks the all-drivers page. The fragment receives it as "car_id".
            int carId = -1;
            if (position > 0) {
                // keyAt indexes the sorted keys after the All page. With keys 7, 95, 97, position 2
                // gives car 95.
                carId = mDriversByCar.keyAt(position - 1);
            }

            arguments.putInt("car_id", carId);
            if (carId == -1) {
                arguments.putParcelableArrayList("drivers_list", mDriversList);
            } else {
                arguments.putParcelableArrayList("drivers_list", mDriversByCar.get(carId));
            }
            fragment.setArguments(arguments);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ?
                    "All"
                    : String.format("no.%d", mDriversByCar.keyAt(position - 1));
        }

        @Override
        public int getCount() {
            // The All page, then one page per distinct car id.
            return mDriversByCar.size() + 1;
        }
    }

    private static final int CLOSE_FROM_CHILD = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes this list only when the child started with request code 0 returns RESULT_OK. Any
        // other result leaves it open.
        if (requestCode == CLOSE_FROM_CHILD && resultCode == RESULT_OK) {
            finish();
        }
    }
}
