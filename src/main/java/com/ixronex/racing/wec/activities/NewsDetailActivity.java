/*
 * Shows news articles as swipeable pages, opened at the article the caller chose and ordered by
 * the id array the caller passed. The adapter builds one fragment per id, and each fragment asks
 * NewsFactory for the full item and fills its layout when the listener fires. Each page selection
 * fetches the item again to log an analytics screen view under its title. Pressing back hands the
 * id on screen to the caller so it can scroll to that row.
 */
package com.ixronex.racing.wec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.NewsFactory;
import com.ixronex.racing.wec.items.NewsItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class NewsDetailActivity extends NavigationDrawerActivity
        implements ViewPager.OnPageChangeListener {

    protected ViewPager mPager;
    protected NewsItemPagerAdapter mAdapter;
    /**
     * True while the pager is being dragged or is settling, false once it is idle; only
     * onPageScrollStateChanged sets it.
     */
    protected boolean isScrolling = false;

    /**
     * The article to open first; it defaults to 0 when the intent carries no "news_id" extra.
     */
    protected int newsId;
    /**
     * The page order: page i shows the article whose id is newsItemIds[i], and the adapter holds
     * this same array.
     */
    protected int[] newsItemIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the main content and configure the navigation drawer.
        setContentView(R.layout.activity_news_detail);
        setupNavigationDrawer(NewsListActivity.class);

        // Retrieve some news-item-specific info from the intent.
        newsId = getIntent().getIntExtra("news_id", 0);
        newsItemIds = getIntent().getIntArrayExtra("news_item_ids");
        String newsTitle = getIntent().getStringExtra("news_title");

        // Instantiate a ViewPager, its PagerAdapter, and set the current item.
        mAdapter = new NewsItemPagerAdapter(getSupportFragmentManager(), newsItemIds);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);

        // Finds the page of the requested id, for example ids {12, 7, 30} with newsId 7 give page
        // 1; an id not in the array leaves the pager on page 0.
        int newsIdPosition = 0;
        for (int i = 0; i < newsItemIds.length; i++) {
            if (newsItemIds[i] == newsId) {
                newsIdPosition = i;
                break;
            }
        }

        // This runs after setAdapter, because the pager needs its page count to accept the
        // position.
        mPager.setCurrentItem(newsIdPosition);
        
        // Send the view to Google Analytics.
        Tracker t = BambooApp.getInstance().getTracker();
        // Uses the title from the intent, so this hit goes out without waiting for the item to
        // load.
        t.setScreenName("News Item: " + newsTitle);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onBackPressed() {

        // Get the item's id and inform the parent activity of which position was last selected.
        int currentItem = mPager.getCurrentItem();
        Intent data = new Intent();
        // Pager positions and array indices match one to one because the adapter was built from
        // this array.
        data.putExtra("news_item_id", newsItemIds[currentItem]);
        // RESULT_CANCELED with this extra tells NewsListActivity to scroll to the article;
        // RESULT_OK would make that activity finish instead.
        setResult(RESULT_CANCELED, data);

        // setResult has to come before super.onBackPressed, which finishes the activity and
        // delivers whatever result is set at that point.
        super.onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {

        // Track this as a new "screen view" in Google Analytics.
        NewsFactory.getNewsItem(newsItemIds[position], new Response.Listener<NewsItem>() {
            @Override
            public void onResponse(NewsItem response) {
                if (response != null) {
                    Tracker t = BambooApp.getInstance().getTracker();
                    t.setScreenName("News Detail: " + response.getTitle());
                    t.send(new HitBuilders.AppViewBuilder().build());
                    Log.i(NewsDetailActivity.class.getName(), "News Detail: " + response.getTitle());
                }
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging and settling both count as scrolling; only SCROLL_STATE_IDLE clears the flag.
        this.isScrolling = (state != ViewPager.SCROLL_STATE_IDLE);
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
        
        // The settings item is consumed above with no action, and every other item goes to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentStatePagerAdapter destroys fragments of pages that are far away and keeps only their
     * saved state, so each fragment rebuilds itself from the arguments set in getItem.
     */
    public static class NewsItemPagerAdapter extends FragmentStatePagerAdapter {

        protected int[] newsItemIds;

        public NewsItemPagerAdapter(FragmentManager fm, int[] newsItemIds) {
            super(fm);
            this.newsItemIds = newsItemIds;
        }

        @Override
        public Fragment getItem(int position) {
            
            Bundle args = new Bundle();
            args.putInt(NewsItemFragment.NEWS_ITEM_ARG, newsItemIds[position]);
            // Zero-based; the fragment adds 1 before showing it.
            args.putInt(NewsItemFragment.POSITION_ARG, position);
            // Passing the total lets each page show a counter such as "3 of 10" without knowing
            // the array.
            args.putInt(NewsItemFragment.COUNT_ARG, getCount());
            Fragment fragment = new NewsItemFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return this.newsItemIds.length;
        }
    }

    /**
     * Loads one article by id and fills the inflated layout when NewsFactory answers. The fragment
     * is its own response listener.
     */
    public static class NewsItemFragment extends Fragment implements Response.Listener<NewsItem> {
        
        public static final String NEWS_ITEM_ARG = "news_item";
        public static final String POSITION_ARG = "position";
        public static final String COUNT_ARG = "count";
        
        protected int position; // This is the pager position, not the news item id!
        protected int count;
        protected NewsItem item;
        protected View rootView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            
            rootView = inflater.inflate(R.layout.fragment_news_detail,
                                        container, false);

            int newsItemId = getArguments().getInt(NEWS_ITEM_ARG, 0);
            // Turns the zero-based page index into the number shown, so page 0 of 5 reads "1 of
            // 5".
            position = getArguments().getInt(POSITION_ARG, 0) + 1;
            count = getArguments().getInt(COUNT_ARG, 0);
            
            // The request is made after rootView is assigned, so even a callback that arrives at
            // once finds the view to fill.
            NewsFactory.getNewsItem(newsItemId, this);
            
            return rootView;
        }

        @Override
        public void onResponse(NewsItem response) {
            
            // A null response is stored too, and then the layout is left as it was inflated.
            item = response;
            
            if (item != null && rootView != null) {
                // Retrieve the user's short date pattern.
                String pattern = BambooApp.getInstance().getShortDatePattern();

                // Set all the news item's information.
                ((TextView) rootView.findViewById(R.id.news_total)).setText(position + " of " + count);
                ((TextView) rootView.findViewById(R.id.news_title)).setText(item.getTitle());
                ((TextView) rootView.findViewById(R.id.news_created)).setText(item.getCreated().toString(pattern));
                ((TextView) rootView.findViewById(R.id.news_teaser)).setText(item.getTeaser());
                ((TextView) rootView.findViewById(R.id.news_body)).setText(Html.fromHtml(item.getBody()));

                // Fetch the image from the server.
                if (item.getImageUrl() != null) {
                    
                    // Both views are final because the Picasso callback below reads the progress
                    // view after this method has returned.
                    final ImageView newsImage = (ImageView) rootView.findViewById(R.id.news_image);
                    final View progressBar = rootView.findViewById(R.id.news_progress);
                    
                    // The logo drawable shows while the image loads and replaces it if the load
                    // fails, and the callback hides the progress view in either case.
                    Picasso.with(rootView.getContext()).load(item.getImageUrl())
                                               .placeholder(R.drawable.news_image_placeholder_logo_center)
                                               .error(R.drawable.news_image_placeholder_logo_center)
                                               .into(newsImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }
    
                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // With no image URL nothing will load, so the progress view is hidden at once.
                    rootView.findViewById(R.id.news_progress).setVisibility(View.GONE);
                }
            }
        }
    }
}
