/*
 * Base activity that gives its subclasses a custom action-bar title and a right-side navigation
 * drawer. onCreate installs the custom action bar and moves the activity title into it.
 * setupNavigationDrawer is called by subclasses after setContentView, as MainMenuActivity does,
 * and again from onResume. It scans cached race summaries for a live race, builds the menu with or
 * without a LIVE entry, adds the footer logo once, and attaches the adapter and click listener.
 * The adapter bolds the entry for the current or remembered parent activity; clicks start the
 * chosen activity. The action-bar menu item and the hardware menu key both toggle the drawer.
 */
package com.ixronex.racing.wec.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.RaceFactory;
import com.ixronex.racing.wec.items.RaceSummary;

import java.util.Arrays;
import java.util.List;

public class NavigationDrawerActivity extends ActionBarActivity
{
    protected ListView mDrawerList;
    protected DrawerLayout mDrawerLayout;
    /**
     * Stored by the one-argument setup so the no-argument overload used from onResume keeps it;
     * null means only the current activity's own entry is bolded.
     */
    protected Class<? extends Activity> parentActivity;
    protected NavMenuItem[] mMenuItems;
    /**
     * ListView footers survive adapter replacement, so this flag stops each onResume from adding
     * another copy of the logo.
     */
    protected boolean mFooterAdded = false;
    /**
     * Set only when a scan finds a live race and never cleared, so it holds the last live race id
     * seen, or 0 if none has been found.
     */
    protected int liveRaceId = 0;

    /**
     * A drawer entry; a null targetActivity would make a click only close the drawer.
     */
    protected class NavMenuItem
    {
        public int iconId;
        public String label;
        public Class<?> targetActivity;

        public NavMenuItem(String label, int iconId, Class<? extends Activity> targetActivity) {
            this.iconId = iconId;
            this.label = label;
            this.targetActivity = targetActivity;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read before the custom view exists, then written into it by the overridden setTitle once
        // setCustomView has run.
        CharSequence title = getTitle();

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_launcher_transparent);
        View actionBarLayout = getLayoutInflater().inflate(R.layout.action_bar_layout, null);
        actionBarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setCustomView(actionBarLayout);

        // Must follow setCustomView; earlier, getCustomView returns null and the overridden
        // setTitle throws.
        setTitle(title);
    }

    /**
     * Writes only into the custom view's title TextView and does not call the superclass, so the
     * window's own title is not updated.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.title)).setText(title);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilding on every resume refreshes the LIVE entry and bolding from the cache, for
        // example after a race goes live while another screen was in front.
        setupNavigationDrawer();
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
        // Toggles the drawer: opens it when closed and closes it when open, then consumes the
        // click.
        if (id == R.id.action_menu) {
            if(!mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.openDrawer(mDrawerList);
            } else {
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        switch (keyCode) {
            // The hardware menu key toggles the drawer the same way and is consumed; every other
            // key gets default handling.
            case KeyEvent.KEYCODE_MENU:
                if(!mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    mDrawerLayout.openDrawer(mDrawerList);
                } else {
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    protected void setupNavigationDrawer()
    {
        // Reuses whatever parent was stored by the last one-argument call.
        setupNavigationDrawer(parentActivity);
    }

    protected void setupNavigationDrawer(Class<? extends Activity> parentActivity)
    {
        this.parentActivity = parentActivity;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Uses only cached summaries, with no network request; an empty cache means no live race
        // and the seven-entry menu.
        List<RaceSummary> races = RaceFactory.getCachedRaceSummaries();
        RaceSummary liveRace = null;

        // The first live race in cache order supplies the id passed to the LIVE screen.
        for(RaceSummary race : races) {
            if(race.isLive()) {
                liveRace = race;
                liveRaceId = race.getId();
                break;
            }
        }

        // Without a live race the menu has seven entries; with one, LIVE is inserted second,
        // giving eight and shifting the later positions by one.
        if(liveRace == null || !liveRace.isLive()) {
            // Setup Navigation Drawer
            mMenuItems = new NavMenuItem[]{
                    new NavMenuItem("HOME", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            MainMenuActivity.class),
                    new NavMenuItem("RACES", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            RaceCalendarActivity.class),
                    new NavMenuItem("THE CARS", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            CarListActivity.class),
                    new NavMenuItem("DRIVERS", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            DriversListActivity.class),
                    new NavMenuItem("NEWS", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            NewsListActivity.class),
                    new NavMenuItem("PARTNERS", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            PartnersActivity.class),
                    new NavMenuItem("SETTINGS", android.R.drawable.ic_menu_preferences,
                            SettingsActivity.class),
            };
        } else {
            // Setup Navigation Drawer
            mMenuItems = new NavMenuItem[]{
                    new NavMenuItem("HOME", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            MainMenuActivity.class),
                    new NavMenuItem("LIVE", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            LiveRaceActivity.class),
                    new NavMenuItem("RACES", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            RaceCalendarActivity.class),
                    new NavMenuItem("THE CARS", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            CarListActivity.class),
                    new NavMenuItem("DRIVERS", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            DriversListActivity.class),
                    new NavMenuItem("NEWS", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            NewsListActivity.class),
                    new NavMenuItem("PARTNERS", R.drawable.abc_ic_menu_moreoverflow_normal_holo_light,
                            PartnersActivity.class),
                    new NavMenuItem("SETTINGS", android.R.drawable.ic_menu_preferences,
                            SettingsActivity.class),
            };
        }

        mDrawerList = (ListView) findViewById(R.id.right_drawer);

        // The footer sits after the menu entries, at the position equal to the array length, for
        // example 7 without a live race.
        if(!mFooterAdded) {
            ImageView amrLogo = new ImageView(this);
            amrLogo.setImageResource(R.drawable.amr_logo);
            mDrawerList.addFooterView(amrLogo);

            mFooterAdded = true;
        }

        // A new adapter on each call rebuilds every row, so bolding reflects the current
        // parentActivity.
        mDrawerList.setAdapter(
                new NavigationListAdapter(this, R.layout.fragment_nav_menu_item,
                        Arrays.asList(mMenuItems)));

        mDrawerList.setOnItemClickListener(new NavigationDrawerItemClickListener());
    }

    protected class NavigationListAdapter extends ArrayAdapter<NavMenuItem>
    {
        protected int layoutId;
        protected Context context;
        protected List<NavMenuItem> items;

        public NavigationListAdapter(Context context, int layoutResource, List<NavMenuItem> items)
        {
            super(context, layoutResource, items);

            layoutId = layoutResource;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if(view == null) {
                // Rows are inflated without a parent and reused through convertView, so the label
                // and typeface must be reset on every call.
                view = View.inflate(context, layoutId, null);
            }

            NavMenuItem item = items.get(position);

            TextView label = ((TextView)view.findViewById(R.id.menu_item_label));
            label.setText(item.label);

            // If this is the current activity (or its parent), bold the text
            if(item.targetActivity == NavigationDrawerActivity.this.getClass()
                    || parentActivity != null && item.targetActivity == parentActivity) {
                label.setTypeface(null, Typeface.BOLD);
            } else {
                // Reused rows may still carry bold from another position, so the normal typeface
                // is set explicitly.
                label.setTypeface(null, Typeface.NORMAL);
            }

            return view;
        }
    }

    /* The click listener for ListView in the navigation drawer */
    protected class NavigationDrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView adapterView,
                                View view,
                                int position,
                                long id)
        {
            // Clicks on the footer logo, whose position is past the last entry, are ignored.
            if (position < mMenuItems.length) {
                Class<?> target = mMenuItems[position].targetActivity;

                if (target == null) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    Intent launchIntent = new Intent(NavigationDrawerActivity.this, target);

                    // Only the live screen gets an id, the one found by the last drawer scan.
                    if(target == LiveRaceActivity.class) {
                        launchIntent.putExtra("race_id", liveRaceId);
                    }

                    startActivity(launchIntent);
                    // The drawer is closed after starting the activity, so it is shut when the
                    // user comes back to this screen.
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            }
        }
    }
}
