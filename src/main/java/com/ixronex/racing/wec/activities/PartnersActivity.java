/*
 * Shows the partner list fetched through PartnerFactory and opens a partner's website in another
 * app when its row is tapped. The activity is its own response and error listener. A successful
 * response replaces the contents of mPartners, the list the adapter holds, and refreshes the view,
 * while an error is only logged. Each row shows just a logo loaded with Picasso.
 */
package com.ixronex.racing.wec.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.PartnerFactory;
import com.ixronex.racing.wec.items.PartnerItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PartnersActivity extends NavigationDrawerActivity
                              implements Response.Listener<List<PartnerItem>>,
                                         Response.ErrorListener {

    protected PartnersListAdapter mListAdapter;
    /**
     * The adapter holds this same list, so onResponse updates it in place and never reassigns it.
     */
    protected List<PartnerItem> mPartners = new ArrayList<PartnerItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the main content and configure the navigation drawer.
        setContentView(R.layout.activity_partners);
        setupNavigationDrawer();

        mListAdapter = new PartnersListAdapter(this, R.layout.fragment_partners_list_item, mPartners);
        ListView partnersList = (ListView)(findViewById(R.id.partners_list));
        partnersList.setAdapter(mListAdapter);
        // A height of 0 hides the dividers between rows.
        partnersList.setDividerHeight(0);
        partnersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Get the PartnerItem.
                PartnerItem item = mPartners.get(position);

                // Do nothing if there's no URL.
                if (item.getWebsiteUrl() == null || item.getWebsiteUrl().trim().length() <= 0) {
                    return;
                }

                // Create URI from the link.
                String url = item.getWebsiteUrl();
                // ACTION_VIEW with the parsed URI leaves the choice of app to the system.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // A link no app can handle, such as one without a scheme, does nothing.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e(PartnersActivity.class.toString(), e.toString());
                }
            }
        });

        // The activity serves as both the success and the error listener.
        PartnerFactory.getPartners(this, this, false);
        
        // Send the view to Google Analytics.
        Tracker t = BambooApp.getInstance().getTracker();
        t.setScreenName("Partners List");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResponse(List<PartnerItem> response) {
        // Clearing before adding replaces the list rather than merging, so a second response never
        // duplicates rows.
        mPartners.clear();
        mPartners.addAll(response);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The list stays as it was, empty on the first load, and no message is shown to the user.
        Log.e(PartnersActivity.class.toString(), error.toString());
    }

    private class PartnersListAdapter extends ArrayAdapter<PartnerItem> {

        /**
         * The same list object as mPartners, read by position in getView.
         */
        private List<PartnerItem> mPartnerItems;
        private int mLayoutId;
        private Context mContext;

        public PartnersListAdapter(Context context, int layoutResource, List<PartnerItem> items) {
            super(context, layoutResource, items);
            mPartnerItems = items;
            mLayoutId = layoutResource;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = View.inflate(mContext, mLayoutId, null);
            }

            PartnerItem partner = mPartnerItems.get(position);

            ImageView partnerLogo = (ImageView) view.findViewById(R.id.partner_logo);
            // A row with no logo URL is cleared, and a load pending for the recycled view cancelled.
            if (partner.getLogoUrl() != null) {
                // Loading into the view replaces any earlier request on that recycled ImageView,
                // so a stale logo cannot land in the row.
                Picasso.with(mContext).load(partner.getLogoUrl()).into(partnerLogo);
            } else {
                Picasso.with(mContext).cancelRequest(partnerLogo);
                partnerLogo.setImageDrawable(null);
            }

            return view;
        }
    }
}
