/*
 * Lists news summaries, first from NewsFactory's cache and then merged with a fetched list, and
 * opens NewsDetailActivity for a tapped row along with every id in list order. The newsItems list
 * backs the adapter, and each change to it is followed by notifyDataSetChanged. The first load and
 * pull-to-refresh both go through refreshNewsList, which handles the offline case, a loading
 * indicator in the empty view and an optional completion callback. When the detail screen closes
 * with back, the list scrolls to the article that was last shown. Rows alternate between two
 * visual styles by position.
 */
package com.ixronex.racing.wec.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.NewsFactory;
import com.ixronex.racing.wec.items.NewsSummary;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NewsListActivity extends NavigationDrawerActivity {

    /**
     * Request code for the detail screen, checked again in onActivityResult.
     */
    protected static final int PICK_NEWS_ITEM = 0;

    private static final String TAG = NewsListActivity.class.getName();

    protected PullToRefreshLayout pullToRefreshLayout;

    // Fields.
    protected final ArrayList<NewsSummary> newsItems = new ArrayList<NewsSummary>();
    protected ListView newsArticles;
    protected Bitmap placeholderBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the main content and configure the navigation drawer.
        setContentView(R.layout.activity_news_list);
        setupNavigationDrawer();

        // Initialize the news article ListView components.
        newsArticles = (ListView) findViewById(R.id.news_list);
        // The adapter is built over newsItems itself, so later additions appear once
        // notifyDataSetChanged is called.
        newsArticles.setAdapter(new NewsListAdapter(this, R.layout.fragment_news_list_item_photo, newsItems));
        newsArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The ids are copied at tap time in the current sorted order, so detail pages
                // match list rows. For example, tapping row 2 with ids {40, 38, 35} sends news_id
                // 35 and the whole array.
                int newsItemsSize = newsItems.size();
                int[] newsItemIds = new int[newsItemsSize];
                for (int i = 0; i < newsItemsSize; i++) {
                    newsItemIds[i] = newsItems.get(i).getId();
                }

                // Start intent with the selected NewsItem.
                Intent launchIntent = new Intent(NewsListActivity.this, NewsDetailActivity.class);
                launchIntent.putExtra("news_id", newsItems.get(position).getId());
                launchIntent.putExtra("news_title", newsItems.get(position).getTitle());
                launchIntent.putExtra("news_item_ids", newsItemIds);
                // Started for a result, so the article on screen when the user presses back comes
                // back to onActivityResult.
                startActivityForResult(launchIntent, PICK_NEWS_ITEM);
            }
        });

        // Cached summaries are shown before any network request, and the fetch that follows merges
        // into them.
        newsItems.addAll(NewsFactory.getCachedNewsSummaries());

        ((NewsListAdapter) newsArticles.getAdapter()).notifyDataSetChanged();

        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_to_refresh);

        // Pulling down on any child starts a refresh that skips the cache, and the Runnable ends
        // the pull indicator whatever the outcome.
        ActionBarPullToRefresh.from(this)
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        refreshNewsList(true, new Runnable() {
                            @Override
                            public void run() {
                                pullToRefreshLayout.setRefreshComplete();
                            }
                        });
                    }
                })
                .setup(pullToRefreshLayout);

        // Start retrieving the news.
        refreshNewsList(false, null);
        
        // Send the view to Google Analytics.
        Tracker t = BambooApp.getInstance().getTracker();
        t.setScreenName("News List");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * skipCache is passed on to NewsFactory.getNewsList. onRefreshComplete, if not null, runs once
     * on each of three outcomes: offline with an empty cache, success, or error.
     */
    public void refreshNewsList(boolean skipCache, final Runnable onRefreshComplete) {

        final TextView emptyTitle = (TextView) findViewById(R.id.empty_title);
        final ProgressBar emptyProgress = (ProgressBar) findViewById(R.id.empty_progress);
        boolean networkAvailable = BambooApp.getInstance().isNetworkAvailable();
        // With no network and an empty cache, no request is made, and the no-network view replaces
        // the empty view.
        if (!networkAvailable && NewsFactory.getCachedNewsSummaries().isEmpty()) {
            findViewById(R.id.empty_view).setVisibility(View.GONE);
            findViewById(R.id.no_network).setVisibility(View.VISIBLE);
            if (onRefreshComplete != null) {
                onRefreshComplete.run();
            }
        } else {
            // The empty title's current text is saved so that both callbacks can restore it after
            // showing "refreshing".
            final CharSequence refreshText = emptyTitle.getText();
            emptyTitle.setText(getResources().getText(R.string.refreshing));
            emptyProgress.setVisibility(View.VISIBLE);

            // Offline with a cache, the user gets a toast, but the request is still made.
            if (!networkAvailable) {
                Toast.makeText(this, "No network connection available.", Toast.LENGTH_SHORT).show();
            }

            NewsFactory.getNewsList(new Response.Listener<List<NewsSummary>>() {

                @Override
                public void onResponse(List<NewsSummary> response) {

                    // Only collect news items that don't already exist in "newsItems".
                    List<NewsSummary> newItems = new ArrayList<NewsSummary>();
                    // Duplicates are judged by NewsSummary.equals through contains, and a summary
                    // already in the list is kept as it is rather than replaced.
                    for (NewsSummary item : response) {
                        if (!newsItems.contains(item)) {
                            newItems.add(item);
                        }
                    }

                    newsItems.addAll(newItems);
                    // Sorting by NewsSummary's natural order sets both the row order and the id
                    // order that a later tap passes to the detail screen.
                    Collections.sort(newsItems);
                    ((NewsListAdapter)newsArticles.getAdapter()).notifyDataSetChanged();

                    // The empty view shows only if nothing has been merged in, and the no-network
                    // view is hidden because a response arrived.
                    findViewById(R.id.empty_view).setVisibility(newsItems.isEmpty() ? View.VISIBLE : View.GONE);
                    findViewById(R.id.no_network).setVisibility(View.GONE);

                    emptyTitle.setText(refreshText);
                    emptyProgress.setVisibility(View.GONE);
                    if (onRefreshComplete != null) {
                        onRefreshComplete.run();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On error the list keeps whatever it held, and only the indicator and the
                    // title are reset.
                    emptyTitle.setText(refreshText);
                    emptyProgress.setVisibility(View.GONE);
                    if (onRefreshComplete != null) {
                        onRefreshComplete.run();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NewsListActivity.this, "Error connecting to server. Please try again later.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }, skipCache);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored.
        if (requestCode == PICK_NEWS_ITEM) {
            if (resultCode == RESULT_OK) {
                // A detail screen ending with RESULT_OK closes this list as well.
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                // Defaults to the top of the list when the id extra is missing, which reads as -1,
                // or when the id is no longer in the list.
                int position = 0;
                int newsItemId = data.getIntExtra("news_item_id", -1);
                if (newsItemId >= 0) {
                    for (int i = 0; i < newsItems.size(); i++) {
                        if (newsItems.get(i).getId() == newsItemId) {
                            position = i;
                            break;
                        }
                    }
                }
                // Scrolls the list so the row for the article last viewed is shown.
                newsArticles.setSelection(position);
            }
        }
        // Nothing to do on other responses.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) { return true; }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An inner class, so it can use the activity's getResources. The pixel sizes are converted
     * once per adapter, not once per row.
     */
    protected class NewsListAdapter extends ArrayAdapter<NewsSummary> {

        private List<NewsSummary> items;
        private int smallLayoutId;
        private Context context;
        private final Resources r = getResources();
        /**
         * Converts density-independent units to pixels for the current screen, for example 320dp
         * at density 2.0 gives 640px, and the cast drops any fraction.
         */
        private final int dp320 =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, r.getDisplayMetrics());
        private final int dp48 =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, r.getDisplayMetrics());
        private final int dp16 =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());

        public NewsListAdapter(Context context, int smallLayoutId, List<NewsSummary> objects) {
            super(context, smallLayoutId, objects);
            this.context = context;
            this.smallLayoutId = smallLayoutId;
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled between both styles, so each case below sets the image layout
            // params, headline padding, title color, centering rule and image itself, to undo what
            // the other style changed.
            View view = convertView;
            if (view == null) {
                view = View.inflate(context, smallLayoutId, null);
            }

            // Set the text for the common elements (title and created time).
            TextView newsTitle = (TextView) view.findViewById(R.id.news_title);
            TextView newsCreated = (TextView) view.findViewById(R.id.news_created);

            NewsSummary newsSummary = items.get(position);
            newsTitle.setText(newsSummary.getTitle());

            String pattern = BambooApp.getInstance().getShortDatePattern();
            newsCreated.setText(newsSummary.getCreated().toString(pattern));

            ImageView newsImage = (ImageView) view.findViewById(R.id.news_image);

            // Only the remainder matters: even positions use the placeholder style and odd ones
            // the photo style, so position 5 gives 1, a photo row.
            int newsListingType = position % 4;

            // Change the view specifics based on which position we're on.
            switch (newsListingType) {
                case 0:
                case 2:
                    // Set the image to a placeholder.
                    Picasso.with(context).load(R.drawable.news_image_placeholder).into(newsImage);
                    newsImage.setBackgroundResource(R.drawable.carbon_bg);
                    newsImage.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
                    newsImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Clear the headline background.
                    view.findViewById(R.id.news_headline_bg).setBackgroundColor(0);
                    newsTitle.setTextColor(getResources().getColor(R.color.news_title));
                    View headlineBg = view.findViewById(R.id.news_headline_bg);
                    headlineBg.setPadding(dp16, dp16, dp16, dp16);
                    // Center the text.
                    RelativeLayout.LayoutParams textParams
                            = (RelativeLayout.LayoutParams)headlineBg.getLayoutParams();
                    // This changes the row's existing params object in place instead of making new
                    // params.
                    textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    break;
                case 1:
                case 3:
                    // Set the headline to be the slimmer gradient
                    view.findViewById(R.id.news_headline_bg).setBackgroundResource(R.drawable.news_item_gradient);
                    // Set the image to take up a large fixed area.
                    newsImage.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, dp320));
                    newsImage.setBackgroundColor(getResources().getColor(R.color.grey));
                    // Set the secondary title color.
                    newsTitle.setTextColor(getResources().getColor(R.color.news_title_secondary));
                    View newsBg = view.findViewById(R.id.news_headline_bg);
                    // The larger top padding leaves room for the gradient above the text.
                    newsBg.setPadding(dp16, dp48, dp16, dp16);
                    // Stop centering the text.
                    RelativeLayout.LayoutParams bottomParams
                            = (RelativeLayout.LayoutParams)newsBg.getLayoutParams();
                    // A value of 0 removes the centering rule that an even row may have added.
                    bottomParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    // Fetch the image if we have one; else the placeholder replaces a recycled
                    // row's photo or pending download.
                    if (newsSummary.getPhotoUrl() != null) {
                        Picasso.with(context).load(newsSummary.getPhotoUrl())
                                .placeholder(R.drawable.news_image_placeholder_logo_center)
                                .error(R.drawable.news_image_placeholder_logo_center)
                                .into(newsImage);
                    } else {
                        Picasso.with(context).load(R.drawable.news_image_placeholder_logo_center).into(newsImage);
                    }
                    break;
            }

            return view;
        }
    }
}
