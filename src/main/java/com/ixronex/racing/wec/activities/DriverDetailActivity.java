/*
 * Shows one driver. The activity fetches the driver by id and, acting as its own response
 * listener, adds a DriverDetailFragment that carries the DriverItem as the "driver" argument. That
 * fragment fills in the name, car link and photo, and hosts a two-page pager whose bio and
 * highlights pages get the same argument bundle, so every page reads the same "driver" entry. On
 * first creation it also adds an image gallery and, when a network is available, a tweets fragment
 * beside itself in the activity. Each time the page changes, the pager's height is reset to the
 * measured height of the selected page.
 */
package com.ixronex.racing.wec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.DriverFactory;
import com.ixronex.racing.wec.items.DriverItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

public class DriverDetailActivity extends NavigationDrawerActivity implements Response.Listener<DriverItem> {

    /**
     * Intent extras: the driver's int id to fetch, and the name used for the title and for screen
     * tracking. ARG_DRIVER_ID also keys the id in the tweets fragment's arguments.
     */
    public static final String ARG_DRIVER_ID        = "driver_id";
    public static final String ARG_DRIVER_NAME      = "driver_name";

    protected String driverName;
    protected int    driverId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_driver_detail);
        setupNavigationDrawer(DriversListActivity.class);

        // A missing id becomes -1 and is still passed to DriverFactory.
        driverId = getIntent().getIntExtra(ARG_DRIVER_ID, -1); //NOTE: There is no default driverId
        driverName = getIntent().getStringExtra(ARG_DRIVER_NAME);
        // The title comes from the intent rather than from the fetched item, so it shows before
        // the reply arrives.
        getSupportActionBar().setTitle(driverName);

        // Fetched unless a restored fragment manager brings back the fragment already added; a
        // screen recreated before the reply came has none and asks again.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            DriverFactory.getDriver(driverId, this);
        }

        Tracker t = BambooApp.getInstance().getTracker();
        t.setScreenName("Driver Detail: " + driverName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Runs a fragment transaction straight from the callback, so the listener must be called on
     * the UI thread. A reply to a screen already destroyed, say by a rotation, is dropped, and one
     * to a stopped screen still adds the fragment.
     */
    @Override
    public void onResponse(DriverItem driverItem) {
        if (getSupportFragmentManager().isDestroyed()) {
            return;
        }
        Bundle bundle = new Bundle();
        // The "driver" key is read by this fragment and, through the shared bundle, by the bio and
        // highlights pages too.
        bundle.putParcelable("driver", driverItem);

        DriverDetailFragment driverDetailFragment = new DriverDetailFragment();
        driverDetailFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, driverDetailFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Driver header plus the bio and highlights pager; the fragment listens to its own pager so it
     * can resize the pager to each page.
     */
    public static class DriverDetailFragment extends Fragment implements ViewPager.OnPageChangeListener {

        protected View rootView;
        protected ViewPager viewPager;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_driver_detail, container, false);

            final DriverItem driver = getArguments().getParcelable("driver");

            // With no driver argument nothing is filled in, and the bare inflated layout is
            // returned.
            if (rootView != null && driver != null) {
                TextView driverName = (TextView) rootView.findViewById(R.id.driver_name);
                driverName.setText(driver.getName());

                // A car number of 0 means no car link: the number view is hidden and the label
                // reads works_driver. Any other number makes both the number and the label open
                // that car.
                if (driver.getCar() != 0) {
                    TextView driverCar = (TextView) rootView.findViewById(R.id.driver_car);

                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Click handlers already run on the main thread, where runOnUiThread
                            // runs the launch at once.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int carId = driver.getCar();
                                    Intent intent = new Intent(getActivity(), CarActivity2D.class);
                                    intent.putExtra(CarActivity2D.ARG_CAR_ID, carId);
                                    getActivity().startActivity(intent);
                                }
                            });
                        }
                    };

                    driverCar.setText(Integer.toString(driver.getCar()));
                    driverCar.setOnClickListener(onClickListener);
                    rootView.findViewById(R.id.driver_car_label).setOnClickListener(onClickListener);
                } else {
                    rootView.findViewById(R.id.driver_car).setVisibility(View.GONE);

                    TextView driverCarLabel = (TextView) rootView.findViewById(R.id.driver_car_label);
                    driverCarLabel.setText(R.string.works_driver);
                }

                viewPager = (ViewPager) rootView.findViewById(R.id.pager);
                // The pages live in the child fragment manager, so they are kept and restored
                // along with this fragment.
                viewPager.setAdapter(new DriverDetailPagerAdapter(getChildFragmentManager()));
                viewPager.setOnPageChangeListener(this);

                rootView.findViewById(R.id.driver_bio_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The buttons match the adapter's fixed positions: 0 is the bio and 1 is
                        // the highlights.
                        viewPager.setCurrentItem(0);
                    }
                });
                rootView.findViewById(R.id.driver_highlights_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(1);
                    }
                });

                ImageView driverImage = (ImageView) rootView.findViewById(R.id.driver_photo);
                Picasso.with(getActivity()).load(driver.getPhotoUrl()).into(driverImage);

                // These fragments are added only on first creation. They go to the manager that
                // holds this fragment, which restores them itself after recreation, so adding them
                // again would duplicate them.
                if (savedInstanceState == null) {
                    if (driver.getImageGallery() != null) {
                        Bundle args = new Bundle();
                        // The array is copied into an ArrayList because putStringArrayList takes
                        // that type.
                        ArrayList<String> imageUrls = new ArrayList<String>(driver.getImageGallery().length);
                        imageUrls.addAll(Arrays.asList(driver.getImageGallery()));
                        args.putStringArrayList("image_urls", imageUrls);

                        Fragment fragment = new ImageGalleryFragment();
                        fragment.setArguments(args);

                        // Both extras are added through the manager that holds this fragment, not
                        // through the child manager, so they sit beside this fragment rather than
                        // inside it.
                        getFragmentManager().beginTransaction()
                                .add(R.id.driver_container, fragment)
                                .commit();
                    }

                    // With no network the tweets fragment is not added at all.
                    if (BambooApp.getInstance().isNetworkAvailable()) {
                        Bundle arguments = new Bundle();
                        Fragment fragment = new DriverTwitterFragment();
                        arguments.putInt(ARG_DRIVER_ID, driver.getId());
                        fragment.setArguments(arguments);

                        getFragmentManager().beginTransaction()
                                .add(R.id.driver_container, fragment)
                                .commit();
                    }
                }

            }

            return rootView;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Sets the pager's height to the measured height of the selected page's content view.
         */
        @Override
        public void onPageSelected(int position) {
            View currentPage = null;
            switch (position) {
                case 0:
                    // The page view is taken as the pager child with the same index as the page,
                    // so this relies on the children being in page order.
                    currentPage = viewPager.getChildAt(0).findViewById(R.id.driver_bio);
                    break;
                case 1:
                    currentPage = viewPager.getChildAt(1).findViewById(R.id.driver_highlights);
                    break;
                default:
                    // Too late - position out of range!
                    break;
            }

            if (currentPage != null) {
                ViewGroup.LayoutParams params = viewPager.getLayoutParams();

                // Let the new page know its width so it can reformat its text and update its height
                currentPage.measure(
                        View.MeasureSpec.makeMeasureSpec(currentPage.getWidth(),
                                View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED));

                // For example, a bio page that measures 320 px tall at the pager's width makes the
                // pager exactly 320 px high.
                params.height = currentPage.getMeasuredHeight();
                viewPager.setLayoutParams(params);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Two fixed pages, built by class name from this fragment's own arguments so that both
         * receive the "driver" entry; any other position throws IndexOutOfBoundsException.
         */
        public class DriverDetailPagerAdapter extends FragmentPagerAdapter {

            public DriverDetailPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;

                switch (position) {
                    case 0:
                        // Fragment.instantiate hands this fragment's arguments bundle to the new
                        // page.
                        fragment = Fragment.instantiate(getActivity(), DriverBioFragment.class.getName(), getArguments());
                        break;
                    case 1:
                        fragment = Fragment.instantiate(getActivity(), DriverHighlightsFragment.class.getName(), getArguments());
                        break;
                    default:
                        throw new IndexOutOfBoundsException();
                }

                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        }
    }

    /**
     * Bio page showing the date and place of birth, residence and nationality from the "driver"
     * argument.
     */
    public static class DriverBioFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_driver_detail_bio, container, false);

            DriverItem driver = getArguments().getParcelable("driver");

            if (rootView != null && driver != null) {
                TextView driverDOB = (TextView) rootView.findViewById(R.id.driver_dob);
                TextView driverPOB = (TextView) rootView.findViewById(R.id.driver_place_of_birth);
                TextView driverResidence = (TextView) rootView.findViewById(R.id.driver_residence);
                TextView driverNationality = (TextView) rootView.findViewById(R.id.driver_nationality);

                driverDOB.setText(driver.getDOB());
                driverPOB.setText(driver.getPlaceOfBirth());
                driverResidence.setText(driver.getResidence());
                driverNationality.setText(driver.getNationality());
            }

            return rootView;
        }
    }

    /**
     * Loads the driver's tweets by id and lists each one as a row under a progress view; an empty
     * reply adds a no-network message instead.
     */
    public static class DriverTwitterFragment extends Fragment {

        private int mDriverId;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The id comes from the argument that DriverDetailFragment set under ARG_DRIVER_ID.
            mDriverId = getArguments().getInt(ARG_DRIVER_ID);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_driver_tweets, container, false);
            final LinearLayout tweetList = (LinearLayout) rootView.findViewById(R.id.driver_tweets);

            DriverFactory.getDriverTweets(mDriverId, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Activity activity = getActivity();
                    // The reply can arrive after the fragment has left its activity; getActivity()
                    // is then null and the reply is dropped.
                    if (activity != null) {
                        if (response.length() > 0) {
                            for (int i = 0; i < response.length(); i++) {
                                LinearLayout tweetView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_driver_tweets_item, null);
                                // Every occurrence of blockquote, in opening and closing tags
                                // alike, becomes div before the HTML is rendered into the text
                                // view.
                                String tweetFormatted = response.optString(i).replace("blockquote", "div");

                                TextView tweetText = (TextView) tweetView.findViewById(R.id.driver_tweet);
                                tweetText.setText(Html.fromHtml(tweetFormatted));
                                tweetText.setAutoLinkMask(Linkify.WEB_URLS);
                                tweetText.setLinksClickable(true);

                                // The progress view is hidden on the first row and again, with no
                                // further change, on each later one.
                                rootView.findViewById(R.id.driver_tweets_progress).setVisibility(View.INVISIBLE);
                                tweetList.addView(tweetView);
                            }
                        } else {
                            // An empty array adds NoNetworkMessageFragment to the activity's main
                            // container and leaves the progress view as it was.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, new NoNetworkMessageFragment())
                                .commit();
                        }
                    }
                }
            });

            return rootView;
        }
    }

    /**
     * Highlights page: one inflated row per formatted highlight, each showing its year and detail.
     */
    public static class DriverHighlightsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_driver_detail_highlights, container, false);

            DriverItem driver = getArguments().getParcelable("driver");

            LinearLayout linearRoot = (LinearLayout) rootView.findViewById(R.id.driver_highlights);

            if (driver != null && linearRoot != null) {
                for (DriverItem.Highlight highlight : driver.getFormattedHighlights()) {
                    // The row is inflated against linearRoot so it gets that parent's layout
                    // params, but it is attached only by the addView below; with no highlights the
                    // list stays empty.
                    View highlightView = inflater.inflate(R.layout.fragment_driver_detail_highlights_item, linearRoot, false);

                    ((TextView) highlightView.findViewById(R.id.highlight_year)).setText(highlight.year);
                    ((TextView) highlightView.findViewById(R.id.highlight_detail)).setText(highlight.detail);

                    linearRoot.addView(highlightView);
                }
            }

            return rootView;
        }
    }
}
