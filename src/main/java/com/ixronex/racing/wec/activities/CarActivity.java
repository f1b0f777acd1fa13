/*
 * Screen for a single car. It reads the car number from the intent, shows it in the title and
 * picks a body texture for numbers 96 to 99. It hosts a fragment that places a 3D GL view of the
 * car above a pager of detail cards. Selecting a card rotates and zooms the model to that card's
 * angles and zoom. The background and progress overlays fade out once the mesh has loaded, and
 * both entering and leaving the screen use slide animations.
 */
package com.ixronex.racing.wec.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.gl.MyGLRenderer;
import com.ixronex.racing.wec.gl.MyGLSurfaceView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CarActivity extends NavigationDrawerActivity {

    public static final String ARG_CAR_ID = "car_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car);

        setupNavigationDrawer();

        // A missing extra gives 0. The title is then left unchanged and no texture argument is
        // set, so the fragment falls back to its default body.
        int carId = getIntent().getIntExtra(ARG_CAR_ID, 0);

        if (carId != 0) {
            // For example, car id 97 gives the title "No. 97".
            setTitle("No. " + Integer.toString(carId));
        }

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {

            Bundle arguments = new Bundle();
            Fragment fragment = new CarDetailFragment();

            // Only ids 96 to 99 store a texture resource. Any other id leaves the bundle empty.
            switch (carId) {
                case 96:
                    arguments.putInt(CarDetailFragment.ARG_CAR_TEXTURE_RES, R.drawable.am_body_96);
                    break;
                case 97:
                    arguments.putInt(CarDetailFragment.ARG_CAR_TEXTURE_RES, R.drawable.am_body_97);
                    break;
                case 98:
                    arguments.putInt(CarDetailFragment.ARG_CAR_TEXTURE_RES, R.drawable.am_body_98);
                    break;
                case 99:
                    arguments.putInt(CarDetailFragment.ARG_CAR_TEXTURE_RES, R.drawable.am_body_99);
                    break;
                default:
                    break;
            }

            // The bundle is set even when it is empty, so CarDetailFragment.onCreate always finds
            // arguments when it is started from here.
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }

        // Replaces the default window animation for opening this screen with a slide.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide replaces the closing animation as the
        // activity finishes.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * A fragment containing a car detail view.
     */
    public static class CarDetailFragment extends Fragment {
        public static final String ARG_CAR_TEXTURE_RES = "car_texture_res";
        private CarDetailPagerAdapter detailsAdapter;
        private ViewPager detailsPager;
        /**
         * Used when the arguments carry no texture id.
         */
        private int carTextureResource = R.drawable.am_body_99;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            // This requires arguments to have been set, as CarActivity always does.
            carTextureResource = args.getInt(ARG_CAR_TEXTURE_RES, R.drawable.am_body_99);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_car_detail, container, false);

            // Built in code rather than in the layout, because it needs the texture resource
            // chosen above.
            final MyGLSurfaceView glSurfaceView = new MyGLSurfaceView(this.getActivity(), carTextureResource);

            glSurfaceView.setOnMeshLoadListener(new MyGLRenderer.OnMeshLoadListener() {
                @Override
                public void onMeshLoad() {
                    // The fragment may have been detached by the time the mesh finishes loading,
                    // so a null activity skips the fade. runOnUiThread makes the animations run on
                    // the UI thread whichever thread calls onMeshLoad.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View progressBar = activity.findViewById(R.id.car_progress);
                                if (progressBar != null) {
                                    // Fades over 300 ms to reveal the model. The views stay in the
                                    // layout with alpha 0.
                                    progressBar.animate().alpha(0f).setDuration(300).start();
                                }
                                View carBg = activity.findViewById(R.id.car_bg);
                                if (carBg != null) {
                                    carBg.animate().alpha(0f).setDuration(300).start();
                                }
                            }
                        });

                    }
                }
            });

            RelativeLayout carViewContainer = (RelativeLayout) rootView.findViewById(R.id.car_3d_view);
            carViewContainer.addView(glSurfaceView);

            List<CarDetail> detailsList = new ArrayList<CarDetail>();
            // The last three values are the angleX, angleY and zoom passed to rotateTo when this
            // card is selected. For example, the Brakes card sends -53, 14 and 3.25.
            detailsList.add(new CarDetail(R.drawable.wheel, "Brakes", "Six pot front and four pot rear Brembo caliper vented discs", -53.0f, 14.0f, 3.25f));
            detailsList.add(new CarDetail(R.drawable.engine, "Engine", "Lightweight V8, dry sump oil system and positioned to optimise weight distribution", 0.0f, 15.0f, 3.95f));
            detailsList.add(new CarDetail(R.drawable.steering, "Steering", "Hydraulic power assisted steering", 120.0f, 23.0f, 2.5f));

            // The nested pager's pages belong to this fragment's child manager, so they are
            // restored inside its view.
            FragmentManager fm = getChildFragmentManager();
            detailsAdapter = new CarDetailPagerAdapter(fm, detailsList);
            detailsPager = (ViewPager) rootView.findViewById(R.id.car_detail_slider);
            detailsPager.setAdapter(detailsAdapter);

            // The listener and the adapter share detailsList, so page positions and list indices
            // always match.
            detailsPager.setOnPageChangeListener(new CarDetailSliderListener(detailsList, glSurfaceView));

            // Move the overlays above the GL surface view
            View view = rootView.findViewById(R.id.car_bg);
            // The overlays are moved in order, so car_progress, moved last, ends up drawn above
            // car_bg.
            carViewContainer.removeView(view);
            carViewContainer.addView(view);

            view = rootView.findViewById(R.id.car_progress);
            carViewContainer.removeView(view);
            carViewContainer.addView(view);


            RelativeLayout carContainer = (RelativeLayout) rootView.findViewById(R.id.car_container);

            // The same re-adding trick moves car_info and then car_name to the end of the outer
            // container, so they draw above the GL view, with car_name on top.
            view = rootView.findViewById(R.id.car_info);
            carContainer.removeView(view);
            carContainer.addView(view);

            view = rootView.findViewById(R.id.car_name);
            carContainer.removeView(view);
            carContainer.addView(view);

            return rootView;
        }
    }

    private static class CarDetailSliderListener implements ViewPager.OnPageChangeListener {

        private List<CarDetail> details;
        private MyGLSurfaceView glSurfaceView;

        public CarDetailSliderListener(List<CarDetail> details, MyGLSurfaceView glSurfaceView) {
            this.details = details;
            this.glSurfaceView = glSurfaceView;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // position indexes the same list the adapter pages over, so it is always in range for
            // the pages shown.
            CarDetail detail = details.get(position);
            glSurfaceView.rotateTo(detail.angleX, detail.angleY, detail.zoom);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * The state adapter builds a fresh fragment for each page and hands it the CarDetail as a
     * Serializable argument. This is why CarDetail implements Serializable: the argument must
     * survive fragment state being saved and restored.
     */
    private static class CarDetailPagerAdapter extends FragmentStatePagerAdapter {

        private final List<CarDetail> details;

        public CarDetailPagerAdapter(FragmentManager fm, List<CarDetail> details) {
            super(fm);
            this.details = details;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putSerializable(CarDetailItemFragment.ARG_DETAIL_ITEM, details.get(position));

            Fragment fragment = new CarDetailItemFragment();
            fragment.setArguments(args);

            return fragment;

        }

        @Override
        public int getCount() {
            return details.size();
        }
    }

    public static class CarDetailItemFragment extends Fragment {

        public static final String ARG_DETAIL_ITEM = "detail_item";
        protected CarDetail detail;

        /**
         * The framework needs this empty public constructor to re-create the fragment when
         * restoring state. The detail comes back from the arguments.
         */
        public CarDetailItemFragment() {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            detail = (CarDetail) args.getSerializable(ARG_DETAIL_ITEM);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_car_detail_item, container, false);

            ((TextView) rootView.findViewById(R.id.car_detail_title)).setText(detail.title);
            ((TextView) rootView.findViewById(R.id.car_detail_description)).setText(detail.description);
            ((ImageView) rootView.findViewById(R.id.car_detail_image)).setImageResource(detail.imageId);

            return rootView;
        }
    }

    /**
     * Immutable description of one detail card. The three floats are passed unchanged to
     * MyGLSurfaceView.rotateTo when the card is selected.
     */
    private static class CarDetail implements Serializable {

        public final int imageId;
        public final String title;
        public final String description;
        public final float angleX;
        public final float angleY;
        public final float zoom;

        public CarDetail(int imageId, String title, String description, float angleX, float angleY, float zoom) {
            this.imageId = imageId;
            this.title = title;
            this.description = description;
            this.angleX = angleX;
            this.angleY = angleY;
            this.zoom = zoom;
        }
    }
}
