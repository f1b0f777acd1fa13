/*
 * Lists one year's races and sends a tapped race to the screen that fits its state. The year and
 * races arrive as fragment arguments, are copied into mAllRaces and sorted. The list adapter reads
 * that same list object, so later additions show after a notify. The initial load and pull-down
 * both go through refreshRaceList, which merges in newly fetched races of this year. The adapter
 * marks the first race that is live or not yet started as the next race and draws it with a larger
 * layout.
 */
package com.ixronex.racing.wec.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.DateUtils;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.RaceFactory;
import com.ixronex.racing.wec.items.RaceSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.format.DateTimeFormat;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class RaceCalendarFragment extends Fragment {
    private static final int CLOSE_FROM_CHILD = 0;

    /**
     * List of all races.
     */
    private ArrayList<RaceSummary> mAllRaces = new ArrayList<RaceSummary>();

    /**
     * Year of the races currently being shown on this page.
     */
    private int year = 2015;

    /**
     * Layout for the list of races.
     */
    private ListView mRacesList;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_race_calendar, container, false);

        // Retrieve the year
        Bundle bundle = getArguments();
        // Replaces the default year. The same value filters the races merged in on refresh.
        this.year = bundle.getInt("year");

        // Get the list of races.
        ArrayList<RaceSummary> raceList = bundle.getParcelableArrayList("races_list");
        // Clearing first stops a recreated view from adding the argument races a second time to
        // the list this fragment instance keeps.
        mAllRaces.clear();
        mAllRaces.addAll(raceList);
        // Sorting uses RaceSummary's own ordering, which also fixes the race numbers shown, since
        // each row is numbered by its position.
        Collections.sort(mAllRaces);

        // Set up the list
        mRacesList = (ListView) rootView.findViewById(R.id.race_list);
        mRacesList.setAdapter(new RaceListAdapter(getActivity(), R.layout.fragment_race_list_item_small,
                R.layout.fragment_race_list_item_large, mAllRaces));
        mRacesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent;

                // The position maps straight into mAllRaces because the adapter shows that same
                // list.
                RaceSummary race = mAllRaces.get(position);
                // The checks run in order, so a live race goes to the live screen even if it has
                // results. A race whose end time has passed but has no results goes to the waiting
                // screen, which polls until results appear.
                if (race.isLive()) {
                    // Redirect to the live race activity
                    intent = new Intent(getActivity(), LiveRaceActivity.class);
                    intent.putExtra("race_id", race.getId());
                    startActivityForResult(intent, CLOSE_FROM_CHILD);
                } else if (race.hasResults()) {
                    // Redirect to the post-race detail activity
                    intent = new Intent(getActivity(), PostRaceDetailActivity.class);
                    intent.putExtra("race_id", race.getId());
                    intent.putExtra("race_title", race.getName());
                    startActivityForResult(intent, CLOSE_FROM_CHILD);
                } else if (race.getEndTime().isBeforeNow()) {
                    // Redirect to the post race results awaiting activity
                    intent = new Intent(getActivity(), RaceAwaitingResultsActivity.class);
                    intent.putExtra("race_id", race.getId());
                    // The key equals RaceAwaitingResultsActivity.ARG_RACE_ID, which that screen
                    // reads to poll this race.
                    startActivityForResult(intent, CLOSE_FROM_CHILD);
                } else {
                    // Redirect to the pre-race detail activity
                    intent = new Intent(getActivity(), PreRaceDetailActivity.class);
                    intent.putExtra("race_id", race.getId());
                    startActivityForResult(intent, CLOSE_FROM_CHILD);
                }
            }
        });

        // Set up the pull to refresh
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
        ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        // A pull passes true for skipCache. The runnable stops the pull-down
                        // spinner once the refresh finishes.
                        refreshRaceList(true, new Runnable() {
                            @Override
                            public void run() {
                                pullToRefreshLayout.setRefreshComplete();
                            }
                        });
                    }
                })
        .setup(pullToRefreshLayout);

        // The first load passes false for skipCache and needs no completion callback, since no
        // pull is in progress.
        refreshRaceList(false, null);

        return rootView;
    }

    /**
     * Fetches races and merges in the new ones for this page's year. The callback, when given,
     * runs after a successful merge, after an error while the fragment is attached, and when no
     * request is made.
     */
    public void refreshRaceList(boolean skipCache, final Runnable onRefreshComplete) {
        TextView emptyTitle = (TextView) getActivity().findViewById(R.id.empty_title);
        ProgressBar emptyProgress = (ProgressBar) getActivity().findViewById(R.id.empty_progress);
        boolean isNetworkAvailable = BambooApp.getInstance().isNetworkAvailable();
        // With no network and an empty cache, no request is made and the list stays as it is. With
        // a network, or with cached summaries present, the request goes ahead.
        if (!isNetworkAvailable && RaceFactory.getCachedRaceSummaries().isEmpty()) {
            // If we don't have a network connection AND the cache is empty, act as if we're done.
            if (onRefreshComplete != null) {
                onRefreshComplete.run();
            }
        } else {
            // Refresh the list of races.
            RaceFactory.getRaces(new Response.Listener<List<RaceSummary>>() {
                @Override
                public void onResponse(List<RaceSummary> response) {
                    List<RaceSummary> newItems = new ArrayList<RaceSummary>();
                    // Keep only races of this year that aren't listed yet
                    for (RaceSummary race : response) {
                        // contains relies on RaceSummary.equals, so a race that is already listed
                        // keeps its existing entry and is not replaced by the fetched copy.
                        if (race.getStartTime().getYear() == year && !mAllRaces.contains(race)) {
                            newItems.add(race);
                        }
                    }

                    // Make our additions, sort, and then refresh the adapter.
                    mAllRaces.addAll(newItems);
                    // Sorting after the merge places new races in order, which can shift the Race
                    // N numbers of the rows after them.
                    Collections.sort(mAllRaces);
                    ((RaceListAdapter) mRacesList.getAdapter()).notifyDataSetChanged();

                    if (onRefreshComplete != null) {
                        onRefreshComplete.run();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error Toast and completion callback are posted to the UI thread; a
                    // fragment detached by then has no activity and shows nothing.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Error connecting to server. Please try again later.", Toast.LENGTH_SHORT).show();
                            if (onRefreshComplete != null) {
                                onRefreshComplete.run();
                            }
                        }
                    });
                }
            }, skipCache);
        }
    }

    /**
     * Draws race rows in two layouts: a large one for the next race and a small one for the rest.
     * The list it is given is the fragment's own list object, so changes made there appear after
     * notifyDataSetChanged.
     */
    protected static class RaceListAdapter extends ArrayAdapter<RaceSummary> {
        private Context context;
        private int layoutId;
        private List<RaceSummary> items;
        private int nextRaceLayoutId;
        /**
         * Index of the row drawn with the large layout.
         */
        private int nextRace = -1;

        public RaceListAdapter(Context context, int layoutId, int nextRaceLayoutId, List<RaceSummary> items) {
            super(context, layoutId, items);
            this.context = context;
            this.layoutId = layoutId;
            this.nextRaceLayoutId = nextRaceLayoutId;
            this.items = items;
            // Computes nextRace before the first getView, since only the override below sets it.
            notifyDataSetChanged(); // Run upon load
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            RaceSummary item = items.get(position);

            // Here we decide how to inflate the view depending on what item we are!
            if (position == nextRace && (v == null || !v.getTag().equals("next-race"))) {
                v = View.inflate(context, nextRaceLayoutId, null);
                v.setTag("next-race");
            } else if (position != nextRace && (v == null || v.getTag().equals("next-race"))) {
                v = View.inflate(context, layoutId, null);
                v.setTag("small");
            }

            // Filled on every bind, so a reused view shows this position's race.
            if (position == nextRace) {
                TextView nextRaceLabel = (TextView) v.findViewById(R.id.next_race_label);
                // A live race is labelled Live, otherwise Next Race. The time shows as 24-hour
                // hours and minutes, such as 14:30.
                nextRaceLabel.setText((item.isLive()) ? "Live" : "Next Race");
                TextView raceTime = (TextView) v.findViewById(R.id.race_time);
                raceTime.setText(item.getStartTime().toString(DateTimeFormat.forPattern("HH:mm")));
            } else {
                ImageView backgroundImage = (ImageView) v.findViewById(R.id.background_image);
                // Alternates the background by position, even rows normal and odd rows flipped.
                backgroundImage.setImageResource((position % 2 == 0) ? R.drawable.carbon_list_bg : R.drawable.carbon_list_bg_flip);
            }

            TextView raceTitle = (TextView) v.findViewById(R.id.race_title);
            // Rows are numbered from their sorted position, so position 0 reads Race 1.
            raceTitle.setText("Race " + (position + 1));

            TextView raceLocation = (TextView) v.findViewById(R.id.race_location);
            raceLocation.setText(item.getName());

            // The day of the month is shown without a leading zero, followed by the suffix
            // DateUtils gives for that day; a start on day 3 gives 3 followed by the suffix for 3.
            String datePattern =
                    DateTimeFormat.forPattern("d").print(item.getStartTime())
                            + DateUtils.getDayOfMonthSuffix(item.getStartTime().getDayOfMonth());
            String monthPattern = DateTimeFormat.forPattern("MMM").print(item.getStartTime());

            TextView raceDate = (TextView) v.findViewById(R.id.race_date);
            // Both parts are uppercased, so the day and the short month name read in capitals.
            raceDate.setText(datePattern.toUpperCase() + " " + monthPattern.toUpperCase());

            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            // Find the index of the next/current race. If there's a live race to account for, use that!
            // If no race qualifies, nextRace is -1.
            nextRace = -1;
            for (int i = 0; i < items.size(); i++) {
                RaceSummary race = items.get(i);
                // Picks the first race in list order that is live or whose start is now or later.
                // A race starting exactly now counts as upcoming.
                if (race.isLive() || !race.getStartTime().isBeforeNow()) {
                    nextRace = i;
                    break;
                }
            }

            // The index is set before the base call so that the redraw it triggers uses the new
            // value.
            super.notifyDataSetChanged();
        }
    }
}
