/*
 * Shows a race's results in a swipe view with three pages, Pro, Am and overall, each with its own
 * tab button. onCreate builds the three ListViews, hands them to the pager adapter, wires the
 * buttons and the page listener, then asks RaceFactory for the race. The response copies every
 * result row into three shared lists, sorting by class string, and refreshes whichever list
 * adapters already exist. The pager adapter sets a ResultListAdapter over the matching shared list
 * each time it creates a page, so a page shows the same rows whether it is made before or after
 * the response.
 */
package com.ixronex.racing.wec.activities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.RaceFactory;
import com.ixronex.racing.wec.items.RaceItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PostRaceDetailActivity extends NavigationDrawerActivity {
    public static final String ARG_RACE_ID = "race_id";

    protected ListView resultsAllList;
    protected ListView resultsAmList;
    protected ListView resultsProList;

    /**
     * Shared row lists: the response appends to them and the list adapters read these same
     * objects, so they must not be replaced while the screen lives. Every row goes into
     * resultsAll, and only rows of the two matched classes also go into resultsPro or resultsAm.
     */
    protected List<ResultItem> resultsAll = new ArrayList<>();
    protected List<ResultItem> resultsPro = new ArrayList<>();
    protected List<ResultItem> resultsAm = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_race_detail);
        setupNavigationDrawer(RaceCalendarActivity.class);

        // -1 marks a missing extra; any negative id skips the lists, buttons, listener and
        // request, leaving only the bare layout.
        int raceId = getIntent().getIntExtra(ARG_RACE_ID, -1);

        if (raceId >= 0) {
            resultsAllList = new ListView(this);
            resultsProList = new ListView(this);
            resultsAmList  = new ListView(this);

            Vector<View> pages = new Vector<>();

            // Each list gets a 2-pixel divider in its own resource colour.
            resultsAllList.setDivider(new ColorDrawable(getResources().getColor(R.color.results_all_divider)));
            resultsAllList.setDividerHeight(2);

            resultsProList.setDivider(new ColorDrawable(getResources().getColor(R.color.results_pro_divider)));
            resultsProList.setDividerHeight(2);

            resultsAmList.setDivider(new ColorDrawable(getResources().getColor(R.color.results_am_divider)));
            resultsAmList.setDividerHeight(2);

            // Page order fixes which list sits at each index: 0 Pro, 1 Am, 2 all, as the pager
            // adapter, the buttons and the page listener expect.
            pages.add(resultsProList);
            pages.add(resultsAmList);
            pages.add(resultsAllList);

            final ViewPager vp = (ViewPager) findViewById(R.id.results_list);
            // The adapter keeps the pages vector and binds data only when the pager asks it to
            // create a page.
            final RaceResultPagerAdapter adapter = new RaceResultPagerAdapter(this, pages);
            vp.setAdapter(adapter);

            final TextView proButton = (TextView) findViewById(R.id.post_race_gtepro_button);
            final TextView amButton  = (TextView) findViewById(R.id.post_race_gteam_button);
            final TextView allButton = (TextView) findViewById(R.id.post_race_all_button);

            // Each button paints its own tab in its class colour, resets the other two to their
            // tab colours and jumps to its page index; the page listener below applies the same
            // colouring after swipes, so both paths leave the tabs alike.
            findViewById(R.id.post_race_gtepro_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proButton.setBackgroundColor(getResources().getColor(R.color.car_pro_colour));
                    amButton.setBackgroundColor(getResources().getColor(R.color.results_am_tab));
                    allButton.setBackgroundColor(getResources().getColor(R.color.results_all_tab));
                    vp.setCurrentItem(0);

                }
            });

            findViewById(R.id.post_race_gteam_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proButton.setBackgroundColor(getResources().getColor(R.color.results_pro_tab));
                    amButton.setBackgroundColor(getResources().getColor(R.color.car_am_colour));
                    allButton.setBackgroundColor(getResources().getColor(R.color.results_all_tab));
                    vp.setCurrentItem(1);
                }
            });

            findViewById(R.id.post_race_all_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proButton.setBackgroundColor(getResources().getColor(R.color.results_pro_tab));
                    amButton.setBackgroundColor(getResources().getColor(R.color.results_am_tab));
                    allButton.setBackgroundColor(getResources().getColor(R.color.am_brand_blue));
                    vp.setCurrentItem(2);
                }
            });

            // On response the race name goes into the title when the layout has one, and each
            // result row is copied into the shared lists.
            RaceFactory.getRace(raceId, new Response.Listener<RaceItem>() {
                @Override
                public void onResponse(RaceItem response) {
                    TextView raceTitle = (TextView) findViewById(R.id.race_title);

                    if (raceTitle != null) {
                        raceTitle.setText(response.getName());
                    }

                    RaceItem.Result[] resultsResponse = response.getResults();
                    for (RaceItem.Result result : resultsResponse) {
                        String position = result.getPosition();
                        String totalTime = result.getTotalTime();
                        String carClass = result.getCarClass();
                        String team = result.getTeam();
                        String driverOne = result.getDriverOne();
                        String driverTwo = result.getDriverTwo();
                        String driverThree = result.getDriverThree();
                        String driverFour = result.getDriverFour();
                        String laps = result.getLaps();

                        // Class matching is exact and case-sensitive: a row of class 'LMGTE Pro'
                        // goes to Pro and all, 'LMGTE Am' to Am and all, and any other class
                        // string only to all.
                        if (carClass.equals("LMGTE Pro"))
                            resultsPro.add(new ResultItem(position, totalTime, carClass, team, driverOne, driverTwo,
                                    driverThree, driverFour, laps));
                        else if (carClass.equals("LMGTE Am"))
                            resultsAm.add(new ResultItem(position, totalTime, carClass, team, driverOne, driverTwo,
                                    driverThree, driverFour, laps));
                        resultsAll.add(new ResultItem(position, totalTime, carClass, team, driverOne, driverTwo,
                                driverThree, driverFour, laps));

                    }

                    // The three blocks below show the rows that have arrived in pages already
                    // bound.
                    if (resultsAllList != null) {
                        // The cast holds because instantiateItem only ever sets a
                        // ResultListAdapter; a page not yet created has no adapter and is skipped,
                        // since it gets one over the filled list when it is made.
                        ResultListAdapter adapter =
                                (ResultListAdapter) resultsAllList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    if (resultsProList != null) {
                        ResultListAdapter adapter =
                                (ResultListAdapter) resultsProList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    if(resultsAmList != null) {
                        ResultListAdapter adapter =
                                (ResultListAdapter) resultsAmList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                // Log screen view event
                Tracker t = BambooApp.getInstance().getTracker();
                // The screen view is named after the race, so it is sent only once the race has
                // loaded.
                t.setScreenName("Race Results: " + response.getName());
                t.send(new HitBuilders.AppViewBuilder().build());
                }

            });

            vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    //toggle buttons colours to give feedback
                    proButton.setBackgroundColor(getResources().getColor(R.color.results_pro_tab));
                    amButton.setBackgroundColor(getResources().getColor(R.color.results_am_tab));
                    allButton.setBackgroundColor(getResources().getColor(R.color.results_all_tab));
                    // Indexes follow the page order set in onCreate; any other index leaves all
                    // three tabs in their reset colours.
                    switch (position) {
                        case 0: {
                            proButton.setBackgroundColor(getResources().getColor(R.color.car_pro_colour));
                            break;
                        }
                        case 1: {
                            amButton.setBackgroundColor(getResources().getColor(R.color.car_am_colour));
                            break;
                        }
                        case 2: {
                            allButton.setBackgroundColor(getResources().getColor(R.color.am_brand_blue));
                            break;
                        }
                        default:
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        }
    }

    /**
     * Returns everything from the first space on, keeping that space: 'first last' gives ' last'
     * and 'a b c' gives ' b c'. The kept space separates each surname from the bullet placed
     * before it in getView.
     */
    private static String getDriverSurname(String name) {
        int indexOfFirstSpace = name.indexOf(" ");
        // Single-word names have no separate surname
        if (indexOfFirstSpace < 0) {
            return name;
        }
        return name.substring(indexOfFirstSpace);
    }

    /**
     * Holder for one result row; each field is the string the race item returned, with no parsing.
     */
    private class ResultItem {
        protected String position;
        protected String totalTime;
        protected String carClass;
        protected String driverOne;
        protected String driverTwo;
        protected String driverThree;
        protected String driverFour;
        protected String team;
        protected String laps;

        public ResultItem(String position,
                          String totalTime,
                          String carClass,
                          String team,
                          String driverOne,
                          String driverTwo,
                          String driverThree,
                          String driverFour,
                          String laps) {

            this.position    = position;
            this.totalTime   = totalTime;
            this.carClass    = carClass;
            this.driverOne   = driverOne;
            this.driverTwo   = driverTwo;
            this.driverThree = driverThree;
            this.driverFour  = driverFour;
            this.team = team;
            this.laps = laps;
        }
    }

    //Adapter used to map the result items to the List
    protected class ResultListAdapter extends ArrayAdapter<ResultItem> {
        /**
         * Kept beside the superclass's copy so getView can read rows and inflate the layout
         * itself; items is the list object passed in, so rows the activity appends show after
         * notifyDataSetChanged.
         */
        private Context        context;
        private int            layoutId;
        private List<ResultItem> items;

        public ResultListAdapter(Context context, int listItemLayout, List<ResultItem> results) {
            super(context, listItemLayout, results);

            this.context = context;
            this.layoutId = listItemLayout;
            this.items = results;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            ResultItem result = items.get(index);
            View view = View.inflate(this.context, this.layoutId, null);

            //Setup main data
            String driverOne;
            // Empty driver slots add nothing, and each slot after the first adds ' •' plus the
            // surname, so drivers 'a x', 'b y' and an empty rest give ' x • y'.
            if (result.driverOne.isEmpty())
                driverOne = "";
            else
                driverOne = getDriverSurname(result.driverOne);
            String driverTwo;
            if (result.driverTwo.isEmpty())
                driverTwo = "";
            else
                driverTwo = " \u2022" + getDriverSurname(result.driverTwo);
            String driverThree;
            if (result.driverThree.isEmpty())
                driverThree = "";
            else
                driverThree = " \u2022" + getDriverSurname(result.driverThree);
            String driverFour;
            if (result.driverFour.isEmpty())
                driverFour = "";
            else
                driverFour = " \u2022" + getDriverSurname(result.driverFour);

            // The shown place is index+1 within this page's own list, not the row's position
            // field, so on the Pro and Am pages it counts within that class in the order rows were
            // appended.
            String drivers = driverOne + driverTwo + driverThree + driverFour;
            ((TextView) view.findViewById(R.id.result_drivers))
                    .setText(drivers);
            ((TextView) view.findViewById(R.id.result_team))
                    .setText(result.team);
            ((TextView) view.findViewById(R.id.result_category))
                    .setText(result.carClass);
            ((TextView) view.findViewById(R.id.result_race_time))
                    .setText(result.totalTime);
            ((TextView) view.findViewById(R.id.result_race_laps))
                    .setText(result.laps + " laps");
            ((TextView) view.findViewById(R.id.result_position))
                    .setText(Integer.toString(index+1) + ".");

            // The wings image shows only when the team string equals this one name exactly; every
            // other row sets GONE so the image takes no space.
            if (result.team.equals("Aston Martin Racing"))
                view.findViewById(R.id.wings).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.wings).setVisibility(View.GONE);

            return view;
        }
    }

    /**
     * Serves the three prebuilt ListViews by index; instantiateItem returns the view itself as the
     * page key, which isViewFromObject compares against.
     */
    public class RaceResultPagerAdapter extends PagerAdapter {

        private Context mContext;

        private Vector<View> pages;

        public RaceResultPagerAdapter(Context context, Vector<View> pages) {
            mContext = context;
            this.pages = pages;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The same ListView is reused whenever the pager recreates this index, and a fresh
            // ResultListAdapter over the shared list is set on it, so it shows every row appended
            // so far.
            ListView page = (ListView) pages.get(position);

            switch (position) {
                case 0: {
                    page.setAdapter(new ResultListAdapter(PostRaceDetailActivity.this,
                            R.layout.fragment_post_race_result_gtepro_item, resultsPro));
                    break;
                }
                case 1: {
                    page.setAdapter(new ResultListAdapter(PostRaceDetailActivity.this,
                            R.layout.fragment_post_race_result_gteam_item, resultsAm));
                    break;
                }
                case 2: {
                    page.setAdapter(new ResultListAdapter(PostRaceDetailActivity.this,
                            R.layout.fragment_post_race_result_all_item, resultsAll));
                    break;
                }
                default:
                    break;
            }

            // The page joins the container here and leaves it in destroyItem, so a view is inside
            // the pager only while its index is live.
            container.addView(page);
            return page;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
