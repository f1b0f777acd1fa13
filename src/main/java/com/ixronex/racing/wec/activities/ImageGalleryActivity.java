/*
 * Shows full-screen images in a pager, one zoomable image per page, using the URL list and start
 * index from the launching intent. Each page fragment reports zoom changes back through
 * setDisableSwipe, so swiping stays off while an image is zoomed in and a drag does not change the
 * page. onCloseButtonClick finishes the activity.
 */
package com.ixronex.racing.wec.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixronex.racing.wec.CustomViewPager;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageGalleryActivity extends FragmentActivity {
    private static final String TAG = ImageGalleryActivity.class.getName();

    public static final String ARG_IMAGE_URLS = "image_urls";
    public static final String ARG_IMAGE_INDEX = "image_index";

    protected CustomViewPager mViewPager;
    protected List<String> mImageUrls;

    protected ImageGalleryPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        // The adapter keeps this same list and uses its size as the page count.
        mImageUrls = getIntent().getStringArrayListExtra(ARG_IMAGE_URLS);

        // Setup the view pager
        mPagerAdapter = new ImageGalleryPagerAdapter(getSupportFragmentManager(), mImageUrls);
        mViewPager = (CustomViewPager) findViewById(R.id.gallery_pager);
        mViewPager.setAdapter(mPagerAdapter);

        // Set the initial index to display
        int selectedItem = getIntent().getIntExtra(ARG_IMAGE_INDEX, 0);
        // With no index extra this opens on the first image. It runs after setAdapter because the
        // pager needs its pages before it can move to one.
        mViewPager.setCurrentItem(selectedItem);
    }

    /**
     * Passes the flag to the pager. Page fragments call it with true while their zoom is above 1
     * and with false once it is back to 1 or below.
     */
    public void setDisableSwipe(boolean disableSwipe) {
        mViewPager.setDisableSwipe(disableSwipe);
    }

    public void onCloseButtonClick(View view) {
        this.finish();
    }

    /**
     * Kept public and static so the framework can recreate it from its class name after process
     * death. It is distinct from the top-level ImageGalleryFragment, which shows the thumbnails.
     */
    public static class ImageGalleryFragment extends Fragment {
        public static final String ARG_IMAGE_URL = "image_url";

        protected View rootView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_image_gallery_item, container, false);

            String imageUrl = getArguments().getString(ARG_IMAGE_URL);

            // With no URL the page stays as the inflated layout, with no listener and no load.
            if (imageUrl != null) {
                final TouchImageView image =
                        (TouchImageView) rootView.findViewById(R.id.gallery_image);
                final ProgressBar progress =
                        (ProgressBar) rootView.findViewById(R.id.gallery_image_progress);

                // The image starts transparent with the spinner shown. On success both cross-fade
                // over 300 ms; onError changes nothing, so the spinner stays visible.
                image.setAlpha(0f);
                progress.setAlpha(1f);

                // The cast requires the host to be ImageGalleryActivity. For example, zoom 1.5
                // turns swiping off and zoom 1.0 turns it back on.
                image.setOnZoomChangedListener(new TouchImageView.OnZoomChangedListener() {
                    @Override
                    public void onZoomChanged(float zoom) {
                        ((ImageGalleryActivity) getActivity()).setDisableSwipe(zoom > 1);
                    }
                });

                // Load the image
                Picasso.with(getActivity()).load(imageUrl).into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        image.animate().setDuration(300).alpha(1f).start();
                        progress.animate().setDuration(300).alpha(0f).start();
                    }

                    @Override
                    public void onError() {

                    }
                });
            }

            return rootView;
        }
    }

    /**
     * FragmentStatePagerAdapter saves the state of pages that scroll away and destroys them,
     * keeping only nearby pages as live fragments.
     */
    private class ImageGalleryPagerAdapter extends FragmentStatePagerAdapter {
        private List<String> mImageUrls;

        public ImageGalleryPagerAdapter(FragmentManager fm, List<String> imageUrls) {
            super(fm);
            mImageUrls = imageUrls;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return an ImageGalleryFragment with the page's image URL as its argument.
            Bundle args = new Bundle();
            args.putString(ImageGalleryFragment.ARG_IMAGE_URL, mImageUrls.get(position));

            Fragment fragment = new ImageGalleryFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return mImageUrls.size();
        }
    }
}
