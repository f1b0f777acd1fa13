/*
 * Shows one page of drivers: the list passed in the "drivers_list" argument is copied into a
 * field, sorted, and bound to a ListView through an adapter that alternates two row layouts. The
 * adapter and the click listener both read that sorted field, and a tap opens DriverDetailActivity
 * with the tapped driver's id and name.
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
import android.widget.TextView;

import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.DriverSummary;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriversListFragment extends Fragment {

    private View rootView;
    private ListView mDriversList;
    private ArrayList<DriverSummary> mAllDrivers = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_drivers_list, container, false);

        // A missing argument leaves list null, and addAll then throws. The list is copied first,
        // so the list held in the arguments keeps its order.
        ArrayList<DriverSummary> list =
                getArguments().getParcelableArrayList("drivers_list");
        // onCreateView can run again on the same fragment instance when its view is rebuilt.
        // Without the clear, each rebuild would append a second copy of every driver.
        mAllDrivers.clear();
        mAllDrivers.addAll(list);
        // Uses DriverSummary's own compareTo, so the row order comes from that class.
        Collections.sort(mAllDrivers);

        mDriversList = (ListView) rootView.findViewById(R.id.drivers_list);
        mDriversList.setAdapter(new DriversListAdapter(
                getActivity(),
                R.layout.fragment_drivers_list_item,
                mAllDrivers
        ));

        // Add a listener to open the given driver
        mDriversList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position maps directly into mAllDrivers because the adapter wraps this same
                // sorted list.
                DriverSummary driverClicked = mAllDrivers.get(position);

                // Open the given driver
                Intent intent = new Intent(getActivity(), DriverDetailActivity.class);
                intent.putExtra("driver_id", driverClicked.getId());
                intent.putExtra("driver_name", driverClicked.getName());

                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Binds each DriverSummary to a row. Even positions use the normal layout and odd positions
     * use the flipped one.
     */
    protected class DriversListAdapter extends ArrayAdapter<DriverSummary> {
        private Context context;
        private int layoutId;
        private List<DriverSummary> items;

        public DriversListAdapter(Context context, int resource, List<DriverSummary> objects) {
            super(context, resource, objects);
            this.context = context;
            this.layoutId = resource;
            this.items = objects;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is reused only if its tag matches the side this position needs;
            // otherwise a new row is inflated. For example, position 3 offered a recycled "left"
            // view inflates a fresh flipped row tagged "right".
            if (position % 2 == 0) {
                // Left item
                if (view == null ||
                        !view.getTag().equals("left")) {
                    view = View.inflate(this.context, R.layout.fragment_drivers_list_item, null);
                    view.setTag("left");
                }
            } else {
                // Right item
                if (view == null ||
                        !view.getTag().equals("right")) {
                    view = View.inflate(this.context, R.layout.fragment_drivers_list_item_flip, null);
                    view.setTag("right");
                }
            }

            TextView driverName = (TextView) view.findViewById(R.id.driver_name);
            TextView driverCar = (TextView) view.findViewById(R.id.driver_car);
            TextView driverCarLabel = (TextView) view.findViewById(R.id.driver_car_label);

            DriverSummary driver = items.get(position);
            driverName.setText(driver.getName());
            // Car 0 marks a works driver. INVISIBLE hides the number but keeps its space, and the
            // label switches to the works-driver text.
            if (driver.getCar() != 0) {
                driverCar.setVisibility(View.VISIBLE);
                driverCar.setText(Integer.toString(driver.getCar()));
                driverCarLabel.setText(R.string.car_list_number_label);
            } else {
                driverCar.setVisibility(View.INVISIBLE);
                driverCarLabel.setText(R.string.works_driver);
            }

            ImageView driverPhoto = (ImageView) view.findViewById(R.id.driver_photo);

            // Picasso loads the photo asynchronously. On a recycled row it replaces any earlier
            // request still aimed at the same ImageView, so a late photo does not land on the
            // wrong driver.
            Picasso
                    .with(getContext())
                    .load(driver.getPhotoUrl())
                    .into(driverPhoto);

            return view;
        }
    }
}
