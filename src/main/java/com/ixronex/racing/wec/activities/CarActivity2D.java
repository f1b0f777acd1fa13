/*
 * Shows one car's details. The activity reads a car number from its launch intent, asks CarFactory
 * for that car and, once it arrives, adds a CarDetailFragment built from the returned item. The
 * fragment fills header fields and a photo from the item, and feeds the item's detail list to a
 * swipeable pager whose pages are CarDetailItemFragment instances made by CarDetailPagerAdapter.
 * Data moves one way, through Parcelable arguments: activity to fragment, fragment to adapter,
 * adapter to each page. If the next cached race is live, the fragment also offers a jump to the
 * live race screen.
 */
package com.ixronex.racing.wec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.CarFactory;
import com.ixronex.racing.wec.items.CarItem;
import com.ixronex.racing.wec.items.RaceFactory;
import com.ixronex.racing.wec.items.RaceSummary;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.List;

public class CarActivity2D extends NavigationDrawerActivity {

    /**
     * Intent extra key holding the car number as an int; CarListActivity and DriverDetailActivity
     * put it when they launch this screen.
     */
    public static final String ARG_CAR_ID = "car_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car);
        setupNavigationDrawer();

        // A missing extra gives 99, so the title then reads "No. 99" and that number is the one
        // requested.
        final int carId = getIntent().getIntExtra(ARG_CAR_ID, 99);
        setTitle("No. " + Integer.toString(carId));

        // The car is fetched only on a fresh start: after recreation the fragment manager restores
        // the fragment already added, and fetching again would stack a second one in the
        // container.
        if (savedInstanceState == null) {
            CarFactory.getCar(carId, new Response.Listener<CarItem>() {
                @Override
                public void onResponse(final CarItem response) {
                    // The work is posted to the main thread whatever thread the listener is called
                    // on, since the fragment transaction and finish() belong there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null car closes the screen instead of showing an empty detail
                            // view.
                            if (response == null) {
                                finish();
                            } else {
                                Bundle arguments = new Bundle();
                                Fragment fragment = new CarDetailFragment();
                                // The whole CarItem travels as a Parcelable argument, so the
                                // fragment can be rebuilt from it without another fetch.
                                arguments.putParcelable(CarDetailFragment.ARG_CAR_ITEM, response);
                                fragment.setArguments(arguments);

                                getSupportFragmentManager().beginTransaction()
                                        .add(R.id.container, fragment)
                                        .commit();
                            }
                        }
                    });
                }
            });
        }

        Tracker t = BambooApp.getInstance().getTracker();
        t.setScreenName("Car Detail: No." + carId);
        t.send(new HitBuilders.AppViewBuilder().build());
        // Sets the entering animation for this screen; onBackPressed sets the matching one when
        // leaving.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity first, and the call right after applies the
        // slide animation to that exit.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Header fields and a photo of one car, plus a pager of its details, all read from the CarItem
     * argument set by the activity.
     */
    public static class CarDetailFragment extends Fragment {

        public static final String ARG_CAR_ITEM = "car_item";
        public static final String ARG_CAR_IMAGE_RES = "car_image_res";

        private CarItem carItem;
        private CarDetailPagerAdapter detailsAdapter;
        private ViewPager detailsPager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The item is read once here and kept in the field, so later runs of onCreateView on
            // the same instance reuse it.
            carItem = getArguments().getParcelable(ARG_CAR_ITEM);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_car_detail_2d, container, false);
            List<CarItem.CarDetail> detailsList = carItem.getDetails();

            // The pager is given the child fragment manager, so its page fragments belong to this
            // fragment and are restored inside its view.
            FragmentManager fm = getChildFragmentManager();
            detailsAdapter = new CarDetailPagerAdapter(fm, detailsList);

            detailsPager = (ViewPager) rootView.findViewById(R.id.car_detail_slider);
            detailsPager.setAdapter(detailsAdapter);

            UnderlinePageIndicator indicator = (UnderlinePageIndicator) rootView.findViewById(R.id.car_detail_indicator);
            indicator.setViewPager(detailsPager);
            // Keeps the underline drawn instead of fading it out while the pager is idle.
            indicator.setFades(false);

            Activity activity = getActivity();
            ImageView carImage = (ImageView) rootView.findViewById(R.id.car_image);
            // The placeholder stays in the view until the image at the URL loads.
            Picasso.with(activity)
                    .load(carItem.getDetailImageUrl())
                    .placeholder(R.drawable.car_detail_placeholder)
                    .into(carImage);

            TextView carName = (TextView) rootView.findViewById(R.id.car_name);
            carName.setText(carItem.getModel());

            TextView carLength = (TextView) rootView.findViewById(R.id.car_length);
            carLength.setText(carItem.getLength());

            TextView carWidth = (TextView) rootView.findViewById(R.id.car_width);
            carWidth.setText(carItem.getWidth());

            TextView carWeight = (TextView) rootView.findViewById(R.id.car_weight);
            carWeight.setText(carItem.getWeight());

            TextView carHeight = (TextView) rootView.findViewById(R.id.car_height);
            carHeight.setText(carItem.getHeight());

            // Only the cached race is used, so no request is made here; with no cached race or no
            // live one, the button keeps the visibility the layout gives it.
            final RaceSummary nextRace = RaceFactory.getNextCachedRace();
            if (nextRace != null && nextRace.isLive()) {
                rootView.findViewById(R.id.car_on_track).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.car_on_track).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), LiveRaceActivity.class);
                        // The race is captured when the view is built, so a click opens the race
                        // that was live at that time.
                        intent.putExtra("race_id", nextRace.getId());
                        startActivity(intent);
                    }
                });
            }

            return rootView;
        }
    }

    /**
     * Makes one CarDetailItemFragment per detail entry. As a state pager adapter it drops
     * off-screen page fragments and keeps only their saved state, so getItem may be called again
     * for the same position.
     */
    private static class CarDetailPagerAdapter extends FragmentStatePagerAdapter {

        private final List<CarItem.CarDetail> details;

        public CarDetailPagerAdapter(FragmentManager fm, List<CarItem.CarDetail> details) {
            super(fm);

            this.details = details;
        }

        @Override
        public Fragment getItem(int position) {
            // Position runs from 0 to getCount() - 1; an empty detail list gives a pager with no
            // pages.
            Bundle args = new Bundle();
            args.putParcelable(CarDetailItemFragment.ARG_DETAIL_ITEM, details.get(position));

            Fragment fragment = new CarDetailItemFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return details.size();
        }
    }

    /**
     * One pager page showing a detail's title, text and image, taken from the Parcelable detail
     * argument.
     */
    public static class CarDetailItemFragment extends Fragment {

        public static final String ARG_DETAIL_ITEM = "detail_item";

        protected CarItem.CarDetail detail;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            detail = getArguments().getParcelable(ARG_DETAIL_ITEM);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_car_detail_item, container, false);

            if (rootView != null) {
                TextView detailTitle = (TextView) rootView.findViewById(R.id.car_detail_title);
                detailTitle.setText(detail.title);

                TextView detailText = (TextView) rootView.findViewById(R.id.car_detail_description);
                detailText.setText(detail.text);

                ImageView detailImage = (ImageView) rootView.findViewById(R.id.car_detail_image);
                // The engine drawable shows at once; Picasso keeps it as the placeholder and swaps
                // in the detail image when that loads.
                detailImage.setImageResource(R.drawable.engine);

                Activity activity = getActivity();
                Picasso.with(activity)
                    .load(detail.imageUrl)
                    .placeholder(R.drawable.engine)
                    .into(detailImage);
            }

            return rootView;
        }
    }
}
