/*
 * Adds one fixed-size thumbnail to gallery_list for each URL in the "image_urls" argument; with no
 * arguments the URL list is empty and nothing is added. Each thumbnail keeps its index in its view
 * tag, and a tap opens ImageGalleryActivity with the full URL list and that index.
 */
package com.ixronex.racing.wec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixronex.racing.wec.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImageGalleryFragment extends Fragment {
    /**
     * Borrows ImageGalleryActivity's class name, so these log lines appear under the activity's
     * tag.
     */
    private final static String TAG = ImageGalleryActivity.class.getName();

    public static final String ARG_IMAGE_URLS = "image_urls";

    private ArrayList<String> mImageUrls;
    private View rootView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mImageUrls = getArguments().getStringArrayList(ARG_IMAGE_URLS);
        } else {
            mImageUrls = new ArrayList<String>();
        }

        Log.v(TAG, "Creating...");
        for (String s : mImageUrls) {
            Log.v(TAG, " - " + s);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_image_gallery, container, false);

        int imageUrlCount = mImageUrls.size();

        for (int imageIndex = 0; imageIndex < imageUrlCount; ++imageIndex) {
            ImageView image = (ImageView) inflater.inflate(
                    R.layout.fragment_image_gallery_thumbnail, container, false);
            // The tag stores the index as a boxed Integer, which the click listener casts back.
            image.setTag(imageIndex);
            image.setOnClickListener(onGalleryImageThumbnailClick);

            // Converts 240×160 dp to pixels and truncates the result. At a density of 2.0 this
            // gives 480×320 px.
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    160, getResources().getDisplayMetrics());
            int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    240, getResources().getDisplayMetrics());

            ((LinearLayout) rootView.findViewById(R.id.gallery_list)).addView(image,
                    new LinearLayout.LayoutParams(widthPx, heightPx));

            // resize decodes the image at the thumbnail's pixel size, and centerCrop trims the
            // overflow to fill it. In Picasso, centerCrop needs the resize before it.
            Picasso
                    .with(getActivity())
                    .load(mImageUrls.get(imageIndex))
                    .resize(widthPx, heightPx)
                    .centerCrop()
                    .into(image);
        }

        return rootView;
    }

    /**
     * Shared by every thumbnail. It calls getActivity only at click time, when the fragment is
     * attached.
     */
    private View.OnClickListener onGalleryImageThumbnailClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
            intent.putStringArrayListExtra(ImageGalleryActivity.ARG_IMAGE_URLS, mImageUrls);
            intent.putExtra(ImageGalleryActivity.ARG_IMAGE_INDEX, (Integer) view.getTag());

            startActivity(intent);
        }
    };

}
