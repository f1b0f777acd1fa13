/*
 * Lists every car returned by CarFactory and opens CarActivity2D for the tapped row. The activity
 * and its adapter share one ArrayList: the fetch callback refills it and notifies the adapter, and
 * the click handler indexes it by row position. The rows and the clicks stay in step only while
 * every change goes through that list.
 */
package com.ixronex.racing.wec.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.CarFactory;
import com.ixronex.racing.wec.items.CarItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CarListActivity extends NavigationDrawerActivity {

    /**
     * The same list object the adapter is built with; it stays empty until the fetch reply
     * arrives.
     */
    private ArrayList<CarItem> mCarDetails;
    private CarListAdapter mCarListAdapter;
    private ListView mCarList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_list);
        setupNavigationDrawer();

        mCarDetails = new ArrayList<CarItem>();
        mCarListAdapter = new CarListAdapter(this, R.layout.fragment_car_list_item, mCarDetails);

        mCarList = (ListView) findViewById(R.id.cars_list);
        mCarList.setAdapter(mCarListAdapter);
        mCarList.setDividerHeight(0);
        // Row position maps straight to the shared list, so row 3 opens the fourth car; the car's
        // number, not its position, is passed on.
        mCarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CarItem clickedItem = mCarDetails.get(position);

                Intent intent = new Intent(CarListActivity.this, CarActivity2D.class);
                intent.putExtra(CarActivity2D.ARG_CAR_ID, clickedItem.getNumber());
                startActivity(intent);
            }
        });

        CarFactory.getCarsList(new Response.Listener<List<CarItem>>() {
            @Override
            public void onResponse(List<CarItem> response) {
                // The list is cleared before filling, so a repeated reply replaces the rows rather
                // than appending to them. The adapter is notified directly, so this listener has
                // to run on the UI thread.
                mCarDetails.clear();
                mCarDetails.addAll(response);
                mCarListAdapter.notifyDataSetChanged();
            }
        });

        Tracker t = BambooApp.getInstance().getTracker();
        t.setScreenName("Car List");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Builds each row from a CarItem: the car number, a colour strip for its category, an
     * alternating background and the list image.
     */
    private class CarListAdapter extends ArrayAdapter<CarItem> {
        private int mLayoutId;
        private List<CarItem> mCarDetails;
        private Context mContext;

        public CarListAdapter(Context context, int resource, List<CarItem> objects) {
            super(context, resource, objects);

            mLayoutId = resource;
            mCarDetails = objects;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows scrolled out of view come back as convertView and are reused; a new row is
            // inflated only when there is none.
            if (view == null) {
                view = View.inflate(mContext, mLayoutId, null);
            }

            CarItem detail = mCarDetails.get(position);
            TextView carTitle = (TextView) view.findViewById(R.id.car_number);
            carTitle.setText(Integer.toString(detail.getNumber()));

            View carCategoryIndicator = view.findViewById(R.id.car_category_indicator);
            try {
                // A colour string that Color.parseColor cannot read throws
                // IllegalArgumentException, and the row falls back to the brand blue.
                carCategoryIndicator.setBackgroundColor(Color.parseColor(detail.getColour()));
            } catch (IllegalArgumentException iae) {
                carCategoryIndicator.setBackgroundColor(getResources().getColor(R.color.am_brand_blue));
            }

            // Even positions get the first background and odd ones the second, so rows 0, 1 and 2
            // read bg1, bg2, bg1.
            view.setBackgroundColor(getResources().getColor(position % 2 == 0 ? R.color.car_list_bg1 : R.color.car_list_bg2));

            // Now the image
            ImageView carImage = (ImageView) view.findViewById(R.id.car_image);
            // The image is loaded only when the row layout has a car_image view.
            if (carImage != null) {
                Picasso.with(getContext())
                        .load(detail.getListImageUrl())
                        .placeholder(R.drawable.car_list_bw)
                        .into(carImage);
            }

            return view;
        }
    }
}
